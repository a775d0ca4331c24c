package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.api.agent.probe.ProbeEvent;

/**
 * The timed read and write operations and the close of the control objects of the file and socket probes.
 */
public abstract class AbstractIoProbe extends AbstractInterceptorProbe {

    private ThreadLocal stateHolder = new IoStateLocal(this);

    // the payload of an operation on the given control object
    protected abstract BasePayloadInfo createPayload(Object controlObjectData);

    protected IoThreadState currentState() {
        if (contextImpl.isRecording()) {
            IoThreadState threadState = (IoThreadState) stateHolder.get();
            if (!threadState.internalThread) {
                return threadState;
            }
        }

        return null;
    }

    protected void finishTimedEvent(Object controlObject, int operation, int throughput) {
        IoThreadState threadState = currentState();
        if (threadState != null) {
            BasePayloadInfo payload = threadState.pendingPayload;
            if (payload != null) {
                threadState.pendingPayload = null;
                contextImpl.addPayload(threadState.threadManager, payload.calculateTime(contextImpl));
                BaseProbeEvent event = (BaseProbeEvent) contextImpl.customEvent(threadState.threadManager, payload, operation, controlObject);
                event.withThroughput(throughput);
                contextImpl.addEvent(event);
            }
        }
    }

    protected void beginTimedEvent(Object controlObject, int operation) {
        IoThreadState threadState = currentState();
        if (threadState != null) {
            Object controlObjectData = contextImpl.getDescriptorFor(threadState.threadManager, controlObject, operation, true);
            if (controlObjectData != null) {
                threadState.pendingPayload = createPayload(controlObjectData);
                ProbeHandler.fillTimingAndId(contextImpl, threadState.pendingPayload);
            }
        }
    }

    protected void clearPending() {
        IoThreadState threadState = currentState();
        if (threadState != null) {
            threadState.pendingPayload = null;
        }
    }

    public void exitClose(Class clazz, Object controlObject) {
        IoThreadState threadState = currentState();
        if (threadState != null) {
            final ProbeEvent event = contextImpl.openEventForObject(threadState.threadManager, controlObject);
            if (event.getControlObjectId() != 0) {
                contextImpl.addEvent(event);
            }
        }
    }
}
