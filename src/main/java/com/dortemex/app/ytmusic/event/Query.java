package com.dortemex.app.ytmusic.event;

/**
 * Event carrying a query string, stored unchecked, so possibly null.
 */
public class Query {
  private String query;

  public String getQuery() {
    return query;
  }

  public Query(String query) {
    this.query = query;
  }
}
