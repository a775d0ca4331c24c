/*
 * Gives each thread its own NestingCounter, created on that thread's first get, so nesting depth
 * is tracked per thread.
 */
package com.zendeno.agent.probe.callsite;

class CounterThreadLocal extends ThreadLocal {
    final MBeanServerProbe owner;

    CounterThreadLocal(MBeanServerProbe owner) {
        this.owner = owner;
    }

    protected NestingCounter createCounter() {
        return new NestingCounter();
    }

    protected Object initialValue() {
        return createCounter();
    }
}
