/*
 * Gives each thread its own CallStack on first get, which InstrumentationProbe uses to pair start
 * and end hooks.
 */
package com.zendeno.agent.probe.callsite;

class CallStackLocal extends ThreadLocal {
    final InstrumentationProbe owner;

    CallStackLocal(InstrumentationProbe owner) {
        this.owner = owner;
    }

    protected CallStack newState() {
        return new CallStack();
    }

    @Override
    protected Object initialValue() {
        return this.newState();
    }
}
