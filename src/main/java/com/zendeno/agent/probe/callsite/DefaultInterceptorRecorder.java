/*
 * Supplies a recording probe's default recorder by delegating each call to agent-wide static
 * services: the shared thread manager, ProbeHandler's throwable handling with its flag set to
 * true, and the call-tree recording state.
 */
package com.zendeno.agent.probe.callsite;

import com.zendeno.agent.InstrumentationCallee;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.probe.ProbeHandler;

class DefaultInterceptorRecorder implements InterceptorRecorder {
    final RecordingProbe probe;

    DefaultInterceptorRecorder(RecordingProbe probe) {
        this.probe = probe;
    }

    @Override
    public ProbeThreadManager getThreadManager() {
        return ZendeNoThreadManager.getZendeNoThreadManager();
    }

    @Override
    public void handleThrowable(Throwable throwable) throws Throwable {
        ProbeHandler.handleThrowable(throwable, true);
    }

    @Override
    public boolean isRecording() {
        return InstrumentationCallee.isCallTreeRecording();
    }
}
