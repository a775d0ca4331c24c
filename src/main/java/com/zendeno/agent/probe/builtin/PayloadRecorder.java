package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.ProbeThreadManager;

public interface PayloadRecorder {
    void beginPayload(ProbeThreadManager manager, RmiCallState callState);

    void endPayload(ProbeThreadManager manager, RmiCallState callState);
}
