package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.AbstractInterceptorProbe;

class IoStateLocal extends ThreadLocal {
    final AbstractInterceptorProbe owner;

    IoStateLocal(AbstractInterceptorProbe probe) {
        owner = probe;
    }

    protected ThreadState createState() {
        return new ThreadState(owner);
    }

    @Override
    protected Object initialValue() {
        return createState();
    }
}
