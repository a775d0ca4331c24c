/*
 * Forwards remote-call events over RMI transport types (remote call, connection, input and output
 * streams, dispatch and invoke) to one shared RmiProbe held in a static field. Each method copies
 * the field, returns when it is null, casts some Object arguments to the probe's parameter types,
 * calls one probe method, and sends any throwable from that call, cast failures included, to
 * handleThrowable. Only invoke and dispatch have exit methods here, and there are no exception
 * methods.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.builtin.RmiProbe;

import java.lang.reflect.Method;

import sun.rmi.transport.Connection;
import sun.rmi.transport.StreamRemoteCall;

public class PM32Callee
{
    /**
     * Read on every call; setting it to null makes every method return immediately.
     */
    public static RmiProbe probe;


    public static void __ejt_i_enter_releaseInputStream(Class clazz, Object support) throws Throwable {
        RmiProbe probe = PM32Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.enterReleaseInputStream(clazz, support);
        }
        catch (Throwable throwable) {
            PM32Callee.probe.handleThrowable(throwable);
        }
    }

    public static void __ejt_i_enter_getInputStream(Class clazz, Object support) throws Throwable {
        RmiProbe probe = PM32Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.enterGetInputStream(clazz, support);
        }
        catch (Throwable throwable) {
            PM32Callee.probe.handleThrowable(throwable);
        }
    }

    /**
     * ex is cast to Throwable inside the try, so a non-Throwable value ends in ClassCastException
     * routed to handleThrowable, and enterLogCallException is not called.
     */
    public static void __ejt_i_enter_logCallException(Class clazz, Object support, Object ex) throws Throwable {
        RmiProbe probe = PM32Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.enterLogCallException(clazz, support, (Throwable)ex);
        }
        catch (Throwable throwable) {
            PM32Callee.probe.handleThrowable(throwable);
        }
    }

    /**
     * support must be a StreamRemoteCall from the sun.rmi.transport package; any other type fails
     * the cast, and the probe is skipped for that call.
     */
    public static void __ejt_i_enter_executeCall(Class clazz, Object support) throws Throwable {
        RmiProbe probe = PM32Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.enterExecuteCall(clazz, (StreamRemoteCall)support);
        }
        catch (Throwable throwable) {
            PM32Callee.probe.handleThrowable(throwable);
        }
    }

    /**
     * m is cast to java.lang.reflect.Method, while obj is forwarded uncast.
     */
    public static void __ejt_i_enter_invoke(Class clazz, Object support, Object obj, Object m) throws Throwable {
        RmiProbe probe = PM32Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.enterInvoke(clazz, support, obj, (Method)m);
        }
        catch (Throwable throwable) {
            PM32Callee.probe.handleThrowable(throwable);
        }
    }

    /**
     * Only clazz is passed when invoke returns; obj and the Method from entry are not repeated.
     */
    public static void __ejt_i_exit_invoke(Class clazz) throws Throwable {
        RmiProbe probe = PM32Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.exitInvoke(clazz);
        }
        catch (Throwable throwable) {
            PM32Callee.probe.handleThrowable(throwable);
        }
    }

    public static void __ejt_i_enter_tcpGetInputStream(Class clazz, Object support) throws Throwable {
        RmiProbe probe = PM32Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.enterTcpGetInputStream(clazz, support);
        }
        catch (Throwable throwable) {
            PM32Callee.probe.handleThrowable(throwable);
        }
    }

    /**
     * The boolean request flag is forwarded unchanged alongside support.
     */
    public static void __ejt_i_enter_getOutputStream(Class clazz, Object support, boolean request) throws Throwable {
        RmiProbe probe = PM32Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.enterGetOutputStream(clazz, support, request);
        }
        catch (Throwable throwable) {
            PM32Callee.probe.handleThrowable(throwable);
        }
    }

    /**
     * c is cast to sun.rmi.transport.Connection and opnum is forwarded as an int; a non-Connection
     * c fails the cast, and enterInit is skipped.
     */
    public static void __ejt_i_enter_init(Class clazz, Object support, Object c, int opnum) throws Throwable {
        RmiProbe probe = PM32Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.enterInit(clazz, support, (Connection)c, opnum);
        }
        catch (Throwable throwable) {
            PM32Callee.probe.handleThrowable(throwable);
        }
    }

    /**
     * ref is forwarded uncast as Object.
     */
    public static void __ejt_i_enter_logCall(Class clazz, Object support, Object ref) throws Throwable {
        RmiProbe probe = PM32Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.enterLogCall(clazz, support, ref);
        }
        catch (Throwable throwable) {
            PM32Callee.probe.handleThrowable(throwable);
        }
    }

    /**
     * Unlike enterInit, both remote and c are passed uncast, so no cast can fail here.
     */
    public static void __ejt_i_enter_dispatch(Class clazz, Object support, Object remote, Object c) throws Throwable {
        RmiProbe probe = PM32Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.enterDispatch(clazz, support, remote, c);
        }
        catch (Throwable throwable) {
            PM32Callee.probe.handleThrowable(throwable);
        }
    }

    /**
     * Pairs with __ejt_i_enter_dispatch; only clazz is passed.
     */
    public static void __ejt_i_exit_dispatch(Class clazz) throws Throwable {
        RmiProbe probe = PM32Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.exitDispatch(clazz);
        }
        catch (Throwable throwable) {
            PM32Callee.probe.handleThrowable(throwable);
        }
    }
}
