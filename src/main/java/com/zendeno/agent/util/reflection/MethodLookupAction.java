/*
 * Runs ReflectionUtil.findMethodInHierarchy under doPrivileged; run() returns a MethodWrapper for
 * the first declared method matching name and parameterTypes on target or a superclass, set
 * accessible, else holding null.
 */
package com.zendeno.agent.util.reflection;

import java.security.PrivilegedAction;

final class MethodLookupAction implements PrivilegedAction {

    final Class target;
    final String name;
    final Class[] parameterTypes;

    MethodLookupAction(Class target, String name, Class[] parameters) {
      this.target = target;
      this.name = name;
      this.parameterTypes = parameters;
    }

    public MethodWrapper resolveMethod() {
      return ReflectionUtil.findMethodInHierarchy(target, name, parameterTypes);
    }

    public Object run() {
      return resolveMethod();
    }
  }
