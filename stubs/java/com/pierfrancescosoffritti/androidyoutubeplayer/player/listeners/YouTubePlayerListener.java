// Stand-in for the embedded video player library (android-youtube-player): what the player tells its listeners.
package com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants;

/**
 * Unlike the library's interface, has no quality, rate, loaded-fraction or API-change callbacks.
 */
public interface YouTubePlayerListener {
    void onReady();

    void onStateChange(PlayerConstants.PlayerState state);

    void onError(PlayerConstants.PlayerError error);

    void onCurrentSecond(float second);

    void onVideoDuration(float duration);

    void onVideoId(String videoId);
}
