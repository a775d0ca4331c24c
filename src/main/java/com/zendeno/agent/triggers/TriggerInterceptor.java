package com.zendeno.agent.triggers;

import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Dispatches the interceptions of the methods named by method invocation triggers to the
 * action chains of those triggers.
 */
public class TriggerInterceptor extends AbstractInterceptorProbe {

    private static final TriggerInterceptor instance = new TriggerInterceptor();

    public static TriggerInterceptor getInstance() {
        return instance;
    }

    // maps a MethodIdentifier to the InterceptionActionChain[] of the triggers on that method
    private volatile Map methodChains = new HashMap();
    private ThreadLocal identifierCache = new ThreadLocal() {
        protected Object initialValue() {
            return new MethodIdentifier();
        }
    };

    private TriggerInterceptor() {
    }

    void setMethodChains(Map methodChains) {
        this.methodChains = methodChains;
    }

    /**
     * Holds no recorded data: the triggers stay in place across a reset of the recorded data.
     */
    public void reset() {
    }

    private InterceptionActionChain[] getChains(String className, String methodName, String methodSignature) {
        MethodIdentifier methodIdentifier = (MethodIdentifier)identifierCache.get();
        methodIdentifier.init(className, methodName, methodSignature);
        return (InterceptionActionChain[])methodChains.get(methodIdentifier);
    }

    public void interceptionEnter(InterceptorContext context, Object object, Class declaringClass, String className, String methodName, String methodSignature, Object[] parameters) {
        InterceptionActionChain[] chains = getChains(className, methodName, methodSignature);
        if (chains != null) {
            for (int i = 0; i < chains.length; i++)
                chains[i].interceptionEnter(context, object, declaringClass, className, methodName, methodSignature, parameters);
        }
    }

    public void interceptionExit(InterceptorContext context, Class declaringClass, String className, String methodName, String methodSignature, Object returnValue) {
        InterceptionActionChain[] chains = getChains(className, methodName, methodSignature);
        if (chains != null) {
            for (int i = 0; i < chains.length; i++)
                chains[i].interceptionExit(context, declaringClass, className, methodName, methodSignature, returnValue);
        }
    }

    public void interceptionExceptionExit(InterceptorContext context, Class declaringClass, String className, String methodName, String methodSignature, Throwable throwable) {
        InterceptionActionChain[] chains = getChains(className, methodName, methodSignature);
        if (chains != null) {
            for (int i = 0; i < chains.length; i++)
                chains[i].interceptionExceptionExit(context, declaringClass, className, methodName, methodSignature, throwable);
        }
    }

    /**
     * The trigger methods are known only after the config is read; TriggerManager registers them.
     */
    public InterceptionMethod[] getInterceptionMethods() {
        return null;
    }
}
