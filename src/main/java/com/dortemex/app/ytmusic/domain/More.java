/*
 * Holds one batch of PlaylistMovie entries with a hasMore flag and a page size that defaults to
 * 20.
 */
package com.dortemex.app.ytmusic.domain;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class More implements Serializable {

    private static final long serialVersionUID = 6155172233771388941L;

    private Long pageSize = 20L;

    private List<PlaylistMovie> content;

    private boolean hasMore;

    /**
     * Returns the seq of the last entry, which is its playlistMovieUid; returns null when content
     * is null or empty.
     */
    public Long getLastSeq() {
        if (hasContents()) {
            return content.get(content.size() - 1).getSeq();
        } else {
            return null;
        }
    }

    private boolean hasContents() {
        return content != null && !content.isEmpty();
    }

}
