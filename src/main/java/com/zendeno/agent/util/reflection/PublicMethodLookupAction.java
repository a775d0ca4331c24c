/*
 * Runs a Class.getMethod lookup under doPrivileged for findPublicMethod; only public methods,
 * including inherited ones, can match, and run() returns a MethodWrapper holding null when none
 * does.
 */
package com.zendeno.agent.util.reflection;

import java.security.PrivilegedAction;

final class PublicMethodLookupAction implements PrivilegedAction {

    final Class target;
    final String name;
    final Class[] parameterTypes;

    PublicMethodLookupAction(Class target, String name, Class[] parameters) {
      this.target = target;
      this.name = name;
      this.parameterTypes = parameters;
    }

    public MethodWrapper resolvePublicMethod() {
      return ReflectionUtil.getPublicMethod(target, name, parameterTypes);
    }

    public Object run() {
      return resolvePublicMethod();
    }
  }
