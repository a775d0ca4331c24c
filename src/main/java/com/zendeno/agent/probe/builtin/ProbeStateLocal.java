package com.zendeno.agent.probe.builtin;

class ProbeStateLocal extends ThreadLocal {
    final WebServiceProbe probe;

    ProbeStateLocal(WebServiceProbe probe) {
        super();
        this.probe = probe;
    }

    protected WebServiceContext createState() {
        return new WebServiceContext(probe, probe);
    }

    @Override
    protected Object initialValue() {
        return createState();
    }
}
