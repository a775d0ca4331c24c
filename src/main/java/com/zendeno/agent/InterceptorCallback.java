/*
 * Receives the events that InterceptionRegistry dispatches for an InterceptedMethod: entry with
 * target and arguments, normal return with the value, and exceptional exit with the throwable. It
 * also answers whether a given class and method fall under a signature.
 */
package com.zendeno.agent;

public interface InterceptorCallback {
     void onInvoke(InterceptedMethod method, Object target, Class caller, String ownerSlashType, String methodName, String methodSignature, Object[] args) throws Throwable;

     void onReturn(InterceptedMethod method, Class caller, String ownerSlashType, String methodName, String methodSignature, Object returnValue) throws Throwable;

     void onThrow(InterceptedMethod method, Class caller, String ownerSlashType, String methodName, String methodSignature, Throwable thrown) throws Throwable;

     /**
      * Not declared to throw; InterceptionRegistry returns its answer directly.
      */
     boolean isInterceptedClass(String signature, String ownerSlashType, String methodName);
}
