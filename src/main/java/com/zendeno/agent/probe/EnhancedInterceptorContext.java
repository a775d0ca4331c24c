package com.zendeno.agent.probe;

import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.PayloadInfo;
import com.zendeno.api.agent.probe.ProbeEvent;

/**
 * An interceptor context with the variants that take a thread manager.
 */
public interface EnhancedInterceptorContext extends InterceptorContext {

    void addPayload(ProbeThreadManager tm, PayloadInfo payloadInfo);

    ProbeEvent openEvent(ProbeThreadManager tm, PayloadInfo payloadInfo, Object source);

    ProbeEvent closeEvent(ProbeThreadManager tm, PayloadInfo payloadInfo, Object source);

    ProbeEvent customEvent(ProbeThreadManager tm, PayloadInfo payloadInfo, int kind, Object source);

    ProbeEvent openNamedEvent(ProbeThreadManager tm, String className, Object source);

    ProbeEvent openNamedEventWithArgs(ProbeThreadManager tm, String className, Object source, Object[] args);

    ProbeEvent openEventForObject(ProbeThreadManager tm, Object source);

    void closeEventForObject(ProbeThreadManager tm, Object source);

    void startCustomStateFor(ProbeThreadManager tm, Object source, int state);

    String describeOpenEvent(ProbeThreadManager tm, Object source);

    Object getDescriptorFor(ProbeThreadManager tm, Object caller, int state, boolean create);

    void addEventOfKind(ProbeEvent event, int count);
}
