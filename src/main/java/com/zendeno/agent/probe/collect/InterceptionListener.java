package com.zendeno.agent.probe.collect;

public interface InterceptionListener {
    void onEnter(Object object, Class clazz, String name, String interfaceName, String signature, Object[] args) throws Throwable;

    void onExit(Class clazz, String name, String interfaceName, String signature, Object retVal) throws Throwable;

    void onException(Class clazz, String name, String interfaceName, String signature, Throwable e) throws Throwable;

    boolean isRecordingFor(String discriminator);

    boolean isRecording();
}
