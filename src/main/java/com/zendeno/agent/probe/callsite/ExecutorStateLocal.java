/*
 * Gives each thread its own CallStack on first get, which InstrumentationProbe uses to pair start
 * and end hooks.
 */
package com.zendeno.agent.probe.callsite;

class ExecutorStateLocal extends ThreadLocal {
    final InstrumentationProbe owner;

    ExecutorStateLocal(InstrumentationProbe owner) {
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
