/*
 * Per-thread operations that probes use to enter and leave call sites and interception methods;
 * exitInterceptionMethod takes back the id returned by enterInterceptionMethod.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.structures.TimedCallSite;

public interface ProbeThreadManager
{
    public ProbeHandler.CallSite enterCallSite(String className, String methodName);
    public void exitCallSite();
    public long enterInterceptionMethod(String target);
    public long enterInterceptionMethod(TimedCallSite callSite);
    public boolean exitInterceptionMethod(long callSiteId, Object returnValue);
}
