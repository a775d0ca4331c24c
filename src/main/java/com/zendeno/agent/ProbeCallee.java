/*
 * Provides the same enter, exit and exception callbacks as InterceptionCallee, but each one gets
 * its InterceptionListener straight from ProbeRegistry by interceptor id and is gated by
 * probeRecording. A missing listener turns the callback into a no-op, and any Throwable from the
 * listener goes to ProbeHandler.handleThrowable so it never reaches the intercepted method.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeRegistry;
import com.zendeno.agent.probe.collect.InterceptionListener;

public class ProbeCallee
{
    public static void setProbeRecording(boolean newProbeRecording)
    {
        ProbeCallee.probeRecording = newProbeRecording;
    }

    /**
     * Read by every callback without locking; changed only through setProbeRecording.
     */
    private static boolean probeRecording = false;

    public static void __ejt_i_enter(int interceptorId, java.lang.Class interceptedClass, java.lang.String className, java.lang.String methodName, java.lang.String methodSignature, java.lang.Object thisPtr, java.lang.Object[] params)
    {
        if (probeRecording)
        {
            // No definition object is consulted here; the registry returns the listener for the id
            // directly.
            InterceptionListener interceptionListener = ProbeRegistry.getProbeContext(interceptorId);
            if (interceptionListener != null)
            {
                try
                {
                    interceptionListener.onEnter(thisPtr, interceptedClass, className, methodName, methodSignature, params);
                }
                catch (Throwable e)
                {
                    ProbeHandler.handleThrowable(e);
                }
            }
        }
    }

    /**
     * Exit passes the return value and no this reference; the exception callback below passes the
     * thrown cause instead.
     */
    public static void __ejt_i_exit(java.lang.Object retVal, int interceptorId, java.lang.Class interceptedClass, java.lang.String className, java.lang.String methodName, java.lang.String methodSignature)
    {
        if (probeRecording)
        {
            InterceptionListener interceptionListener = ProbeRegistry.getProbeContext(interceptorId);
            if (interceptionListener != null)
            {
                try
                {
                    interceptionListener.onExit(interceptedClass, className, methodName, methodSignature, retVal);
                }
                catch (Throwable e)
                {
                    ProbeHandler.handleThrowable(e);
                }
            }
        }
    }

    public static void __ejt_i_exception(java.lang.Throwable cause, int interceptorId, java.lang.Class interceptedClass, java.lang.String className, java.lang.String methodName, java.lang.String methodSignature)
    {
        if (probeRecording)
        {
            InterceptionListener interceptionListener = ProbeRegistry.getProbeContext(interceptorId);
            if (interceptionListener != null)
            {
                try
                {
                    interceptionListener.onException(interceptedClass, className, methodName, methodSignature, cause);
                }
                catch (Throwable e)
                {
                    ProbeHandler.handleThrowable(e);
                }
            }
        }
    }
}
