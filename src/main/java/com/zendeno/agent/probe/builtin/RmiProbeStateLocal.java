package com.zendeno.agent.probe.builtin;

class RmiProbeStateLocal extends ThreadLocal {
    final RmiProbe probe;

    RmiProbeStateLocal(RmiProbe probe) {
        this.probe = probe;
    }

    protected RmiThreadContext createState() {
        return new RmiThreadContext(this.probe);
    }

    @Override
    protected Object initialValue() {
        return this.createState();
    }
}
