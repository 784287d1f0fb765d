/*
 * Runs the floating player window. initializeViews adds the view to the WindowManager, registers
 * it on EventBus and starts the embedded player, and release undoes all three. The player field
 * stays null until onReady, so each method that needs it either checks for null or only picks the
 * queue for later. activeQueue, swapped by playAt, drives the play mode button, the skip actions
 * and error handling. The two custom player actions are rebound on every state change: they seek
 * while playing and skip otherwise.
 */
package com.dortemex.app.ytmusic.ui.floating;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.dortemex.app.ytmusic.AsyncCallbacks;
import com.dortemex.app.ytmusic.LockActivity_;
import com.dortemex.app.ytmusic.domain.PlaylistEntry;
import com.dortemex.app.ytmusic.event.CueOrLoad;
import com.dortemex.app.ytmusic.event.ScreenOffEvent;
import com.dortemex.app.ytmusic.event.PlayModeChanged;
import com.dortemex.app.ytmusic.event.LockScreenEvent;
import com.dortemex.app.ytmusic.service.AsyncListPlaybackQueue;
import com.dortemex.app.ytmusic.service.DatabasePlaybackQueueInstance;
import com.dortemex.app.ytmusic.service.PlaybackQueue;
import com.dortemex.app.ytmusic.service.ServicePrefs;
import com.dortemex.app.ytmusic.support.FloatingService_;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayerView;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The floating player: an application overlay window that goes on playing the active queue (the
 * chart queue or the playlist queue, as the stored enabled player says) in the embedded player.
 * Touching the layer over the video shows the controls (play mode, close, lock, resize) for three
 * seconds; dragging it moves the window.
 */
public class FloatingPlayerBase extends RelativeLayout {

    /**
     * Seek step for the two custom actions while playing; rewind uses it negated.
     */
    private static final float FIXED_SECONDS_TO_MOVE_FORWARD_OR_BACKWARD = 10;

    /**
     * Window widths as quarters of the screen's shorter side (2/4, 3/4, 4/4); the height is 9/16
     * of the width.
     */
    private static final int SIZE_STEPS = 3;

    /**
     * Supplies the enabled player index, where 1 means playlists and anything else charts, read at
     * init and on every refresh.
     */
    ServicePrefs preferences;

    /**
     * The tint applied in initializeViews changes these drawables themselves.
     */
    Drawable fastRewindIcon;
    Drawable fastForwardIcon;
    Drawable skipPreviousIcon;
    Drawable skipNextIcon;
    Drawable repeatIcon;
    Drawable repeatAllIcon;
    Drawable repeatOneIcon;
    Drawable shuffleIcon;
    int primaryColor;
    int whiteColor;

    WindowManager windowManager;

    AsyncListPlaybackQueue chartQueue;
    DatabasePlaybackQueueInstance playlistQueue;

    ImageButton playModeButton;
    ImageButton resizeButton;
    View closeButton;
    ImageButton lockButton;
    View floatingLayer;
    View maskView;
    YouTubePlayerView youTubePlayerView;

    /**
     * Built once in initializeViews; with TOP|LEFT gravity, x and y are the window's top-left
     * offset on screen.
     */
    private WindowManager.LayoutParams layoutParams;
    /**
     * True only between addView and removeView; it guards each WindowManager update so none runs
     * on a removed view.
     */
    private boolean attached;
    /**
     * Always 0, 1 or 2, since it is only changed modulo SIZE_STEPS.
     */
    private int sizeStep;
    /**
     * Mirrors the last LockScreenEvent value.
     */
    private boolean locked;

    private PlaybackQueue activeQueue;
    /**
     * Assigned in onReady and cleared in release; while null, the player cannot be driven.
     */
    private YouTubePlayer player;
    private PlayerConstants.PlayerState playerState;
    /**
     * Both are updated by player callbacks and read only by seekBy.
     */
    private float videoDuration;
    private float currentSecond;

    /**
     * Raw touch position and window position at ACTION_DOWN; each move is measured from these.
     */
    private float touchX;
    private float touchY;
    private int startX;
    private int startY;
    private boolean dragging;

    public FloatingPlayerBase(Context context) {
        super(context);
    }

    void onPlayModeClicked() {
        // The queue owns the mode, and the button is refreshed before PlayModeChanged goes out.
        activeQueue.cycleRepeatMode();
        refreshPlayModeButton();
        EventBus.getDefault().post(new PlayModeChanged());
    }

    void onCloseClicked() {
        closePlayer();
    }

