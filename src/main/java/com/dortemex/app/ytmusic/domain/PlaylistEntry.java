/*
 * Read view of one playlist item: a sequence number plus the video's id and title.
 */
package com.dortemex.app.ytmusic.domain;

import java.io.Serializable;

public interface PlaylistEntry extends Serializable {

    Long getSeq();

    String getVideoId();

    String getVideoTitle();

}
