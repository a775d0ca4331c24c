/*
 * Base for probes whose recorder starts as a DefaultInterceptorRecorder bound to the probe;
 * interceptorRecorder replaces it and returns the probe for chaining, and getInterceptorRecorder
 * hands the current one to the superclass.
 */
package com.zendeno.agent.probe.callsite;

import com.zendeno.agent.probe.AbstractInterceptorProbe;

public abstract class RecordingProbe extends AbstractInterceptorProbe {
    private InterceptorRecorder interceptorRecorder;

    public RecordingProbe() {
        interceptorRecorder = new DefaultInterceptorRecorder(this);
    }

    public RecordingProbe interceptorRecorder(InterceptorRecorder reco) {
        interceptorRecorder = reco;
        return this;
    }

    @Override
    protected InterceptorRecorder getInterceptorRecorder() {
        return interceptorRecorder;
    }
}
