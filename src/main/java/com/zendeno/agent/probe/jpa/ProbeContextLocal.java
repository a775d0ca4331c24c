/*
 * ThreadLocal whose initial value is a new ThreadContext, so each thread gets its own on its first
 * get.
 */
package com.zendeno.agent.probe.jpa;

class ProbeContextLocal
  extends ThreadLocal {
  final JpaProbe probe;

  ProbeContextLocal(JpaProbe probe) {
    this.probe = probe;
  }

  protected ThreadContext newContext() {
    return new ThreadContext();
  }

  @Override
  protected Object initialValue() {
    return newContext();
  }
}
