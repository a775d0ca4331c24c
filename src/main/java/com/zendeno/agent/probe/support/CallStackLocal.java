/*
 * Gives each thread its own CallStack, created on first get; popPayload pops the calling thread's
 * stack.
 */
package com.zendeno.agent.probe.support;

import com.zendeno.agent.probe.payload.BasePayloadInfo;

public class CallStackLocal extends ThreadLocal {
    /**
     * Subclasses can override this to supply another stack.
     */
    protected CallStack createStack() {
        return new CallStack();
    }

    public BasePayloadInfo popPayload() {
        CallStack stack = (CallStack) get();
        return stack.pop();
    }

    @Override
    protected Object initialValue() {
        return createStack();
    }
}
