package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.probe.ProbeThreadState;
import com.zendeno.agent.probe.payload.BasePayloadInfo;

class IoThreadState extends ProbeThreadState {
    BasePayloadInfo pendingPayload;
    // Set for the profiler's own threads, whose file activity is not recorded.
    boolean internalThread;

    IoThreadState(AbstractInterceptorProbe probe) {
        super(probe);
        internalThread = Thread.currentThread().getName().startsWith("_zendeno");
    }
}
