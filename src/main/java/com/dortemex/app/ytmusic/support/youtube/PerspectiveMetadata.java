/*
 * Jackson-bound, serializable holder for a perspective's entity id, its request parameters, start
 * and end time strings, and chart restrictions; unknown JSON fields are ignored when read.
 */
package com.dortemex.app.ytmusic.support.youtube;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PerspectiveMetadata implements Serializable {
    private static final long serialVersionUID = 7738002666515884513L;
    private String entityId;
    private RequestParams requestParams;
    private String startTime;
    private String endTime;
    private ChartRestrictions chartRestrictions;
}
