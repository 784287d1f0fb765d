// Stand-in for the embedded video player library (android-youtube-player): keeps the player state (no video, no network) and tells its listeners on the main thread.
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

import android.os.Handler;
import android.os.Looper;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/**
 * Time moves only through the calls below (there is no renderer): loadVideo/cueVideo set the start
 * second and seekTo moves it; reaching the duration ends the video. A video id that is not eleven
 * characters of [A-Za-z0-9_-] is rejected with INVALID_PARAMETER_IN_REQUEST, as the real player does.
 */
public class YouTubePlayer {
    private static final Pattern VIDEO_ID = Pattern.compile("[A-Za-z0-9_-]{11}");

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<YouTubePlayerListener> listeners = new CopyOnWriteArrayList<>();

    private PlayerConstants.PlayerState state = PlayerConstants.PlayerState.UNSTARTED;
    private String videoId;
    private float duration;
    private float currentSecond;

    /**
     * The constructor is package-private, so only the view makes players. In the library,
     * YouTubePlayer is an interface.
     */
    YouTubePlayer() {
    }

    public boolean addListener(YouTubePlayerListener listener) {
        return listeners.add(listener);
    }

    public synchronized void cueVideo(String videoId, float startSeconds) {
        if (open(videoId, startSeconds)) {
            setState(PlayerConstants.PlayerState.VIDEO_CUED);
        }
    }

    public synchronized void loadVideo(String videoId, float startSeconds) {
        if (open(videoId, startSeconds)) {
            setState(currentSecond >= duration ? PlayerConstants.PlayerState.ENDED : PlayerConstants.PlayerState.PLAYING);
        }
    }

    public synchronized void play() {
        if (videoId == null || state == PlayerConstants.PlayerState.PLAYING) {
            return;
        }
        if (state == PlayerConstants.PlayerState.ENDED) {
            setCurrentSecond(0);
        }
        setState(PlayerConstants.PlayerState.PLAYING);
    }

    public synchronized void pause() {
        if (state == PlayerConstants.PlayerState.PLAYING) {
            setState(PlayerConstants.PlayerState.PAUSED);
        }
    }

    /** A paused video stays paused; from any other state the video plays, or ends at the duration. */
    public synchronized void seekTo(float seconds) {
        if (videoId == null) {
            return;
        }
        setCurrentSecond(seconds);
        if (currentSecond >= duration) {
            setState(PlayerConstants.PlayerState.ENDED);
        }
        else if (state != PlayerConstants.PlayerState.PAUSED && state != PlayerConstants.PlayerState.PLAYING) {
            setState(PlayerConstants.PlayerState.PLAYING);
        }
    }

    /** Called by the view once initialised. */
    void ready() {
        tell(YouTubePlayerListener::onReady);
    }

    /** Called by the view when it is released: nobody is told anything any more. */
    void release() {
        // Only the listeners are dropped. State is kept, and later calls still change it silently,
        // while the library's release destroys its web view.
        listeners.clear();
    }

    private boolean open(String videoId, float startSeconds) {
        if (videoId == null || !VIDEO_ID.matcher(videoId).matches()) {
            this.videoId = null;
            duration = 0;
            currentSecond = 0;
            setState(PlayerConstants.PlayerState.UNSTARTED);
            tell(listener -> listener.onError(PlayerConstants.PlayerError.INVALID_PARAMETER_IN_REQUEST));
            return false;
        }
        this.videoId = videoId;
        // The same id always gets the same length: 120 to 299 seconds.
        duration = 120 + Math.floorMod(videoId.hashCode(), 180);
        tell(listener -> listener.onVideoId(videoId));
        float length = duration;
        tell(listener -> listener.onVideoDuration(length));
        setCurrentSecond(startSeconds);
        return true;
    }

    private void setCurrentSecond(float seconds) {
        currentSecond = Math.max(0, Math.min(duration, seconds));
        float second = currentSecond;
        tell(listener -> listener.onCurrentSecond(second));
    }

    private void setState(PlayerConstants.PlayerState newState) {
        state = newState;
        tell(listener -> listener.onStateChange(newState));
    }

    private void tell(Consumer<YouTubePlayerListener> report) {
        mainHandler.post(() -> {
            for (YouTubePlayerListener listener : listeners) {
                report.accept(listener);
            }
        });
    }
}
