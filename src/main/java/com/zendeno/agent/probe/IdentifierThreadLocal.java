/*
 * Supplies each thread with its own new MethodIdentifier on the first get, built by the
 * overridable createIdentifier.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.triggers.MethodIdentifier;

class IdentifierThreadLocal extends ThreadLocal {
    final ScriptedProbe owner;

    IdentifierThreadLocal(ScriptedProbe owner) {
        super();
        this.owner = owner;
    }

    protected MethodIdentifier createIdentifier() {
        return new MethodIdentifier();
    }

    protected Object initialValue() {
        return createIdentifier();
    }
}
