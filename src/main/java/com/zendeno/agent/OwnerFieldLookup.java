/*
 * Wraps LockManager.findOwnerField for one class as a PrivilegedAction, so the lookup can be run
 * with privileges.
 */
package com.zendeno.agent;

import java.security.PrivilegedAction;

final class OwnerFieldLookup implements PrivilegedAction {
    final Class targetClass;
    OwnerFieldLookup(Class targetClass) {
        this.targetClass = targetClass;
    }


    public OwnerFieldInfo findOwnerField() {
        return LockManager.findOwnerField(targetClass);
    }

    public Object run() {
        return findOwnerField();
    }
}
