/*
 * Shared base for playback queues, holding the current entry and the repeat mode that subclasses
 * read in their move methods. Select, fetch and move results come back through AsyncCallbacks
 * rather than return values, so subclasses can run them on other threads.
 */
package com.dortemex.app.ytmusic.service;

import com.dortemex.app.ytmusic.AsyncCallbacks;
import com.dortemex.app.ytmusic.domain.PlaylistEntry;

public abstract class PlaybackQueue {

    public enum RepeatMode {
        STANDARD, REPEAT_ALL, REPEAT_ONE, RANDOM;

        /**
         * Cycles STANDARD, REPEAT_ALL, REPEAT_ONE, RANDOM and back again; the final return is
         * reached by no constant and only satisfies the compiler.
         */
        RepeatMode next() {
            switch (this) {
                case STANDARD:
                    return REPEAT_ALL;
                case REPEAT_ALL:
                    return REPEAT_ONE;
                case REPEAT_ONE:
                    return RANDOM;
                case RANDOM:
                    return STANDARD;
            }

            return STANDARD;
        }

        public boolean isStandard() {
            return this == STANDARD;
        }

        public boolean isRepeatOne() {
            return this == REPEAT_ONE;
        }

        public boolean isRandom() {
            return this == RANDOM;
        }

        public boolean isRepeatAll() {
            return this == REPEAT_ALL;
        }
    }

    protected PlaylistEntry currentVideo;
    /**
     * Starts at STANDARD; four cycleRepeatMode calls bring it back there.
     */
    protected RepeatMode repeatMode = RepeatMode.STANDARD;

    public abstract void release();

    public abstract void selectVideo(PlaylistEntry video,
                                     AsyncCallbacks<PlaylistEntry> callbacks);

    public abstract void fetchCurrent(AsyncCallbacks<PlaylistEntry> callbacks);

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    /**
     * Sets the entry without any callback, unlike selectVideo.
     */
    public void setCurrentVideo(PlaylistEntry video) {
        this.currentVideo = video;
    }

    public PlaylistEntry getCurrentVideo() {
        return currentVideo;
    }

    public abstract void moveNext(boolean forcefully, AsyncCallbacks<PlaylistEntry> callbacks);

    public void cycleRepeatMode() {
        this.repeatMode = this.repeatMode.next();
    }

    public abstract void movePrevious(boolean forcefully, AsyncCallbacks<PlaylistEntry> callbacks);
}
