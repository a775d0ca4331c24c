/*
 * Resolves creation info for an object by asking the wrapped probe's context to create an open
 * event, labeled with the probe's unrecorded-creation text. The probe's context must already be
 * set when describeCreation runs.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.probe.collect.CreationInfoResolver;
import com.zendeno.api.agent.probe.ProbeEvent;

class OpenEventCreatorImpl implements CreationInfoResolver {
    final AbstractInterceptorProbe probe;

    OpenEventCreatorImpl(AbstractInterceptorProbe probe) {
        this.probe = probe;
    }

    public ProbeEvent describeCreation(Object object) {
        return this.probe.contextImpl.createOpenEvent(this.probe.getUnrecordedCreationText(object), object);
    }
}
