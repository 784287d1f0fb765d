// Stand-in for the embedded video player library (android-youtube-player): the player states and errors it reports.
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

public class PlayerConstants {
    public enum PlayerState {
        /**
         * There are no BUFFERING or UNKNOWN states, unlike the library's PlayerState.
         */
        UNSTARTED, ENDED, PLAYING, PAUSED, VIDEO_CUED
    }

    public enum PlayerError {
        UNKNOWN, INVALID_PARAMETER_IN_REQUEST, HTML_5_PLAYER, VIDEO_NOT_FOUND, VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER
    }
}
