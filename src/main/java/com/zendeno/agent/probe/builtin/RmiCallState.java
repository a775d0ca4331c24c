package com.zendeno.agent.probe.builtin;

import java.lang.reflect.Method;

public class RmiCallState {
    public boolean handled;
    public long interceptionId;
    public long timestamp;
    public Method method;
    public RmiPayloadInfo payload;
    public Throwable exception;
}
