/*
 * Runs ReflectionUtil.loadClassFromObject under doPrivileged; run() returns a TypeMatcher for name
 * loaded through the class loader of target's class, or an empty one.
 */
package com.zendeno.agent.util.reflection;

import java.security.PrivilegedAction;

final class ObjectClassLoadAction implements PrivilegedAction {

    final Object target;
    final String name;

    ObjectClassLoadAction(Object target, String name) {
      this.target = target;
      this.name = name;
    }

    public TypeMatcher resolveClassFromObject() {
      return ReflectionUtil.loadClassFromObject(target, name);
    }

    public Object run() {
      return resolveClassFromObject();
    }
  }
