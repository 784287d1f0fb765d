/*
 * Passes a chosen period's id through the event bus; receivers must handle a null id.
 */
package com.dortemex.app.ytmusic.event;

/**
 * Event carrying a period's entity id, stored unchecked, so possibly null.
 */
public class PeriodChosenEvent {
  private String entityId;

  public String getEntityId() {
    return entityId;
  }

  public PeriodChosenEvent(String entityId) {
    this.entityId = entityId;
  }
}
