package com.zendeno.api.agent.probe;

/**
 * A probe that is called when the methods it names are entered and left.
 */
public interface InterceptorProbe extends Probe {

    void interceptionEnter(InterceptorContext context, Object object, Class declaringClass, String className, String methodName, String methodSignature, Object[] parameters) throws Throwable;

    void interceptionExit(InterceptorContext context, Class declaringClass, String className, String methodName, String methodSignature, Object returnValue) throws Throwable;

    void interceptionExceptionExit(InterceptorContext context, Class declaringClass, String className, String methodName, String methodSignature, Throwable throwable) throws Throwable;

    InterceptionMethod[] getInterceptionMethods();
}
