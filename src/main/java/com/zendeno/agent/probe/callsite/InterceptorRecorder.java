/*
 * Defines what a recording probe needs from its environment: a thread manager, throwable handling
 * and the current recording state.
 */
package com.zendeno.agent.probe.callsite;

import com.zendeno.agent.ProbeThreadManager;

public interface InterceptorRecorder {
    ProbeThreadManager getThreadManager();

    void handleThrowable(Throwable throwable) throws Throwable;

    boolean isRecording();
}
