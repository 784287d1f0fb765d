/*
 * Holds a metadata object read from JSON by Jackson, keeping only androidVersion and skipping
 * unknown properties.
 */
package com.dortemex.app.ytmusic.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.Data;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class Meta implements Serializable {

  private static final long serialVersionUID = 6000477617613276161L;

  private long androidVersion;
}