    /**
     * The lock screen posts LockScreenEvent(true) when it opens and LockScreenEvent(false) when it
     * closes.
     */
    void onLockClicked() {
        // The new-task flag lets the start work from a non-Activity context, such as a service's.
        LockActivity_.intentBuilder(getContext()).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
    }

    void onResizeClicked() {
        // After the largest size it wraps back to the smallest.
        sizeStep = (sizeStep + 1) % SIZE_STEPS;
        refreshScreenSize();
    }

    void onMaskClicked() {
        // Only reveals the video; locked stays true, so the lock button keeps its state.
        maskView.setVisibility(GONE);
    }

    /**
     * Runs once the views are bound: adds the overlay window, registers for events, starts the
     * player (which plays the active queue's current entry when ready) and shows the controls.
     */
    void initializeViews() {
        // The control icons are black; white shows on the player's black background.
        for (Drawable icon : new Drawable[]{fastRewindIcon, fastForwardIcon, skipPreviousIcon, skipNextIcon}) {
            icon.setColorFilter(whiteColor, PorterDuff.Mode.SRC_IN);
        }
        // Same index rule as playAt; set here because refreshPlayModeButton reads it below.
        activeQueue = preferences.getEnabledPlayer().get() == 1 ? playlistQueue : chartQueue;

        // FLAG_NOT_FOCUSABLE lets key input reach the app underneath. From Android 8.0 overlays
        // must use TYPE_APPLICATION_OVERLAY, and TYPE_PHONE is used before that.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        windowManager.addView(this, layoutParams);
        // Set right after addView so refreshScreenSize passes its guard.
        attached = true;
        refreshScreenSize();

        floatingLayer.setOnTouchListener(this::onLayerTouched);
        // release must unregister this view again.
        EventBus.getDefault().register(this);

        // Playback starts only from onReady, in the listener that onPlayerInitialized adds.
        youTubePlayerView.initialize(this::onPlayerInitialized, true);

        refreshPlayModeButton();
        refreshLockButton();
        showScreenControllers();
    }

    /**
     * Same icons as the full player; standard mode is white, the others the primary colour.
     */
    void refreshPlayModeButton() {
        PlaybackQueue.RepeatMode repeatMode = activeQueue.getRepeatMode();
        Drawable modeIcon = repeatIcon;
        // Any mode not listed keeps the plain repeat icon.
        switch (repeatMode) {
            case REPEAT_ALL:
                modeIcon = repeatAllIcon;
                break;
            case REPEAT_ONE:
                modeIcon = repeatOneIcon;
                break;
            case RANDOM:
                modeIcon = shuffleIcon;
                break;
        }
        playModeButton.setImageDrawable(modeIcon);
        playModeButton.setColorFilter(repeatMode.isStandard() ? whiteColor : primaryColor);
    }

    /**
     * The buttons show and the touch layer steps aside, so the player's own controls can be
     * used; they hide again three seconds after the last call.
     */
    void showScreenControllers() {
        // Without this cancel, an earlier scheduled hide could cut the new display short.
        UiThreadExecutor.cancelAll("hideScreenControllers");
        setControllersVisible(true);
        hideScreenControllers();
    }

    void hideScreenControllers() {
        setControllersVisible(false);
    }

    void refreshLockButton() {
        lockButton.setSelected(locked);
        lockButton.setColorFilter(locked ? primaryColor : whiteColor);
    }

    void refreshPlayer() {
        playAt(preferences.getEnabledPlayer().get());
    }

