/*
 * Runs findFieldInHierarchy under doPrivileged; run() returns a FieldWrapper for the first field
 * called name on target or a superclass, else null.
 */
package com.zendeno.agent.util.reflection;

import java.security.PrivilegedAction;

final class FieldLookupAction implements PrivilegedAction {

    final Class target;
    final String name;

    FieldLookupAction(Class target, String name) {
      this.target = target;
      this.name = name;
    }

    public FieldWrapper resolveField() {
      return ReflectionUtil.findFieldInHierarchy(target, name);
    }

    public Object run() {
      return resolveField();
    }
  }
