/*
 * Mirrors the top level of a chart JSON response for Jackson binding: a response context, a
 * contents wrapper holding a SectionListRenderer, and a tracking string. Each nested JSON object
 * level gets its own serializable static class.
 */
package com.dortemex.app.ytmusic.support.youtube;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.Data;

@Data@JsonIgnoreProperties(ignoreUnknown = true)
public class ChartModel implements Serializable {
    private static final long serialVersionUID = 4358743391954467926L;

    private ResponseContext responseContext;
    private Contents contents;
    private String trackingParams;

    @Data@JsonIgnoreProperties(ignoreUnknown = true)
    public static class ResponseContext implements Serializable {
        private static final long serialVersionUID = -8747010034232183103L;

        /**
         * Primitive int, so a missing JSON field leaves it at 0 rather than null.
         */
        private int maxAgeSeconds;
        private String visitorData;
    }

    @Data@JsonIgnoreProperties(ignoreUnknown = true)
    public static class Contents implements Serializable {
        private static final long serialVersionUID = -1030428748184391925L;

        private SectionListRenderer sectionListRenderer;
    }
}