    /**
     * Window width from the size step; the window is then kept on screen.
     */
    void refreshScreenSize() {
        // Before initializeViews adds the window, there is nothing to resize.
        if (!attached) {
            return;
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Example: on a 1080×1920 screen, steps 0, 1 and 2 give widths 540, 810 and 1080, with
        // heights 303, 455 and 607 after integer division.
        int width = Math.min(metrics.widthPixels, metrics.heightPixels) * (sizeStep + 2) / 4;
        layoutParams.width = width;
        layoutParams.height = width * 9 / 16;
        windowManager.updateViewLayout(this, layoutParams);
        // A larger window may now reach past a screen edge, so its position is clamped.
        adjustWindow();
    }

    void closePlayer() {
        // Only asks the service to stop; this view does not release itself here.
        FloatingService_.newIntentBuilder(getContext()).stop();
    }

    /**
     * Index 0 is the chart queue, 1 the playlist queue. Before the player is ready only the queue
     * is chosen; the player plays the stored one once ready.
     */
    void playAt(int index) {
        // Any index other than 1 selects the chart queue.
        activeQueue = index == 1 ? playlistQueue : chartQueue;
        refreshPlayModeButton();
        if (player == null) {
            return;
        }
        // Loads rather than cues, so the current entry starts playing.
        activeQueue.fetchCurrent(new AsyncCallbacks<PlaylistEntry>().setSuccessCallback(this::loadVideo));
    }

    /**
     * After an error, moves on to the next entry unless the repeat mode is standard or repeat-one.
     */
    void nextOnError() {
        PlaybackQueue.RepeatMode repeatMode = activeQueue.getRepeatMode();
        // In these two modes the failed video stays put.
        if (repeatMode.isStandard() || repeatMode.isRepeatOne()) {
            return;
        }
        // Loads the next entry and posts it as the new current one.
        playNext(true, true);
    }

    /**
     * Moves the window back inside the screen when it lies partly outside.
     */
    void adjustWindow() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Example: on a 1080-wide screen, a 540-wide window at x = 700 moves to 540, and one at x
        // = -30 moves to 0.
        int x = Math.max(0, Math.min(layoutParams.x, metrics.widthPixels - layoutParams.width));
        int y = Math.max(0, Math.min(layoutParams.y, metrics.heightPixels - layoutParams.height));
        // Queued on the UI thread even when already there; with a delay of 0 it runs after the
        // current work, such as the layout update in refreshScreenSize.
        UiThreadExecutor.runTask("", () -> moveWindow(x, y), 0L);
    }

    /**
     * LockScreenEvent(true) while the lock screen is open: the video is masked until the lock screen
     * closes or the mask is tapped.
     */
    public void onEvent(LockScreenEvent event) {
        // The mask covers the video whenever the lock screen is open.
        locked = event.getValue();
        maskView.setVisibility(locked ? VISIBLE : GONE);
        refreshLockButton();
    }

    /**
     * The screen turned off: the lock screen opens.
     */
    @Subscribe
    public void onEvent(ScreenOffEvent event) {
        // When already locked, nothing opens, so repeated screen-off events start no further lock
        // screens.
        if (!locked) {
            onLockClicked();
        }
    }

    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    public void refresh() {
        refreshPlayer();
    }

    public void release() {
        // A pending skip is cancelled before the player goes away, so none runs against a released
        // player.
        BackgroundExecutor.cancelAll("nextOnError", true);
        EventBus.getDefault().unregister(this);
        youTubePlayerView.release();
        // From here on, pause, loadVideo and selectVideo return early.
        player = null;
        // The attached guard keeps a second release from removing the view twice.
        if (attached) {
            attached = false;
            windowManager.removeView(this);
        }
    }

    private void setControllersVisible(boolean visible) {
        int visibility = visible ? VISIBLE : GONE;
        playModeButton.setVisibility(visibility);
        closeButton.setVisibility(visibility);
        lockButton.setVisibility(visibility);
        resizeButton.setVisibility(visibility);
        // The touch layer does the opposite: it hides while the buttons show, so taps reach the
        // player's own controls.
        floatingLayer.setVisibility(visible ? GONE : VISIBLE);
    }

    private void moveWindow(int x, int y) {
        // A queued move can arrive after release, and this guard drops it.
        if (!attached) {
            return;
        }
        layoutParams.x = x;
        layoutParams.y = y;
        windowManager.updateViewLayout(this, layoutParams);
    }

