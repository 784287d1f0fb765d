/*
 * Base for the app's Robolectric tests. StandInServer is started once per class. Before and after
 * each test, AndroidAnnotations background work is routed through one tracked executor, and
 * pending tasks with the id nextOnError are cancelled. The base then waits until everything has
 * settled, sets the server's Android version back to 1, and nulls the app's static singletons,
 * EventBus's default instance and ORMLite's helper. Subclasses call waitFor to drive the main
 * looper until a condition holds, settle to wait for all outstanding work, and
 * holdNextBackgroundTask to keep exactly one background task behind a latch.
 */
package com.dortemex.app.ytmusic;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dortemex.app.ytmusic.service.AdManagerInstance;
import com.dortemex.app.ytmusic.service.ApiClient;
import com.dortemex.app.ytmusic.service.ApiClientSingleton;
import com.dortemex.app.ytmusic.service.AsyncListPlaybackQueue;
import com.dortemex.app.ytmusic.service.DatabasePlaybackQueueInstance;
import com.dortemex.app.ytmusic.service.YtService;
import com.dortemex.app.ytmusic.support.AppAlarmScheduler;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.androidannotations.api.BackgroundExecutor;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

import retrofit2.Retrofit;

import standin.StandInServer;

/**
 * Runs each test against the stand-in servers and clears the app's process-wide singletons before
 * and after it, since Robolectric keeps one class loader for many tests; the work a test started
 * (background tasks, requests) ends first, so none of it reaches into the next test. The application
 * is created lazily, at the test's first use.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class AppTestBase {

    @BeforeClass
    public static void startServers() {
        // Runs once per test class, before any test builds an activity that would send requests.
        StandInServer.start();
    }

    /**
     * AndroidAnnotations' background executor as the library makes it, keeping each task's future so
     * that a test can wait for them: the library tracks only tasks with an id or a serial.
     */
    private static final List<Future<?>> BACKGROUND_TASKS = Collections.synchronizedList(new ArrayList<>());
    /**
     * The pool has twice as many threads as there are processors. ScheduledThreadPoolExecutor
     * sends execute and submit through schedule with zero delay, so overriding schedule alone
     * records every task, immediate or delayed.
     */
    private static final ScheduledThreadPoolExecutor BACKGROUND_EXECUTOR =
            new ScheduledThreadPoolExecutor(2 * Runtime.getRuntime().availableProcessors()) {
                @Override
                public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
                    ScheduledFuture<?> future = super.schedule(command, delay, unit);
                    // The future is kept even after its task ends; settle drops finished ones when
                    // it next checks.
                    BACKGROUND_TASKS.add(future);
                    return future;
                }
            };

    /** Lets the work that the test started end (skips after an error, due 3 s later, are dropped) before clearing. */
    @Before
    @After
    public void resetSingletons() throws Exception {
        // Set again every time because holdNextBackgroundTask replaces the executor for the rest
        // of a test.
        BackgroundExecutor.setExecutor(BACKGROUND_EXECUTOR);
        // The true flag also interrupts such a task if it is already running, instead of only
        // removing waiting ones.
        BackgroundExecutor.cancelAll("nextOnError", true);
        // Must come before the fields are nulled: settle reads ApiClientSingleton.instance to find
        // the HTTP dispatchers, and with that field already null it would not wait for requests.
        settle();
        // Tests that raise the version, such as the update check in ChartsTest, are undone here.
        StandInServer.setAndroidVersion(1);
        for (Class<?> type : new Class<?>[]{YtService.class, AdManagerInstance.class, ApiClientSingleton.class,
                AsyncListPlaybackQueue.class, DatabasePlaybackQueueInstance.class, AppAlarmScheduler.class}) {
            // Each listed class must declare a static field named exactly instance; otherwise
            // getDeclaredField throws NoSuchFieldException and the reset fails.
            setStatic(type, "instance", null);
        }
        // With this field null, EventBus.getDefault builds a new bus on next use, so no subscriber
        // registered in an earlier test is kept.
        setStatic(EventBus.class, "defaultInstance", null);
        OpenHelperManager.setHelper(null);
    }

    /**
     * Passing null as the target works only for static fields; setAccessible lets private ones be
     * written.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Holds the next background task back until the latch is counted down; later ones run at once. */
    protected static CountDownLatch holdNextBackgroundTask() {
        CountDownLatch hold = new CountDownLatch(1);
        AtomicBoolean first = new AtomicBoolean(true);
        // getAndSet returns true only on the first call, so only that one command is wrapped in
        // the wait. The wrapper runs on a pool thread, so it blocks a worker and not the caller.
        // Because it is still recorded in BACKGROUND_TASKS, settle cannot finish until the latch
        // is counted down.
        BackgroundExecutor.setExecutor(command -> BACKGROUND_EXECUTOR.execute(!first.getAndSet(false) ? command : () -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                // An interrupt ends the held task without running its command.
                throw new IllegalStateException(e);
            }
            command.run();
        }));
        return hold;
    }

    /** Waits until no background task or request of the app's API client is running and the main looper has nothing due. */
    protected static void settle() {
        waitFor(() -> {
            // Dropping finished futures on each pass means isEmpty below is true only when no
            // recorded task is still pending.
            BACKGROUND_TASKS.removeIf(Future::isDone);
            ApiClient client = ReflectionHelpers.getStaticField(ApiClientSingleton.class, "instance");
            // Until the client exists there are no requests to wait for, so only the tasks and the
            // looper are checked.
            for (String api : client == null ? new String[0] : new String[]{"youtubeApi", "dortemexApi"}) {
                // Each API field holds a Retrofit proxy; its invocation handler is an inner-class
                // instance whose outer-instance field this$0 is the Retrofit that made it, and
                // from there the OkHttp dispatcher is reached.
                Retrofit retrofit = ReflectionHelpers.getField(Proxy.getInvocationHandler(ReflectionHelpers.getField(client, api)), "this$0");
                Dispatcher dispatcher = ((OkHttpClient) retrofit.callFactory()).dispatcher();
                // Queued calls count as well, so a request still waiting for a free slot keeps
                // settle waiting.
                if (dispatcher.runningCallsCount() + dispatcher.queuedCallsCount() > 0) {
                    return false;
                }
            }
            // Checked after waitFor has idled the looper in the same pass, so main-thread tasks
            // posted by a task that just ended have already run.
            return BACKGROUND_TASKS.isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
        });
    }

    /** Runs the main looper and waits for background work until the condition holds (10 s at most). */
    protected static void waitFor(BooleanSupplier condition) {
        // The deadline is checked only after the condition, so a condition that holds on the first
        // pass always returns.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs every main-looper task due now, including ones posted from background threads
            // since the last pass; delayed tasks are not brought forward.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                // The 20 ms pauses let background threads make progress between passes; a wait
                // that fails takes about 10000 / 20 = 500 passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
