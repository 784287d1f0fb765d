// Stand-in for the embedded video player library (android-youtube-player): the player view (no video, no network) with its own control buttons.
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerInitListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.ui.DefaultPlayerUIController;
import com.pierfrancescosoffritti.androidyoutubeplayer.ui.PlayerUIController;

public class YouTubePlayerView extends FrameLayout implements LifecycleObserver {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final YouTubePlayer youTubePlayer;
    private final DefaultPlayerUIController playerUIController;
    private boolean fullScreen;

    public YouTubePlayerView(Context context) {
        this(context, null);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        youTubePlayer = new YouTubePlayer();
        // Adds the play_pause_button and youtube_button views to this view.
        playerUIController = new DefaultPlayerUIController(this, youTubePlayer);
        youTubePlayer.addListener(playerUIController);
    }

    /** Hands the player to initListener, then tells the player's listeners it is ready; both on the main thread. */
    public void initialize(YouTubePlayerInitListener initListener, boolean handleNetworkEvents) {
        // Ignores handleNetworkEvents and loads nothing, unlike the library, which loads the
        // IFrame player in a WebView and can watch network changes.
        mainHandler.post(() -> {
            initListener.onInitSuccess(youTubePlayer);
            youTubePlayer.ready();
        });
    }

    public PlayerUIController getPlayerUIController() {
        return playerUIController;
    }

    /** Full screen is a flag only: nothing is resized. */
    public void enterFullScreen() {
        // The library's version also stretches the view to its parent and tells its fullscreen
        // listeners.
        fullScreen = true;
    }

    public void exitFullScreen() {
        fullScreen = false;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onStop() {
        youTubePlayer.pause();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void release() {
        youTubePlayer.release();
    }
}
