/*
 * Jackson-bound section list from a browse response: a list of contents, each wrapping a
 * MusicAnalyticsSectionRenderer, plus a tracking params string. Unknown fields are ignored, and a
 * missing contents array leaves the list null.
 */
package com.dortemex.app.ytmusic.support.youtube;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class SectionListRenderer implements Serializable {
    private static final long serialVersionUID = -3407794908788658494L;
    private List<Content> contents;
    private String trackingParams;

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Content implements Serializable {
        private static final long serialVersionUID = 733812082078709856L;
        private MusicAnalyticsSectionRenderer musicAnalyticsSectionRenderer;
    }
}
