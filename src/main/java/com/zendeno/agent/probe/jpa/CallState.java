/*
 * Per-thread record of one intercepted call: the operation payload it builds, an optional nested
 * timing span, and flags for whether the call is active or waiting on a flush. JpaProbe reads
 * these to decide when to emit the operation and how much nested time to subtract.
 */
package com.zendeno.agent.probe.jpa;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.collect.ProbeInterceptorContext;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.api.agent.probe.InterceptorContext;

class CallState {
  OperationPayload operation;
  BasePayloadInfo timing;
  boolean active;
  boolean pendingFlush;
  boolean timingStarted;

  public void reset() {
    this.operation = null;
    this.timing = null;
  }

  boolean isActive() {
    return this.active;
  }

  void setActive(boolean active) {
    this.active = active;
    this.pendingFlush = false;
  }

  void setPending(boolean pending) {
    this.pendingFlush = pending;
  }

  /**
   * Timing starts only when an operation exists. Without one, timing stays null and nothing is
   * subtracted later.
   */
  public void startTiming(ProbeInterceptorContext ctx) {
    if (this.operation != null) {
      this.timingStarted = true;
      this.timing = ProbeHandler.fillTiming(ctx, new BasePayloadInfo());
    }
  }

  public void stopTiming(InterceptorContext ctx) {
    if (this.timing != null) {
      this.timing.calculateTime( ctx);
    }
    this.timingStarted = false;
  }
}
