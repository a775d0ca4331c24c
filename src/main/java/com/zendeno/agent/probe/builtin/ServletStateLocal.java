package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.util.collections.primitive.TelemetryTimes;

class ServletStateLocal extends ThreadLocal {
    final ServletProbe probe;

    ServletStateLocal(ServletProbe probe) {
        this.probe = probe;
    }

    protected RequestState createState() {
        return new RequestState(this.probe, this.probe.isRequestTracked() ? new TelemetryTimes() : null);
    }

    @Override
    protected Object initialValue() {
        return this.createState();
    }
}
