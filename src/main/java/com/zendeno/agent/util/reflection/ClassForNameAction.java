/*
 * Carries a class-name lookup into AccessController.doPrivileged: run() loads name through
 * target's class loader via ReflectionUtil.loadClass and returns the TypeMatcher.
 */
package com.zendeno.agent.util.reflection;

import java.security.PrivilegedAction;

final class ClassForNameAction implements PrivilegedAction {
  
    final Class target;
    final String name;

    ClassForNameAction(Class target, String name) {
      this.target = target;
      this.name = name;
    }
    
    public TypeMatcher resolveClassByName() {
      return ReflectionUtil.loadClass(target, name);
    }

    public Object run() {
      return resolveClassByName();
    }
  }
