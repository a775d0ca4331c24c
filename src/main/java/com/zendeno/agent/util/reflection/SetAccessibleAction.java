/*
 * Calls setAccessible(true) on one reflective member inside doPrivileged for
 * ReflectionUtil.makeAccessible; run always returns null because only the side effect matters.
 */
package com.zendeno.agent.util.reflection;

import java.lang.reflect.AccessibleObject;
import java.security.PrivilegedAction;

final class SetAccessibleAction implements PrivilegedAction {

    final AccessibleObject accessibleObject;

    SetAccessibleAction(AccessibleObject o) {
      accessibleObject = o;
    }

    public Object run() {
      accessibleObject.setAccessible(true);
      return null;
    }
  }
