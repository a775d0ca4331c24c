package com.zendeno.api.agent.probe;

import java.util.Map;

/**
 * The context the agent gives to an interceptor probe for recording payloads and events.
 */
public interface InterceptorContext extends ProbeContext {

    boolean isRecording();

    PayloadInfo createPayloadInfo(String targetClassName);

    PayloadInfo createPayloadInfo(String targetClassName, Object object);

    void push(PayloadInfo payloadInfo);

    PayloadInfo pop();

    boolean isPayloadStackEmpty();

    void addPayloadInfo(PayloadInfo payloadInfo);

    ProbeEvent createOpenEvent(PayloadInfo payloadInfo, Object source);

    ProbeEvent createCloseEvent(PayloadInfo payloadInfo, Object source);

    ProbeEvent createCustomEvent(PayloadInfo payloadInfo, int kind, Object source);

    ProbeEvent createOpenEvent(String description, Object source);

    ProbeEvent createOpenEvent(String description, Object source, Object[] args);

    ProbeEvent createCloseEvent(String description, Object source);

    ProbeEvent createCustomEvent(String description, int kind, Object source);

    ProbeEvent openCodedEvent(String description, Object source, int code, Object[] args);

    void startCustomState(Object source, int state);

    String getOpenEventDescription(Object source);

    void addEvent(ProbeEvent event);

    boolean implementsInterface(Class clazz, String interfaceName);

    boolean isTargetMethod(String probeMethodName, String probeSignature, String interceptedMethodName, String interceptedSignature);

    Map getMap();
}
