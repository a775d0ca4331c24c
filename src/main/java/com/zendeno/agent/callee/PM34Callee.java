/*
 * Forwards enter and exit notifications for remote calls to one shared RemoteCallProbe held in a
 * static field. Each hook copies that field to a local and returns at once while it is null.
 * Otherwise it calls a single probe method and hands any Throwable from that method to the probe's
 * handleThrowable. Every hook except wlWriteMsgAbbrevs has an exit partner that calls the matching
 * probe method, such as enterRemoteMethod with exitRemoteMethod. Nothing here checks that entries
 * and exits arrive in pairs.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.callsite.RemoteCallProbe;

public class PM34Callee {

    /**
     * Nothing in this class assigns this field, so it stays null, and every hook does nothing,
     * until other code sets it.
     */
    public static RemoteCallProbe probe;

    /**
     * Passes the class, the invocation and cSite unchanged to enterRemoteMethod; the next hook
     * closes the call through exitRemoteMethod.
     */
    public static void __ejt_i_enter_wlServer(Class baseClass, Object invocation, Object cSite) throws Throwable {
        // Reading the field once keeps the null check and the call on the same reference, even if
        // another thread changes the field in between.
        RemoteCallProbe localprobe = probe;
        // With no probe, the hook returns before the try, so nothing is forwarded and nothing is
        // thrown.
        if (localprobe == null) {
            return;
        }
        try {
            localprobe.enterRemoteMethod(baseClass, invocation, cSite);
        } catch (Throwable t) {
            // The hook declares Throwable, so whether the caller sees an exception depends on what
            // handleThrowable does with it.
            probe.handleThrowable(t);
        }
    }

    /**
     * Only the class reaches the probe here; none of the invocation data given on entry is passed
     * again.
     */
    public static void __ejt_i_exit_wlServer(Class baseClass) throws Throwable {
        RemoteCallProbe localprobe = probe;
        if (localprobe == null) {
            return;
        }
        try {
            localprobe.exitRemoteMethod(baseClass);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * The three client send hook pairs differ only in the literal operation name given to the
     * probe: "sendReceive" here, "sendAsync" and "sendOneWay" below.
     */
    public static void __ejt_i_enter_client_sendReceive(Class baseClass, Object invocation) throws Throwable {
        RemoteCallProbe localprobe = probe;
        if (localprobe == null) {
            return;
        }
        try {
            localprobe.enterOutboundCall("sendReceive", baseClass, invocation);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Uses the same "sendReceive" literal as its enter hook, so entry and exit carry one operation
     * name.
     */
    public static void __ejt_i_exit_client_sendReceive(Class baseClass) throws Throwable {
        RemoteCallProbe localprobe = probe;
        if (localprobe == null) {
            return;
        }
        try {
            localprobe.exitOutboundCall("sendReceive", baseClass);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_jbServer(Class baseClass, Object invocation, Object cSite) throws Throwable {
        RemoteCallProbe localprobe = probe;
        if (localprobe == null) {
            return;
        }
        try {
            // Unlike the wlServer hook, cSite is cast to Object[] here; a non-array value throws
            // ClassCastException inside the try, and enterFromContext is then not called.
            localprobe.enterFromContext(baseClass, invocation, (Object[]) cSite);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_jbServer(Class baseClass) throws Throwable {
        RemoteCallProbe localprobe = probe;
        if (localprobe == null) {
            return;
        }
        try {
            localprobe.exitInvocation(baseClass);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * This hook has no exit partner: injectAbbrev runs once per call, with the message buffer and
     * message object passed through unchanged.
     */
    public static void __ejt_i_enter_wlWriteMsgAbbrevs(Class baseClass, Object msgBuffer, Object wlMsg) throws Throwable {
        RemoteCallProbe localprobe = probe;
        if (localprobe == null) {
            return;
        }
        try {
            localprobe.injectAbbrev(baseClass, msgBuffer, wlMsg);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Hands the invocation and cSite to injectContext uncast; exitContext in the next hook ends
     * it.
     */
    public static void __ejt_i_enter_jbClient(Class baseClass, Object invocation, Object cSite) throws Throwable {
        RemoteCallProbe localprobe = probe;
        if (localprobe == null) {
            return;
        }
        try {
            localprobe.injectContext(baseClass, invocation, cSite);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_jbClient(Class baseClass) throws Throwable {
        RemoteCallProbe localprobe = probe;
        if (localprobe == null) {
            return;
        }
        try {
            localprobe.exitContext(baseClass);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_client_sendAsync(Class baseClass, Object invocation) throws Throwable {
        RemoteCallProbe localprobe = probe;
        if (localprobe == null) {
            return;
        }
        try {
            localprobe.enterOutboundCall("sendAsync", baseClass, invocation);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_client_sendAsync(Class baseClass) throws Throwable {
        RemoteCallProbe localprobe = probe;
        if (localprobe == null) {
            return;
        }
        try {
            localprobe.exitOutboundCall("sendAsync", baseClass);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    /**
     * Passes the jndiName object unchanged to beginSuppression; endSuppression in the following
     * hook is its only counterpart.
     */
    public static void __ejt_i_enter_wlLookup(Class baseClass, Object jndiName) throws Throwable {
        RemoteCallProbe localprobe = probe;
        if (localprobe == null) {
            return;
        }
        try {
            localprobe.beginSuppression(baseClass, jndiName);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_wlLookup(Class baseClass) throws Throwable {
        RemoteCallProbe localprobe = probe;
        if (localprobe == null) {
            return;
        }
        try {
            localprobe.endSuppression(baseClass);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_enter_client_sendOneWay(Class baseClass, Object invocation) throws Throwable {
        RemoteCallProbe localprobe = probe;
        if (localprobe == null) {
            return;
        }
        try {
            localprobe.enterOutboundCall("sendOneWay", baseClass, invocation);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }

    public static void __ejt_i_exit_client_sendOneWay(Class baseClass) throws Throwable {
        RemoteCallProbe localprobe = probe;
        if (localprobe == null) {
            return;
        }
        try {
            localprobe.exitOutboundCall("sendOneWay", baseClass);
        } catch (Throwable t) {
            probe.handleThrowable(t);
        }
    }
}
