/*
 * Holds all JPA probe state for one thread: the call, scope and intercept records, the origin
 * stack, and three maps from objects to collection items, origins and operations. The
 * provider-specific helpers are created on first request and then reused.
 */
package com.zendeno.agent.probe.jpa;

import com.zendeno.agent.util.collections.ObjectStack;

import java.util.Map;

public class ThreadContext {
  public CallState callState = new CallState();
  public EntityScope payloadState = new EntityScope();
  public InterceptState entityState = new InterceptState();
  /**
   * Entries may be null, because JpaProbe.pushOrigin pushes one entry per call so that pushes and
   * pops stay paired.
   */
  public ObjectStack originStack = new ObjectStack();
  /**
   * Keyed by collection, origin-source and target objects respectively; JpaProbe removes entries
   * as operations finish.
   */
  public Map collectionItems = new com.zendeno.agent.util.collections.LoaderCache();
  public Map originByObject = new com.zendeno.agent.util.collections.LoaderCache();
  public Map operationByObject = new com.zendeno.agent.util.collections.LoaderCache();
  private ProbeStateBase probeState;
  private HibernateProbeState hibernateState;
  private QueryReflector queryReflector;
  private OpenJpaReflector openJpaReflector;

  public ProbeStateBase getProbeState() {
    if (this.probeState == null) {
      this.probeState = new ProbeStateBase();
    }
    return this.probeState;
  }

  public HibernateProbeState getHibernateState() {
    if (this.hibernateState == null) {
      this.hibernateState = new HibernateProbeState();
    }
    return this.hibernateState;
  }

  public QueryReflector getQueryReflector() {
    if (this.queryReflector == null) {
      this.queryReflector = new QueryReflector();
    }
    return this.queryReflector;
  }

  public OpenJpaReflector getOpenJpaReflector() {
    if (this.openJpaReflector == null) {
      this.openJpaReflector = new OpenJpaReflector();
    }
    return this.openJpaReflector;
  }
}
