/*
 * Per-thread state for WebServiceProbe. It holds reflective methods that are looked up on first
 * use and then reused. It also holds a stack that pairs each intercepted enter with its exit
 * through a push and a pop of a call state or token.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.probe.ProbeThreadState;
import com.zendeno.agent.util.collections.ObjectStack;
import com.zendeno.agent.util.reflection.MethodWrapper;

public class WebServiceContext extends ProbeThreadState {
    final WebServiceProbe probe;

    Class serviceClass;
    MethodWrapper getServiceNameMethod;
    MethodWrapper setHeaderMethod;
    MethodWrapper getHeadersMethod;
    MethodWrapper addHeaderMethod;
    ObjectStack callStack;

    public WebServiceContext(WebServiceProbe probe, AbstractInterceptorProbe primaryProbe) {
        super(primaryProbe);
        callStack = new ObjectStack();
        this.probe = probe;
    }
}
