/*
 * Abstract recorder that a ProbeInterceptorContext builds reflectively and then delegates payload
 * handling, event submission and ControlObject lookups to. Subclasses need a public constructor
 * with exactly the parameter types (Probe, MetaDataImpl, ProbeInterceptorContext), because the
 * context looks it up by those types. The context passed in has its recorder and collector fields
 * still unassigned while this constructor runs.
 */
package com.zendeno.agent.probe.collect;

import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.probe.ClassRegistry;
import com.zendeno.agent.probe.callsite.InterceptorRecorder;
import com.zendeno.agent.probe.events.PrimaryProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.ControlObject;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.collections.primitive.DefinitionMap;
import com.zendeno.api.agent.probe.Probe;

public abstract class ProbeRecorderBase implements InterceptorRecorder {
    protected Probe probe;
    protected MetaDataImpl metaData;
    protected ProbeInterceptorContext context;
    protected DefinitionMap telemetryDescriptors;

    protected ProbeRecorderBase(Probe probe, MetaDataImpl metaData, ProbeInterceptorContext context) {
        this.probe = probe;
        this.metaData = metaData;
        this.context = context;
        // Descriptors are kept only when metadata holds a non-empty map; otherwise the field stays
        // null, so subclasses must check for null before use.
        if (metaData != null
                && metaData.getCustomTypeToTelemetryDescriptors() != null
                && metaData.getCustomTypeToTelemetryDescriptors().size() > 0) {
            this.telemetryDescriptors = metaData.getCustomTypeToTelemetryDescriptors();
        }
    }

    public abstract boolean isRecordingEvents();

    public abstract void addPayload(ProbeThreadManager tm, BasePayloadInfo payload);

    public abstract void recordPayload(BasePayloadInfo payload);

    public abstract void addEventOfKind(PrimaryProbeEvent event, int count);

    public abstract void removeStructure(Object source);

    /**
     * The context passes opening true for kind 1 events and closing true for kind 2 events, and
     * passes create false on its close, custom-state and descriptor-read paths.
     */
    public abstract ControlObject lookupStructureWith(ProbeThreadManager tm, Object source, boolean opening, boolean closing, boolean create);

    public abstract ControlObject findStructure(Object source, Object tag);

    public abstract boolean isProbeRecording();

    public abstract ClassRegistry getClassRegistry();

    public abstract Object resolveCustom(Object descriptor);

    public abstract void startPayload(BasePayloadInfo payload);

    public abstract void registerPayload(BasePayloadInfo payload);

    public abstract void endPayload(BasePayloadInfo payload);
}
