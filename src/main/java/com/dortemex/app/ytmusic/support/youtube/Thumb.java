/*
 * Jackson-mapped, Serializable holder for a list of thumbnail entries, each with a URL and a pixel
 * width and height; Lombok @Data supplies the accessors, equals, hashCode and toString.
 */
package com.dortemex.app.ytmusic.support.youtube;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * Unknown JSON properties are skipped instead of failing deserialization, here and in ThumbInfo.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class Thumb implements Serializable {

    private static final long serialVersionUID = 4978050627882822995L;

    private List<ThumbInfo> thumbnails;

    @JsonIgnoreProperties(ignoreUnknown = true)
    @Data
    public static class ThumbInfo implements Serializable {

        private static final long serialVersionUID = 6848703820689746150L;

        private String url;

        private int width;

        private int height;
    }

}
