package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.ProbeHandler;

import sun.rmi.transport.Connection;

public class RmiCallContext {
    Connection connection;
    boolean closeAfterCall;
    RmiPayloadInfo payload;
    public ProbeHandler.CallSite callSite;
}
