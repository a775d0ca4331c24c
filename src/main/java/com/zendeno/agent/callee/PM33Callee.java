/*
 * Forwards web-service events to one shared WebServiceProbe held in a static field: port and
 * dispatch creation, dispatch invocation, HTTP execution, header addition, message handling and
 * proxy invocation-handler calls. Each method copies the field, returns when it is null, calls one
 * probe method, and passes any throwable from that call to handleThrowable. The three dispatch
 * invocation styles share enterDispatchInvoke and exitDispatchInvoke and are told apart only by a
 * string literal that each pair supplies.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.builtin.WebServiceProbe;

import java.lang.reflect.Method;

public class PM33Callee
{
    /**
     * Read on every call; while null, every method in this class does nothing.
     */
    public static WebServiceProbe probe;


    /**
     * p2 is cast to Class inside the try while p1 stays Object; a non-Class p2 ends in
     * ClassCastException routed to handleThrowable. As with the other exit method here that
     * carries one, support precedes clazz.
     */
    public static void __ejt_i_exit_getPort(Object support, Class clazz, Object p1, Object p2) throws Throwable {
        WebServiceProbe probe = PM33Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.exitGetPort(support, clazz, p1, (Class)p2);
        }
        catch (Throwable throwable) {
            PM33Callee.probe.handleThrowable(throwable);
        }
    }

    /**
     * Only clazz is passed when handle returns.
     */
    public static void __ejt_i_exit_handle(Class clazz) throws Throwable {
        WebServiceProbe probe = PM33Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.exitHandle(clazz);
        }
        catch (Throwable throwable) {
            PM33Callee.probe.handleThrowable(throwable);
        }
    }

    /**
     * p1 is forwarded uncast as Object.
     */
    public static void __ejt_i_enter_handle(Class clazz, Object support, Object p1) throws Throwable {
        WebServiceProbe probe = PM33Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.enterHandle(clazz, support, p1);
        }
        catch (Throwable throwable) {
            PM33Callee.probe.handleThrowable(throwable);
        }
    }

    /**
     * Exit only for createDispatch; support precedes clazz, and p1 is forwarded uncast.
     */
    public static void __ejt_i_exit_createDispatch(Object support, Class clazz, Object p1) throws Throwable {
        WebServiceProbe probe = PM33Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.exitCreateDispatch(support, clazz, p1);
        }
        catch (Throwable throwable) {
            PM33Callee.probe.handleThrowable(throwable);
        }
    }

    /**
     * The literal names the invocation style; the matching exit method passes the same string, so
     * both ends carry one label.
     */
    public static void __ejt_i_enter_invoke_invokeAsync(Class clazz, Object support) throws Throwable {
        WebServiceProbe probe = PM33Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.enterDispatchInvoke("invokeAsync", clazz, support);
        }
        catch (Throwable throwable) {
            PM33Callee.probe.handleThrowable(throwable);
        }
    }

    /**
     * Same literal as the entry method, with only clazz beside it.
     */
    public static void __ejt_i_exit_invoke_invokeAsync(Class clazz) throws Throwable {
        WebServiceProbe probe = PM33Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.exitDispatchInvoke("invokeAsync", clazz);
        }
        catch (Throwable throwable) {
            PM33Callee.probe.handleThrowable(throwable);
        }
    }

    /**
     * p1 is forwarded uncast to enterExecuteHttp.
     */
    public static void __ejt_i_enter_executeHttp(Class clazz, Object support, Object p1) throws Throwable {
        WebServiceProbe probe = PM33Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.enterExecuteHttp(clazz, support, p1);
        }
        catch (Throwable throwable) {
            PM33Callee.probe.handleThrowable(throwable);
        }
    }

    /**
     * Same pattern as invokeAsync, with the label invokeOneWay.
     */
    public static void __ejt_i_enter_invoke_invokeOneWay(Class clazz, Object support) throws Throwable {
        WebServiceProbe probe = PM33Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.enterDispatchInvoke("invokeOneWay", clazz, support);
        }
        catch (Throwable throwable) {
            PM33Callee.probe.handleThrowable(throwable);
        }
    }

    /**
     * The exit label matches the entry label invokeOneWay.
     */
    public static void __ejt_i_exit_invoke_invokeOneWay(Class clazz) throws Throwable {
        WebServiceProbe probe = PM33Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.exitDispatchInvoke("invokeOneWay", clazz);
        }
        catch (Throwable throwable) {
            PM33Callee.probe.handleThrowable(throwable);
        }
    }

    /**
     * Plain invoke uses the label invoke; changing any of these literals changes what the probe
     * receives for that style.
     */
    public static void __ejt_i_enter_invoke_invoke(Class clazz, Object support) throws Throwable {
        WebServiceProbe probe = PM33Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.enterDispatchInvoke("invoke", clazz, support);
        }
        catch (Throwable throwable) {
            PM33Callee.probe.handleThrowable(throwable);
        }
    }

    /**
     * Exit label invoke, matching the entry.
     */
    public static void __ejt_i_exit_invoke_invoke(Class clazz) throws Throwable {
        WebServiceProbe probe = PM33Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.exitDispatchInvoke("invoke", clazz);
        }
        catch (Throwable throwable) {
            PM33Callee.probe.handleThrowable(throwable);
        }
    }

    /**
     * Forwards only clazz and support.
     */
    public static void __ejt_i_enter_addHeader(Class clazz, Object support) throws Throwable {
        WebServiceProbe probe = PM33Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.enterAddHeader(clazz, support);
        }
        catch (Throwable throwable) {
            PM33Callee.probe.handleThrowable(throwable);
        }
    }

    /**
     * p2 is cast to java.lang.reflect.Method and proxy is forwarded uncast; a non-Method p2 fails
     * the cast, and the probe is skipped for that call.
     */
    public static void __ejt_i_enter_invocationHandler(Class clazz, Object support, Object proxy, Object p2) throws Throwable {
        WebServiceProbe probe = PM33Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.enterInvocationHandler(clazz, support, proxy, (Method)p2);
        }
        catch (Throwable throwable) {
            PM33Callee.probe.handleThrowable(throwable);
        }
    }

    /**
     * Only clazz is forwarded when the invocation handler returns.
     */
    public static void __ejt_i_exit_invocationHandler(Class clazz) throws Throwable {
        WebServiceProbe probe = PM33Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.exitInvocationHandler(clazz);
        }
        catch (Throwable throwable) {
            PM33Callee.probe.handleThrowable(throwable);
        }
    }
}
