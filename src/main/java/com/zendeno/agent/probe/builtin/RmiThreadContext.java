package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.probe.ProbeThreadState;
import com.zendeno.agent.util.collections.ObjectStack;

public class RmiThreadContext extends ProbeThreadState {
    ObjectStack callStack = new ObjectStack();
    StreamRemoteCallFields streamFields;

    public RmiThreadContext(AbstractInterceptorProbe probe) {
        super(probe);
    }
}
