package com.zendeno.agent.probe.builtin;

class ProbeContextLocal extends ThreadLocal {
    final AbstractCassandraProbe probe;

    ProbeContextLocal(AbstractCassandraProbe probe) {
        this.probe = probe;
    }

    protected CassandraCallState createState() {
        return new CassandraCallState(this.probe);
    }

    @Override
    protected Object initialValue() {
        return this.createState();
    }
}
