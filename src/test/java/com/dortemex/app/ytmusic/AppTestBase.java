package com.dortemex.app.ytmusic;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dortemex.app.ytmusic.service.AdManagerInstance;
import com.dortemex.app.ytmusic.service.ApiClientSingleton;
import com.dortemex.app.ytmusic.service.AsyncListPlaybackQueue;
import com.dortemex.app.ytmusic.service.DatabasePlaybackQueueInstance;
import com.dortemex.app.ytmusic.service.YtService;
import com.dortemex.app.ytmusic.support.AppAlarmScheduler;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import standin.StandInServer;

/**
 * Runs each test against the stand-in servers and clears the app's process-wide singletons before
 * and after it, since Robolectric keeps one class loader for many tests. The application is created
 * lazily, at the test's first use, so a bus that work left over from the previous test created is
 * cleared before MainApplication_ installs its own.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class AppTestBase {

    @BeforeClass
    public static void startServers() {
        StandInServer.start();
    }

    @Before
    @After
    public void resetSingletons() throws Exception {
        StandInServer.setAndroidVersion(1);
        for (Class<?> type : new Class<?>[]{YtService.class, AdManagerInstance.class, ApiClientSingleton.class,
                AsyncListPlaybackQueue.class, DatabasePlaybackQueueInstance.class, AppAlarmScheduler.class}) {
            setStatic(type, "instance", null);
        }
        setStatic(EventBus.class, "defaultInstance", null);
        OpenHelperManager.setHelper(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper and waits for background work until the condition holds (10 s at most). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
