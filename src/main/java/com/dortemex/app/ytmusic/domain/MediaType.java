/*
 * Three media kinds, each with a boolean helper that compares by identity.
 */
package com.dortemex.app.ytmusic.domain;

public enum MediaType {
    ARTIST, TRACK, VIDEO;

    public boolean isArtist() { return this == ARTIST; }

    public boolean isTrack() { return this == TRACK; }

    public boolean isVideo() { return this == VIDEO; }
}
