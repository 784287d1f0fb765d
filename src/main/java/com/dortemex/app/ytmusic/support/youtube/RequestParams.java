/*
 * Jackson-bound request parameters: a perspective name, a flags string and a nested ChartParams
 * that carries a chart type and id. Both classes are serializable, and both ignore unknown JSON
 * fields when read.
 */
package com.dortemex.app.ytmusic.support.youtube;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class RequestParams implements Serializable {
    private static final long serialVersionUID = -5784931582469652692L;
    private String perspective;
    private ChartParams chartParams;
    private String flags;

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ChartParams implements Serializable {
        private static final long serialVersionUID = 6392120356719602454L;
        private String type;
        private String id;
    }
}