    /**
     * A drag moves the window (kept on screen when released); a tap shows the controls.
     */
    private boolean onLayerTouched(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw coordinates are screen-based, so they stay steady while the window itself
                // moves under the finger.
                touchX = event.getRawX();
                touchY = event.getRawY();
                startX = layoutParams.x;
                startY = layoutParams.y;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - touchX;
                float dy = event.getRawY() - touchY;
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                // Once past the slop, the drag continues even if the finger returns near the
                // start. Example: with a slop of 24, a 10-pixel move does nothing, while a
                // 30-pixel move starts the drag and shifts the window the full 30.
                if (dragging || Math.abs(dx) > slop || Math.abs(dy) > slop) {
                    dragging = true;
                    moveWindow(startX + (int) dx, startY + (int) dy);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // Only the release clamps the position, so the window may hang off screen
                    // during the drag.
                    adjustWindow();
                } else {
                    showScreenControllers();
                }
                return true;
        }
        // Other actions, such as ACTION_CANCEL, are not consumed and leave dragging as it was.
        return false;
    }

    private void onPlayerInitialized(YouTubePlayer youTubePlayer) {
        youTubePlayer.addListener(new AbstractYouTubePlayerListener() {
            // Counts errors since the last PLAYING state; it lives in this listener, so it carries
            // over from one video to the next.
            int errorCount = 0;

            @Override
            public void onReady() {
                // player is assigned only here, once the player is ready, so playAt can load from
                // now on.
                player = youTubePlayer;
                refreshPlayer();
            }

            @Override
            public void onStateChange(PlayerConstants.PlayerState state) {
                playerState = state;
                // While playing the custom actions seek by 10 s; otherwise they skip.
                if (state == PlayerConstants.PlayerState.PLAYING) {
                    bindSeekControls();
                    // A video that plays clears the error streak.
                    errorCount = 0;
                } else {
                    bindSkipControls();
                }
                if (state == PlayerConstants.PlayerState.ENDED) {
                    // Passes false for forcefully, unlike the skip button and the error path, and
                    // loads the entry so it plays.
                    playNext(false, true);
                }
            }

            @Override
            public void onCurrentSecond(float second) {
                currentSecond = second;
            }

            @Override
            public void onVideoDuration(float duration) {
                videoDuration = duration;
            }

            /**
             * Up to five consecutive errors each schedule a skip; the sixth resets the count.
             */
            @Override
            public void onError(PlayerConstants.PlayerError playerError) {
                // Example: five failing videos in a row each schedule a skip; the sixth error
                // leaves playback on that video, and a later error starts a new streak at 1.
                errorCount++;
                if (errorCount < 6) {
                    nextOnError();
                } else {
                    errorCount = 0;
                }
            }
        });
    }

    private void bindSkipControls() {
        youTubePlayerView.getPlayerUIController().setCustomAction1(skipPreviousIcon,
                v -> activeQueue.movePrevious(true, new AsyncCallbacks<PlaylistEntry>().setSuccessCallback(this::selectVideo)));
        // Next is forced and handled as a selection, so the play state is kept.
        youTubePlayerView.getPlayerUIController().setCustomAction2(skipNextIcon, v -> playNext(true, false));
    }

    private void bindSeekControls() {
        youTubePlayerView.getPlayerUIController().setCustomAction1(fastRewindIcon,
                v -> seekBy(-FIXED_SECONDS_TO_MOVE_FORWARD_OR_BACKWARD));
        youTubePlayerView.getPlayerUIController().setCustomAction2(fastForwardIcon,
                v -> seekBy(FIXED_SECONDS_TO_MOVE_FORWARD_OR_BACKWARD));
    }

    private void seekBy(float seconds) {
        float targetSecond = currentSecond + seconds;
        // Example with a 200 s video: at 5 s, rewind seeks to 0; at 195 s, forward targets 205 and
        // seeks to 197; at 100 s, forward seeks to 110.
        if (targetSecond < 0) {
            player.seekTo(0);
        } else if (targetSecond >= videoDuration) {
            player.seekTo(videoDuration - 3);
        } else {
            player.seekTo(targetSecond);
        }
    }

    /**
     * Any pending error-driven skip is cancelled first, so only one advance happens per trigger.
     * The entry moved to is loaded (load) or handled as a selection.
     */
    private void playNext(boolean forcefully, boolean load) {
        BackgroundExecutor.cancelAll("nextOnError", true);
        activeQueue.moveNext(forcefully, new AsyncCallbacks<PlaylistEntry>()
                .setSuccessCallback(load ? this::loadMovedVideo : this::selectVideo));
    }

    private void loadMovedVideo(PlaylistEntry md) {
        loadVideo(md);
        // The new current entry is also posted, as selectVideo does.
        postChanged(md);
    }

    /**
     * A skip keeps the play state, as in the full player: a playing video is followed by a
     * playing one, otherwise the entry is only cued.
     */
    private void selectVideo(PlaylistEntry md) {
        // A null entry changes nothing and posts nothing.
        if (player == null || md == null) {
            return;
        }
        if (playerState == PlayerConstants.PlayerState.PLAYING) {
            player.loadVideo(md.getVideoId(), 0);
        } else {
            player.cueVideo(md.getVideoId(), 0);
        }
        postChanged(md);
    }

    private void loadVideo(PlaylistEntry md) {
        if (player == null || md == null) {
            return;
        }
        // Always starts from second 0.
        player.loadVideo(md.getVideoId(), 0);
    }

    // the full player cues the queue's new current entry
    private void postChanged(PlaylistEntry md) {
        if (md != null) {
            // The VIEW origin lets receivers tell this player's changes apart from ACTIVITY ones.
            EventBus.getDefault().post(new CueOrLoad(md, CueOrLoad.Origin.VIEW));
        }
    }
}
