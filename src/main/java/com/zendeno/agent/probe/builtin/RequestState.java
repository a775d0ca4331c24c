package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.ProbeThreadState;
import com.zendeno.agent.util.collections.primitive.TelemetryTimes;

/**
 * Thread state of the servlet probe: the request in progress on this thread.
 */
class RequestState extends ProbeThreadState {

    final TelemetryTimes times;

    // nesting depth of intercepted service calls
    int depth;
    ServletPayloadInfo payload;
    // response status set by the request
    int status;
    MethodResolver resolver;
    boolean ignored;
    String pendingDescription;
    long timingCallId;
    long urlCallId;
    int jspDepth;
    // component type of the servlet class of the current call
    private int kind;

    RequestState(ServletProbe probe, TelemetryTimes times) {
        super(probe);
        this.times = times;
    }

    void setKind(int kind) {
        this.kind = kind;
    }

    int getKind() {
        return kind;
    }

    // forgets the finished request
    void reset() {
        payload = null;
        status = 0;
        ignored = false;
        pendingDescription = null;
        timingCallId = 0;
        urlCallId = 0;
    }
}
