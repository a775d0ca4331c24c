package com.zendeno.agent.probe.builtin;

class ProbeContextLocal extends ThreadLocal {
    final AbstractCassandraProbe probe;

    ProbeContextLocal(AbstractCassandraProbe probe) {
        this.probe = probe;
    }

    protected SqlStatementProbe createState() {
        return new SqlStatementProbe(this.probe);
    }

    @Override
    protected Object initialValue() {
        return this.createState();
    }
}
