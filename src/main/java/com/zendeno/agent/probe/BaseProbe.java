/*
 * Common probe state: an enabled flag driven by configuration, recording flags, the interceptor
 * context and its metadata. The constructor tries getMetaData, which returns null here. setContext
 * later replaces metaData with the context's own metadata. handleThrowable forwards errors to the
 * context's recorder when there is one.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.probe.callsite.InterceptorRecorder;
import com.zendeno.agent.probe.collect.ProbeInterceptorContext;
import com.zendeno.agent.probe.collect.ProbeRecorderBase;
import com.zendeno.agent.probe.support.ToggleState;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.api.agent.probe.Probe;
import com.zendeno.api.agent.probe.ProbeMetaData;

public abstract class BaseProbe implements Probe {
    protected static int COLOR_GREEN = -16727040;
    protected static int COLOR_BLUE = -16776996;
    protected static int COLOR_GREEN_VARIANT = -3604636;
    protected static int COLOR_BLUE_VARIANT = -10172161;

    public ProbeInterceptorContext contextImpl;


    protected boolean recording;
    protected boolean eventRecording;
    public MetaDataImpl metaData;
    protected boolean enabled = true;

    protected BaseProbe() {
        try {
            // A subclass's getMetaData result is cast here; any failure, including a failed cast,
            // is swallowed so construction never fails and metaData simply stays null until
            // setContext.
            this.metaData = (MetaDataImpl) this.getMetaData();
        } catch (Throwable e) {
        }
    }

    public ProbeMetaData getMetaData() {
        return null;
    }

    public void setConfiguration(ProbeConfiguration settings, ToggleState toggleState, boolean reconfigure) {
        // Only ENABLED and DISABLED change the flag; any other toggle state leaves it as it was.
        if (toggleState == ToggleState.ENABLED) {
            this.enabled = true;
        } else if (toggleState == ToggleState.DISABLED) {
            this.enabled = false;
        }

    }

    public void setContext(ProbeInterceptorContext contextImpl) {
        this.contextImpl = contextImpl;
        this.metaData = contextImpl.getMetaData();
    }

    public void handleThrowable(Throwable thrown) throws Throwable {
        InterceptorRecorder recorder = getInterceptorRecorder();
        if (recorder != null) {
            // With no context or no recorder the throwable is dropped silently.
            recorder.handleThrowable(thrown);
        }
    }

    protected InterceptorRecorder getInterceptorRecorder() {
        return this.contextImpl == null?null:this.contextImpl.getRecorder();
    }

    public void setRecording(boolean recording, boolean eventRecording) {
        this.recording = recording;
        this.eventRecording = eventRecording;
    }

    public void setRecorder(ProbeRecorderBase base) {
    }

    public void expungeStaleEntries() {
    }
}
