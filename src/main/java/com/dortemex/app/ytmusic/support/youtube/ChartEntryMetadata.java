/*
 * Holds one chart entry's position and view-change figures as bound from JSON by Jackson, with
 * accessors, equals and hashCode generated by Lombok's @Data.
 */
package com.dortemex.app.ytmusic.support.youtube;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.Data;

/**
 * JSON properties with no matching field are skipped instead of failing deserialization.
 */
@Data@JsonIgnoreProperties(ignoreUnknown = true)
public class ChartEntryMetadata implements Serializable {
    private static final long serialVersionUID = 4228483275145320799L;

    private int currentPosition;
    private int previousPosition;
    private float percentViewsChange;
    private int periodsOnChart;
}
