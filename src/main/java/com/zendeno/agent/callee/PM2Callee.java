/*
 * Forwards message-listener and receive events to one shared JmsProbe kept in a static field,
 * using the same guard as the other callee classes: copy the field, return if null, call one probe
 * method, and hand any throwable from it to handleThrowable. onMessage and receive each have
 * enter, exit and exception methods.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.builtin.JmsProbe;

public class PM2Callee
{
    /**
     * Read on every call; while null, all six methods return without doing anything.
     */
    public static JmsProbe probe;


    /**
     * message is forwarded uncast, so any object or null reaches enterOnMessage.
     */
    public static void __ejt_i_enter_onMessage(Class clazz, Object support, Object message) throws Throwable {
        JmsProbe probe = PM2Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.enterOnMessage(clazz, support, message);
        }
        catch (Throwable throwable) {
            PM2Callee.probe.handleThrowable(throwable);
        }
    }

    /**
     * Only clazz is passed on a normal return from onMessage.
     */
    public static void __ejt_i_exit_onMessage(Class clazz) throws Throwable {
        JmsProbe probe = PM2Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.exitOnMessage(clazz);
        }
        catch (Throwable throwable) {
            PM2Callee.probe.handleThrowable(throwable);
        }
    }

    public static void __ejt_i_exception_onMessage(Throwable exception, Class clazz) throws Throwable {
        JmsProbe probe = PM2Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.exceptionOnMessage(exception, clazz);
        }
        catch (Throwable throwable) {
            PM2Callee.probe.handleThrowable(throwable);
        }
    }

    /**
     * Throwable first, clazz second, as in both exception methods here.
     */
    public static void __ejt_i_exception_receive(Throwable exception, Class clazz) throws Throwable {
        JmsProbe probe = PM2Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.exceptionReceive(exception, clazz);
        }
        catch (Throwable throwable) {
            PM2Callee.probe.handleThrowable(throwable);
        }
    }

    public static void __ejt_i_enter_receive(Class clazz, Object support) throws Throwable {
        JmsProbe probe = PM2Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.enterReceive(clazz, support);
        }
        catch (Throwable throwable) {
            PM2Callee.probe.handleThrowable(throwable);
        }
    }

    /**
     * exit_receive passes support before clazz, the reverse of enter_receive.
     */
    public static void __ejt_i_exit_receive(Object support, Class clazz) throws Throwable {
        JmsProbe probe = PM2Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.exitReceive(support, clazz);
        }
        catch (Throwable throwable) {
            PM2Callee.probe.handleThrowable(throwable);
        }
    }
}
