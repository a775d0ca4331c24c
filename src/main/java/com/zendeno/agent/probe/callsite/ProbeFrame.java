package com.zendeno.agent.probe.callsite;

class ProbeFrame {
    long timestamp;
    int depth;

    ProbeFrame(long timestamp, int depth) {
        this.timestamp = timestamp;
        this.depth = depth;
    }
}
