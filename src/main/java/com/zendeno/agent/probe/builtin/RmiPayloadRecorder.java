package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.ProbeThreadManager;

public class RmiPayloadRecorder implements PayloadRecorder {
    final RmiProbe probe;

    public RmiPayloadRecorder(RmiProbe probe) {
        this.probe = probe;
    }

    public void beginPayload(ProbeThreadManager manager, RmiCallState callState) {
        if (this.probe.contextImpl.isRecording() && this.probe.recordServer) {
            callState.payload = new RmiPayloadInfo(this.probe.contextImpl, this.probe.metaData.getOperationName(1) + this.probe.describeMethod(callState.method));
        }

    }

    public void endPayload(ProbeThreadManager manager, RmiCallState callState) {
        this.probe.recordPayload(manager, callState.payload);
    }
}
