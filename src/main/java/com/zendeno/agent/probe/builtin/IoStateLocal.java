/*
 * Keeps one IoThreadState per thread, built on that thread's first read and tied to the probe
 * given to the constructor.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.AbstractInterceptorProbe;

class IoStateLocal extends ThreadLocal {
    final AbstractInterceptorProbe owner;

    IoStateLocal(AbstractInterceptorProbe probe) {
        owner = probe;
    }

    protected IoThreadState createState() {
        return new IoThreadState(owner);
    }

    @Override
    protected Object initialValue() {
        return createState();
    }
}
