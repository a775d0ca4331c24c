/*
 * Callbacks for entering, returning from and throwing out of an intercepted method, each given the
 * class plus method name and signature, along with two queries on whether recording is active.
 */
package com.zendeno.agent.probe.collect;

public interface InterceptionListener {
    void onEnter(Object object, Class clazz, String className, String methodName, String methodSignature, Object[] args) throws Throwable;

    void onExit(Class clazz, String className, String methodName, String methodSignature, Object retVal) throws Throwable;

    void onException(Class clazz, String className, String methodName, String methodSignature, Throwable e) throws Throwable;

    boolean isRecordingFor(String discriminator);

    boolean isRecording();
}
