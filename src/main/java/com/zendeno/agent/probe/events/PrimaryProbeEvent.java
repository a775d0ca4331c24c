/*
 * Primary event that can be linked to neighbouring events through its public previous and next
 * fields and can carry a ControlObject, whose id it reports, or 0 without one. startEvent and
 * startNamedEvent build a MementoPayloadInfo, let ProbeHandler.fillTimingAndId add timing and ids
 * from the context, copy the result in with fillFrom and then reset the duration.
 */
package com.zendeno.agent.probe.events;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.collect.ProbeInterceptorContext;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.MementoPayloadInfo;
import com.zendeno.agent.probe.structures.ControlObject;
import com.zendeno.api.agent.probe.ProbeEvent;

public class PrimaryProbeEvent extends BaseProbeEvent {

    public PrimaryProbeEvent previous;
    public PrimaryProbeEvent next;

    private ControlObject controlObject;

    public PrimaryProbeEvent() {
    }

    public ProbeEvent startEvent(ProbeInterceptorContext context, Object controlObjectOwner) {
        fillFrom(ProbeHandler.fillTimingAndId(context, new MementoPayloadInfo(controlObjectOwner, null, 0)));
        // fillFrom copies whatever duration the payload reports; zeroing it here makes a freshly
        // started event show no elapsed time.
        duration = 0L;
        return this;
    }



    public PrimaryProbeEvent startNamedEvent(ProbeInterceptorContext context,
                                             String probeName) {
        fillFrom(ProbeHandler.fillTimingAndId(context, new MementoPayloadInfo(context, probeName, null, 0)));
        duration = 0L;
        return this;
    }

    public PrimaryProbeEvent fillFrom(BasePayloadInfo source) {
        descriptor = source.getDescriptor();
        callTreeId = source.getCallTreeId();
        threadId = source.getThreadManagerId();
        startTime = source.getTimeStampMicro();
        duration = source.getTime(4);
        return this;
    }

    public PrimaryProbeEvent(int type) {
        super(type);
    }

    public ControlObject getControlObject() {
        return controlObject;
    }

    public void setControlObject(ControlObject controlObject) {
        this.controlObject = controlObject;
    }

    @Override
    public int getControlObjectId() {
        return controlObject == null ? 0 : controlObject.getId();
    }
}
