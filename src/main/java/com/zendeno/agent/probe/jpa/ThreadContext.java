package com.zendeno.agent.probe.jpa;

import com.zendeno.agent.util.collections.ObjectStack;

import java.util.Map;

public class ThreadContext {
  public CallState callState = new CallState();
  public EntityScope payloadState = new EntityScope();
  public InterceptState entityState = new InterceptState();
  public ObjectStack originStack = new ObjectStack();
  public Map collectionItems = new com.zendeno.agent.util.collections.LoaderCache();
  public Map originByObject = new com.zendeno.agent.util.collections.LoaderCache();
  public Map operationByObject = new com.zendeno.agent.util.collections.LoaderCache();
  private ProbeStateBase queryState;
  private HibernateProbeState sessionState;
  private QueryReflector collectionState;
  private OpenJpaReflector telemetryState;

  public ProbeStateBase getCallState() {
    if (this.queryState == null) {
      this.queryState = new ProbeStateBase();
    }
    return this.queryState;
  }

  public HibernateProbeState getSessionState() {
    if (this.sessionState == null) {
      this.sessionState = new HibernateProbeState();
    }
    return this.sessionState;
  }

  public QueryReflector getCollectionState() {
    if (this.collectionState == null) {
      this.collectionState = new QueryReflector();
    }
    return this.collectionState;
  }

  public OpenJpaReflector getTelemetryState() {
    if (this.telemetryState == null) {
      this.telemetryState = new OpenJpaReflector();
    }
    return this.telemetryState;
  }
}
