package com.zendeno.api.agent.probe;

/**
 * A payload that an interceptor probe records.
 */
public interface PayloadInfo {

    PayloadInfo calculateTime(InterceptorContext context);

    PayloadInfo discardTime();

    String getDescription();

    Object getMemento();

    void setMemento(Object memento);
}
