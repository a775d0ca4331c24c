package com.zendeno.agent.probe.builtin;

class CassandraStateLocal extends ThreadLocal {
    final AbstractCassandraProbe probe;

    CassandraStateLocal(AbstractCassandraProbe probe) {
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
