/*
 * Base class for interceptors that hook methods on behalf of a JpaProbe. Subclasses supply a
 * primary and a secondary method list. getInterceptionMethods merges the two lists unless the
 * instance was built with primaryOnly set.
 */
package com.zendeno.agent.probe.jpa;

import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.api.agent.probe.InterceptionMethod;

public abstract class AbstractJpaInterceptor
  extends AbstractInterceptorProbe {
  protected final JpaProbe probe;
  protected final boolean primaryOnly;

  public AbstractJpaInterceptor(JpaProbe probe, boolean primaryOnly) {
    this.probe = probe;
    this.primaryOnly = primaryOnly;
  }

  protected ThreadContext getThreadContext() {
    return this.probe.currentThreadContext();
  }

  public abstract InterceptionMethod[] getPrimaryMethods();

  public abstract InterceptionMethod[] getSecondaryMethods();

  /**
   * In the merged array the primary methods come first and the secondary ones follow. With
   * primaryOnly the subclass's primary array is returned as is, not copied.
   */
  public final InterceptionMethod[] getInterceptionMethods() {
    InterceptionMethod[] primaryMethods = getPrimaryMethods();
    if (!this.primaryOnly) {
      InterceptionMethod[] secondaryMethods = getSecondaryMethods();
      InterceptionMethod[] result = new InterceptionMethod[primaryMethods.length + secondaryMethods.length];
      System.arraycopy(primaryMethods, 0, result, 0, primaryMethods.length);
      System.arraycopy(secondaryMethods, 0, result, primaryMethods.length, secondaryMethods.length);
      return result;
    }
    return primaryMethods;
  }
}
