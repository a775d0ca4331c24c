package com.zendeno.agent.probe.collect;

import com.zendeno.api.agent.probe.ProbeEvent;

class DefaultCreationInfo implements CreationInfoResolver {
    final PayloadCollector context;

    DefaultCreationInfo(PayloadCollector context) {
        this.context = context;
    }

    public ProbeEvent describeCreation(Object object) {
        return context.context.createOpenEvent("<no creation info available>", object);
    }
}
