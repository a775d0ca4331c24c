/*
 * Collects, per thread, the secondary payloads and telemetry events recorded while an entity
 * operation scope is open, along with the targets the scope covers and a nesting depth. JpaProbe
 * opens the scope with begin and counts nested entries in depth. When the outermost level closes,
 * JpaProbe splits the gathered time among the targets.
 */
package com.zendeno.agent.probe.jpa;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.collect.ProbeInterceptorContext;
import com.zendeno.agent.probe.events.SecondaryProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class EntityScope extends BasePayloadInfo {
  private List secondaryPayloads = new ArrayList();
  private List telemetryItems = new ArrayList();
  boolean active = false;
  boolean deferred;
  Collection operationTargets;
  int depth = 0;

  EntityScope() {
    super(null);
  }

  @Override
  public int getType() {
    return -14;
  }

  /**
   * Starts a fresh outermost scope: earlier payloads and events are cleared, timing starts from
   * now, and depth becomes 1.
   */
  public void begin(ProbeInterceptorContext contextImpl, Collection operationTargets, boolean deferred) {
    this.deferred = deferred;
    this.secondaryPayloads.clear();
    this.telemetryItems.clear();
    this.operationTargets = operationTargets;
    ProbeHandler.fillTiming(contextImpl, this);
    this.active = true;
    this.depth = 1;
  }

  public void reset(boolean active, boolean deferred) {
    this.active = active;
    this.deferred = deferred;
    // Lists, targets and depth are cleared only when deactivating; reactivating keeps whatever was
    // already collected.
    if (!active) {
      this.secondaryPayloads.clear();
      this.telemetryItems.clear();
      this.operationTargets = null;
      this.depth = 0;
    }
  }

  public void addSecondaryPayload(com.zendeno.agent.probe.payload.SecondaryPayloadInfo secondaryPayload) {
    this.secondaryPayloads.add(secondaryPayload);
  }

  @Override
  public Collection getSecondaryPayloads() {
    return this.secondaryPayloads;
  }

  public List getTelemetryItems() {
    return this.telemetryItems;
  }

  public void addTelemetryItem(SecondaryProbeEvent event) {
    this.telemetryItems.add(event);
  }
}
