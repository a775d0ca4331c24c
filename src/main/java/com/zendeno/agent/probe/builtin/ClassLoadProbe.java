/*
 * Records class loads as custom events and tracks class loaders as open control objects.
 * ClassLoadEventCreator creates each loader's open event and stores its control object in
 * loaderRecords. When the cache expunges a stale entry, ClassLoadEntryListener reopens an event
 * from it. Agent-level class-load recording is switched to follow both the enabled toggle and the
 * recording flag, from setConfiguration and setRecording.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.Agent;
import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.support.ToggleState;
import com.zendeno.agent.probe.collect.CreationInfoResolver;
import com.zendeno.agent.probe.events.PrimaryProbeEvent;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.collections.LoaderCache;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.util.Collections;
import java.util.Map;

public class ClassLoadProbe extends AbstractInterceptorProbe {
    private static ClassLoadProbe INSTANCE = new ClassLoadProbe();

    /**
     * Loader-keyed map of control objects. The synchronized wrapper puts the puts from
     * ClassLoadEventCreator and the expunge passes that call ClassLoadEntryListener under one
     * lock.
     */
    Map loaderRecords;

    public static ClassLoadProbe getInstance() {
        return INSTANCE;
    }

    public ClassLoadProbe() {
        loaderRecords = Collections.synchronizedMap(
                new LoaderCache().withListener(new ClassLoadEntryListener(this)));
    }

    @Override
    public ProbeMetaData getMetaData() {
        MetaDataImpl meta = (MetaDataImpl)ProbeMetaData.create("ClassLoader").
                payload(false).events(true).telemetry(true).controlObjectView(true);
        meta.uncappedEvents(true).untimed(true).heapWalkerControlObject(true);

        meta.closeTypeName("Collected");

        meta.customTypeNames(new String[]{ "Class load" });

        // Index 0 is the only custom type, "Class load", so both the count telemetry and the sum
        // group add up the type-0 events that recordClassLoad creates.
        int[] idx = new int[] {0};
        meta.addCountTelemetry("Class loads", idx, "cl", false);
        meta.addOpenControlObjectTelemetry("Recorded Class Loaders", "cl");
        meta.addSumGroup("Class", idx);

        return meta;
    }

    public InterceptionMethod[] getInterceptionMethods() {
        return new InterceptionMethod[]{};
    }

    /**
     * The class name becomes the event name and type 0 selects the "Class load" custom type.
     * Nothing is created while the context is not recording.
     */
    public void recordClassLoad(Class clz, ClassLoader loader) {
        if (contextImpl.isRecording()) {
            PrimaryProbeEvent event = (PrimaryProbeEvent)contextImpl.createCustomEvent(
                    clz.getName(), 0, loader);
            contextImpl.addEvent(event);
        }
    }

    @Override
    public CreationInfoResolver getOpenEventCreator() {
        return new ClassLoadEventCreator(this);
    }

    @Override
    public void setConfiguration(ProbeConfiguration configuration, ToggleState toggleState, boolean reconfigure) {
        super.setConfiguration(configuration, toggleState, reconfigure);
        // Disabling always stops agent recording. Enabling restarts it only if the probe was
        // already recording, so a reconfigure alone never starts it.
        if (toggleState == ToggleState.DISABLED) {
            Agent.setClassProbeRecording(false);
        } else if (toggleState == ToggleState.ENABLED && recording) {
            Agent.setClassProbeRecording(true);
        }
    }

    @Override
    public void setRecording(boolean recording, boolean eventRecording) {
        super.setRecording(recording, eventRecording);
        // While the probe is disabled, agent recording is left as it is, so flipping the recording
        // flag cannot restart it.
        if (enabled) {
            Agent.setClassProbeRecording(recording);
        }
    }

    @Override
    public void expungeStaleEntries() {
        super.expungeStaleEntries();
        // touches the map so that it expunges its stale entries
        loaderRecords.containsKey(null);
    }
}
