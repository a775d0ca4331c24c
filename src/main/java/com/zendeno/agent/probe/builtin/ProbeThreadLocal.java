package com.zendeno.agent.probe.builtin;

class ProbeThreadLocal extends ThreadLocal {

    final MongoProbe probe;

    ProbeThreadLocal(MongoProbe probe) {
        this.probe = probe;
    }

    protected MongoFieldAccessor newContext() {
        return new MongoFieldAccessor(probe);
    }

    @Override
    protected Object initialValue() {
        return this.newContext();
    }

}
