/*
 * Plays through an in-memory list of entries. setQueue stores the caller's list, and the move
 * methods find the current entry in it by identity or by video id. They then step forward,
 * backward or at random with wrap-around, skipping entries of the same video. Repeat mode and the
 * forcefully flag decide whether a move picks a new entry, keeps the current one or reports null
 * to end playback. release clears the list only when no live activity is attached.
 */
package com.dortemex.app.ytmusic.service;

import android.content.Context;

import com.dortemex.app.ytmusic.AsyncCallbacks;
import com.dortemex.app.ytmusic.PlayerContentActivity;
import com.dortemex.app.ytmusic.domain.PlaylistEntry;

import java.util.List;

public class ListPlaybackQueue extends PlaybackQueue {

    /**
     * Read only by release, to decide whether the list may be cleared.
     */
    private PlayerContentActivity activity;
    private List<PlaylistEntry> queue;

    Context context;

    /**
     * The list is kept rather than copied, so release clears the caller's list as well.
     */
    public void setQueue(List<PlaylistEntry> queue) {
        this.queue = queue;
    }

    public void setActivity(PlayerContentActivity activity) {
        this.activity = activity;
    }

    /**
     * While the attached activity is alive the list is kept for reuse; with no activity, or one
     * that is destroyed or finishing, the list is emptied.
     */
    @Override
    public void release() {
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            queue.clear();
        }
    }

    @Override
    public void selectVideo(PlaylistEntry video, AsyncCallbacks<PlaylistEntry> callbacks) {

        this.currentVideo = video;
        callbacks.dispatchSuccess(this.currentVideo);
    }

    @Override
    public void fetchCurrent(AsyncCallbacks<PlaylistEntry> callbacks) {
        callbacks.dispatchSuccess(this.currentVideo);
    }

    /**
     * Follows the same rules as the database queue: forced moves always step, an unforced STANDARD
     * move reports null, and REPEAT_ONE re-reports the current entry. With 0 or 1 entries, or no
     * list at all, only STANDARD reports null.
     */
    @Override
    public void moveNext(boolean forcefully, AsyncCallbacks<PlaylistEntry> callbacks) {

        if (size() > 1) {
            if (forcefully) {
                this.currentVideo = this.repeatMode.isRandom() ? pickRandom(this.currentVideo) : pickNext(this.currentVideo);
                callbacks.dispatchSuccess(this.currentVideo);
                return;
            }

            if (this.repeatMode.isStandard()) {
                callbacks.dispatchSuccess(null);
                return;
            }

            if (this.repeatMode.isRandom())
                this.currentVideo = pickRandom(this.currentVideo);
            else if (this.repeatMode.isRepeatAll())
                this.currentVideo = pickNext(this.currentVideo);

            callbacks.dispatchSuccess(this.currentVideo);
        } else {
            if (this.repeatMode.isStandard())
                callbacks.dispatchSuccess(null);
            else
                callbacks.dispatchSuccess(this.currentVideo);
        }
    }

    /**
     * There is no STANDARD stop, so an unforced previous in STANDARD keeps the current entry and
     * reports it again.
     */
    @Override
    public void movePrevious(boolean forcefully, AsyncCallbacks<PlaylistEntry> callbacks) {
        if (size() > 1) {

            if (forcefully) {
                this.currentVideo = this.repeatMode.isRandom() ? pickRandom(this.currentVideo) : pickPrevious(this.currentVideo);
                callbacks.dispatchSuccess(this.currentVideo);
                return;
            }

            if (this.repeatMode.isRandom())
                this.currentVideo = pickRandom(this.currentVideo);
            else if (this.repeatMode.isRepeatAll())
                this.currentVideo = pickPrevious(this.currentVideo);

            callbacks.dispatchSuccess(this.currentVideo);
        } else {
            if (this.repeatMode.isStandard())
                callbacks.dispatchSuccess(null);
            else
                callbacks.dispatchSuccess(this.currentVideo);
        }
    }

    /**
     * Starts from indexOf, so a null or missing current entry begins at index 0. Example: with [A,
     * A, B] and the first A current, the loop steps to index 1, sees the same video, and returns B
     * at index 2.
     */
    private PlaylistEntry pickNext(PlaylistEntry currentVideo) {

        PlaylistEntry pickedVideo;
        int currentIndex = indexOf(currentVideo);
        int guardCount = 0;

        // skip entries of the same video, giving up after 5 tries
        do {
            // Takes at most five steps; with six entries of one video, the fifth step's entry is
            // returned even though it is still the same video.
            guardCount++;
            currentIndex++;
            if (currentIndex >= this.queue.size())
                currentIndex = 0;

            pickedVideo = this.queue.get(currentIndex);
        } while (guardCount < 5 &&
                currentVideo != null &&
                pickedVideo != null &&
                currentVideo.getVideoId().equals(pickedVideo.getVideoId()));

        return pickedVideo;
    }

    private PlaylistEntry pickPrevious(PlaylistEntry currentVideo) {

        PlaylistEntry pickedVideo;
        int currentIndex = indexOf(currentVideo);
        int guardCount = 0;

        do {
            guardCount++;
            // From -1, when the entry is not found, the first step wraps to the last index.
            currentIndex--;
            if (currentIndex < 0)
                currentIndex = this.queue.size() - 1;

            pickedVideo = this.queue.get(currentIndex);
        } while (guardCount < 5 &&
                currentVideo != null &&
                pickedVideo != null &&
                currentVideo.getVideoId().equals(pickedVideo.getVideoId()));

        return pickedVideo;
    }

    /**
     * Callers ensure there is more than one entry, so nextInt gets a non-empty range, and its
     * exclusive upper bound always gives a valid index.
     */
    private PlaylistEntry pickRandom(PlaylistEntry currentVideo) {
        PlaylistEntry pickedVideo;
        do {
            // Picks again until the video id differs from the current one, while the queue holds
            // another video at all.
            pickedVideo = this.queue.get(org.apache.commons.lang3.RandomUtils.nextInt(0, this.queue.size()));
        } while (currentVideo != null &&
                pickedVideo != null &&
                currentVideo.getVideoId().equals(pickedVideo.getVideoId()) &&
                this.queue.stream().anyMatch(entry -> entry != null && !currentVideo.getVideoId().equals(entry.getVideoId())));

        return pickedVideo;
    }

    /**
     * A null list counts as empty, which sends moves to the single-item branch.
     */
    private int size() {
        return this.queue == null ? 0 : this.queue.size();
    }

    // falls back to matching by video id when the entry itself is not in the queue
    private int indexOf(PlaylistEntry playlistEntry) {
        // A null entry gives -1, so the pickers begin at the first or the last entry.
        if (playlistEntry == null)
            return -1;

        int i = this.queue.indexOf(playlistEntry);
        if (i < 0) {
            for(i = 0; i < this.queue.size(); ++i) {
                // Returns the first entry with a matching video id, so duplicates resolve to the
                // earliest one.
                if (playlistEntry.getVideoId().equals(this.queue.get(i).getVideoId())) {
                    return i;
                }
            }

            return -1;
        }

        return i;
    }

}
