/*
 * Accumulates what one statement queues for a batch. Each addParameters or addDescription call
 * increments a shared count. Parameter maps are appended to a builder created on first use, and
 * SQL texts are joined with "; ".
 */
package com.zendeno.agent.probe.builtin;

import java.util.SortedMap;

public class BatchState {

  private StringBuilder parameters;
  private int count;
  private String description;

  protected BatchState() {
  }

  public synchronized void addParameters(SortedMap sortedMap) {
    // The count grows even when the map is null or empty, so it counts calls rather than captured
    // parameters.
    this.count++;
    if (sortedMap != null && sortedMap.size() > 0) {
      if (getParameters() == null) {
        this.parameters = new StringBuilder();
      }
      StatementProbe.appendParameters(sortedMap, getParameters());
    }
  }

  public synchronized StringBuilder getParameters() {
    return this.parameters;
  }

  public synchronized int getCount() {
    return this.count;
  }

  public synchronized String getDescription() {
    return this.description;
  }

  public synchronized void addDescription(String sql) {
    this.count++;
    if (this.description == null) {
      this.description = sql;
    } else {
      // Example: adding "a" and then "b" gives the description "a; b" and a count of 2.
      this.description += "; " + sql;
    }
  }
}
