/*
 * Drives the floating player end to end under Robolectric. A chart queue in the shared
 * AsyncListPlaybackQueue singleton is handed to FloatingService_, which adds a FloatingPlayerView
 * overlay window. The YouTubePlayer inside that window is observed through its private videoId and
 * state fields. The helpers build entries, find overlays in the shadow window manager and start
 * the service on a queue; each test then acts on the overlay's buttons, touch layer, events and
 * broadcasts, and polls with waitFor until the player or queue reaches the expected state.
 * Services are built by hand from the intents the app starts, since Robolectric only records a
 * started service rather than running it.
 */
package com.dortemex.app.ytmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.dortemex.app.ytmusic.domain.Chart;
import com.dortemex.app.ytmusic.domain.ChartType;
import com.dortemex.app.ytmusic.domain.Content;
import com.dortemex.app.ytmusic.domain.MediaType;
import com.dortemex.app.ytmusic.domain.PlaylistEntry;
import com.dortemex.app.ytmusic.event.LockScreenEvent;
import com.dortemex.app.ytmusic.service.AsyncListPlaybackQueue;
import com.dortemex.app.ytmusic.service.PlaybackQueue.RepeatMode;
import com.dortemex.app.ytmusic.service.YtService;
import com.dortemex.app.ytmusic.support.FloatingService_;
import com.dortemex.app.ytmusic.ui.floating.FloatingPlayerView;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants.PlayerState;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/** Job 13: the floating player, from the full player's floating button. */
public class FloatingPlayerTest extends AppTestBase {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Chart entries with valid video ids except at index bad (-1: none). */
    static List<Content> entries(int count, int bad) {
        List<Content> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Content content = new Content();
            content.setName("Track " + i);
            // The entry at index bad gets an id unlike the others' pattern, and the player fails
            // on it; the play-mode test relies on this to check that repeat-all moves past a
            // failing entry.
            content.setVideoId(i == bad ? "bad" : "video_" + i + "_abc");
            list.add(content);
        }
        return list;
    }

    /** The floating player's overlay windows. */
    static List<View> overlays() {
        List<View> found = new ArrayList<>();
        // Overlays are found among all views the shadow window manager holds, keeping only
        // FloatingPlayerView instances so any other window added through the manager is ignored.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (view instanceof FloatingPlayerView) {
                found.add(view);
            }
        }
        return found;
    }

    static YouTubePlayer player(View view) {
        // Reads the private youTubePlayer field of the youtubeView child, so tests can seek and
        // read the player's state directly.
        return ReflectionHelpers.getField(view.findViewById(R.id.youtubeView), "youTubePlayer");
    }

    static void waitForPlayer(View view, PlaylistEntry entry, PlayerState state) {
        // Both conditions are required: checking only the state could match the previous entry
        // while it is still PLAYING or ENDED.
        waitFor(() -> entry.getVideoId().equals(ReflectionHelpers.getField(player(view), "videoId"))
                && ReflectionHelpers.getField(player(view), "state") == state);
    }

    /** Starts the service on the chart queue at its first entry, as the floating button does once allowed. */
    static ServiceController<FloatingService_> startOn(List<Content> list) {
        AsyncListPlaybackQueue queue = AsyncListPlaybackQueue.getInstance(app());
        // The queue is given a copy of the list, so changes the queue makes don't alter the list
        // the test compares against.
        queue.setQueue(new ArrayList<>(list));
        queue.setCurrentVideo(list.get(0));
        // create() followed by startCommand(0, 1) runs onCreate and one onStartCommand with start
        // id 1; the overlay must exist by then, because overlays().get(0) is read right after.
        ServiceController<FloatingService_> service = Robolectric.buildService(FloatingService_.class,
                FloatingService_.newIntentBuilder(app()).get()).create().startCommand(0, 1);
        // Returns only once the first entry is playing, so every test starts from a known queue
        // position.
        waitForPlayer(overlays().get(0), list.get(0), PlayerState.PLAYING);
        return service;
    }

    @Test
    public void floatingButtonStartsOverlayPlayerAndNotificationStopsIt() {
        // The full player opens on entry 1, so a floating player that plays entry 1 shows it
        // continues from the current track rather than the first.
        List<Content> list = entries(3, -1);
        Chart chart = new Chart();
        chart.setContents(list);
        YtService.getInstance(app()).setChart(chart);
        PlayerContentActivity_ full = Robolectric.buildActivity(PlayerContentActivity_.class,
                PlayerContentActivity_.intentBuilder(app()).setPlayableItem(list.get(1)).setSection(MediaType.TRACK)
                        .setListType(ChartType.TOP_VIEWS_CHART).get()).setup().get();
        waitFor(() -> ReflectionHelpers.getField(full, "ready"));
        // Opening the full player must already have stopped FloatingService_, as the recorded
        // stopped-service intent shows.
        assertEquals(FloatingService_.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());

        // Without overlay permission, a click only opens the system overlay-permission screen and
        // starts no service.
        ShadowSettings.setCanDrawOverlays(false);
        full.findViewById(R.id.floating).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(full).getNextStartedActivity().getAction());
        assertNull(shadowOf(app()).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        full.findViewById(R.id.floating).performClick();
        // With permission, a further dialog appears; the test waits until two dialogs have been
        // shown, then accepts the latest one with its positive button before a service start is
        // recorded.
        waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(app()).peekNextStartedService() != null);
        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals(FloatingService_.class.getName(), start.getComponent().getClassName());

        // The recorded intent is turned into a running service by hand, and it must carry entry 1,
        // which the following wait checks.
        ServiceController<FloatingService_> service = Robolectric.buildService(FloatingService_.class, start)
                .create().startCommand(0, 1);
        assertEquals(1, overlays().size());
        waitForPlayer(overlays().get(0), list.get(1), PlayerState.PLAYING);

        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        // The single notification's content intent is delivered back to the running service as
        // start id 2. It must make the service stop itself and cancel the notification, and
        // destroying the service then removes the overlay window.
        service.withIntent(shadowOf(posted.get(0).contentIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        service.destroy();
        assertEquals(0, overlays().size());

        // started again by the system after it killed the service, with no intent: it stops
        ServiceController<FloatingService_> restarted = Robolectric.buildService(FloatingService_.class).create();
        // Calling onStartCommand directly lets the intent really be null.
        restarted.get().onStartCommand(null, 0, 1);
        assertTrue(shadowOf(restarted.get()).isStoppedBySelf());
        restarted.destroy();
    }

    @Test
    public void playModeCyclesAndQueueMovesOnAtEndAndAfterError() {
        // Entry 1 has the bad id, so only entries 0 and 2 can play.
        List<Content> list = entries(3, 1);
        startOn(list);
        View view = overlays().get(0);
        AsyncListPlaybackQueue queue = AsyncListPlaybackQueue.getInstance(app());
        ImageButton playMode = view.findViewById(R.id.playMode);
        // Each click advances the mode in this order, starting from STANDARD, so four clicks
        // return to it. STANDARD and REPEAT_ALL share the repeat icon, which is why the mode
        // itself is also asserted.
        RepeatMode[] modes = {RepeatMode.REPEAT_ALL, RepeatMode.REPEAT_ONE, RepeatMode.RANDOM, RepeatMode.STANDARD};
        int[] icons = {R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_one_black_24dp,
                R.drawable.ic_shuffle_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < modes.length; i++) {
            playMode.performClick();
            // The always-true condition makes waitFor serve only to let the click's posted work
            // run before the asserts.
            waitFor(() -> true);
            assertEquals(modes[i], queue.getRepeatMode());
            assertEquals(icons[i], shadowOf(playMode.getDrawable()).getCreatedFromResId());
        }

        // Standard mode stops at the end; repeat-all moves on, over the failing entry 1 to entry 2.
        player(view).seekTo(10000);
        waitForPlayer(view, list.get(0), PlayerState.ENDED);
        // In STANDARD mode the queue stays on entry 0 after it ends.
        assertEquals(list.get(0), queue.getCurrentVideo());
        // One click from STANDARD gives REPEAT_ALL, following the order checked above.
        playMode.performClick();
        waitFor(() -> queue.getRepeatMode() == RepeatMode.REPEAT_ALL);
        player(view).seekTo(10000);
        waitForPlayer(view, list.get(2), PlayerState.PLAYING);
        assertEquals(list.get(2), queue.getCurrentVideo());
    }

    @Test
    public void resizeAndDragKeepOverlayOnScreen() {
        startOn(entries(2, -1));
        View view = overlays().get(0);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
        // The overlay starts 160 wide, and one resize click makes it 240 by 135.
        assertEquals(160, params.width);
        view.findViewById(R.id.resize).performClick();
        waitFor(() -> params.width == 240);
        assertEquals(135, params.height);

        View layer = view.findViewById(R.id.floatingLayer);
        // The drag goes from (10, 10) to (2000, 2000), beyond the display, so the position must be
        // clamped to the display size minus the overlay size, which puts the window in the
        // bottom-right corner.
        layer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        layer.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 2000, 2000, 0));
        layer.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 2000, 2000, 0));
        int maxX = app().getResources().getDisplayMetrics().widthPixels - 240;
        int maxY = app().getResources().getDisplayMetrics().heightPixels - 135;
        waitFor(() -> params.x == maxX && params.y == maxY);

        view.findViewById(R.id.resize).performClick();
        // The next resize widens the window by 80 to 320. x and y move back by 80 and 45, so the
        // larger window still ends at the screen's right and bottom edges, which also shows the
        // height grew by 45.
        waitFor(() -> params.width == 320 && params.x == maxX - 80 && params.y == maxY - 45);
    }

    @Test
    public void screenOffOpensLockUnlessLockedAndRingingCallPauses() {
        ServiceController<FloatingService_> service = startOn(entries(2, -1));
        View view = overlays().get(0);
        View mask = view.findViewById(R.id.mask);
        // While the lock event is on, the mask is shown and a screen-off broadcast starts no
        // activity; a click on the mask hides it again.
        EventBus.getDefault().post(new LockScreenEvent(true));
        waitFor(() -> mask.getVisibility() == View.VISIBLE);
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        waitFor(() -> true);
        assertNull(shadowOf(app()).getNextStartedActivity());
        mask.performClick();
        assertEquals(View.GONE, mask.getVisibility());

        // With the lock event off, screen off starts LockActivity_.
        EventBus.getDefault().post(new LockScreenEvent(false));
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(LockActivity_.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        TelephonyManager telephony = (TelephonyManager) service.get().getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call, reported through the service's own telephony manager, must pause the
        // playing player.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "1");
        waitFor(() -> ReflectionHelpers.getField(player(view), "state") == PlayerState.PAUSED);
    }
}
