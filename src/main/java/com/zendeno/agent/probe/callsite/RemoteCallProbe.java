/*
 * Carries a profiling call site across a remote invocation so that work on the receiving side is
 * attached to the caller. On the sending side, enterOutboundCall or injectContext records a call site
 * in per-thread state. injectAbbrev or injectContext then writes it as a string into an outgoing
 * abbreviation list or context map, and exitOutboundCall or exitContext clears it. On the receiving
 * side, enterRemoteMethod or enterFromContext parses that string back into a TimedCallSite and
 * opens an interception, whose handle is kept until exitRemoteMethod or exitInvocation closes it.
 * All of this lives in one RemoteCallState per thread, together with reflection lookups cached on
 * first use.
 */
package com.zendeno.agent.probe.callsite;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.structures.TimedCallSite;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.reflection.ReflectionUtil;
import com.zendeno.api.agent.probe.InterceptionMethod;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Map;

public class RemoteCallProbe extends RecordingProbe {
    /**
     * Used by the no-argument constructor; it serves both as the prefix on abbreviation strings
     * and as the key in context maps.
     */
    private static final String DEFAULT_CONTEXT_KEY = "__ejt.rcs";
    public static final String CONTEXT_KEY = "__ejt.pcs";

    /**
     * Hands each thread its own RemoteCallState, created on first get by RemoteCallStateLocal, so
     * enter and exit hooks must run on the same thread to see each other's values.
     */
    private ThreadLocal threadState;
    /**
     * The sending and receiving probes must use the same key: findAbbrevCallSite matches it as a
     * prefix and enterFromContext looks it up as a map key, so a mismatch finds nothing.
     */
    private final String contextKey;


    public RemoteCallProbe(String key) {
        this.threadState = new RemoteCallStateLocal(this);
        this.contextKey = key;
    }

    public RemoteCallProbe() {
        this.threadState = new RemoteCallStateLocal(this);
        this.contextKey = DEFAULT_CONTEXT_KEY;
    }

    /**
     * The cast holds because RemoteCallStateLocal.initialValue returns a RemoteCallState.
     */
    private RemoteCallState currentState() {
        return (RemoteCallState) this.threadState.get();
    }


    /**
     * While the flag is set, enterOutboundCall records nothing, so injectAbbrev finds no call site
     * for this thread; the flag is a plain boolean, not a counter, so the first endSuppression
     * clears it even inside nested pairs.
     */
    public void beginSuppression(Class<?> currentClass, Object thiz) {
        this.currentState().suppressed = true;
    }

    public void endSuppression(Class<?> currentClass) {
        this.currentState().suppressed = false;
    }

    /**
     * Appends the call site recorded by enterOutboundCall to the outgoing abbreviations by
     * reflection: it calls abbrevs.getAbbrevs() and then addAbbrev(Object) on the result.
     */
    public void injectAbbrev(Class<?> currentClass, Object thiz, Object abbrevs) throws InvocationTargetException, IllegalAccessException {
        if (!this.isTracking()) {
            return;
        }

        RemoteCallState state = this.currentState();
        ProbeHandler.CallSite cs = state.callSite;
        if (cs == null || abbrevs == null) {
            return;
        }

        // The lookup is done once per thread against the class of the first argument seen, and the
        // holder is then reused for later calls.
        if (state.getAbbrevsGetter == null) {
            state.getAbbrevsGetter = ReflectionUtil.findMethod(abbrevs.getClass(), "getAbbrevs", new Class[0]);
        }
        // A holder whose method is null records a failed lookup; because it is cached, later calls
        // return here without searching again.
        if (state.getAbbrevsGetter.method == null) {
            return;
        }

        Object abbrevsEnumerator = state.getAbbrevsGetter.method.invoke(abbrevs, new Object[0]);
        if (abbrevsEnumerator == null) {
            return;
        }

        if (state.addAbbrevSetter == null) {
            state.addAbbrevSetter = ReflectionUtil.findMethod(abbrevsEnumerator.getClass(), "addAbbrev", Object.class);
        }
        if (state.addAbbrevSetter.method == null) {
            return;
        }

        // With the default key the entry reads "__ejt.rcs" followed by cs.toRemoteString();
        // findAbbrevCallSite strips exactly contextKey.length() characters to recover the remote
        // string.
        state.addAbbrevSetter.method.invoke(abbrevsEnumerator, new Object[]{ this.contextKey + cs.toRemoteString() });
    }

    /**
     * Receiving-side reader: calls getAbbrevs() on the given object, reads its "abbrevs" field,
     * and parses the first String element that starts with contextKey.
     */
    private TimedCallSite findAbbrevCallSite(RemoteCallState state, Object thiz) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, NoSuchFieldException {
        if (thiz == null) {
            return null;
        }

        if (state.abbrevsOwnerGetter == null) {
            state.abbrevsOwnerGetter = ReflectionUtil.findMethod(thiz.getClass(), "getAbbrevs", new Class[0]);
        }
        if (state.abbrevsOwnerGetter.method == null) {
            return null;
        }

        Object abbrevsOwner = state.abbrevsOwnerGetter.method.invoke(thiz, new Object[0]);
        if (abbrevsOwner == null) {
            return null;
        }
        if (state.abbrevsField == null) {
            state.abbrevsField = ReflectionUtil.findField(abbrevsOwner.getClass(), "abbrevs");
        }
        if (state.abbrevsField.field == null) {
            return null;
        }

        Object abbrevs = state.abbrevsField.field.get(abbrevsOwner);
        // A null field value also fails instanceof, so a missing collection yields null.
        if (!(abbrevs instanceof Collection)) {
            return null;
        }

        // Non-String elements are skipped, and only the first matching entry counts; any later
        // prefixed entries are ignored.
        for (Object oAbbrev : (Collection<?>) abbrevs) {
            if (!(oAbbrev instanceof String)) {
                continue;
            }

            String abbrev = (String)oAbbrev;
            if (abbrev.startsWith(this.contextKey)) {
                String timedCs = abbrev.substring(this.contextKey.length());
                // Whatever parse returns is passed back unchanged, and enterRemoteMethod checks it
                // for null.
                return TimedCallSite.parse(timedCs);
            }
        }

        return null;
    }

    /**
     * The abbrevs argument is the object whose getAbbrevs() is called; the interception is opened
     * only when a prefixed entry parses to a call site, and its handle waits in state for
     * exitRemoteMethod.
     */
    public void enterRemoteMethod(Class<?> currentClass, Object thiz, Object abbrevs) throws InvocationTargetException, IllegalAccessException, NoSuchMethodException, NoSuchFieldException {
        if (!this.isTracking()) {
            return;
        }

        RemoteCallState state = this.currentState();
        TimedCallSite cs = this.findAbbrevCallSite(state, abbrevs);
        if (cs != null) {
            state.interceptionHandle = this.getInterceptorRecorder().getThreadManager().enterInterceptionMethod(cs);
        }
    }

    /**
     * When nothing was opened the stored handle is 0, so exitInterception closes nothing.
     */
    public void exitRemoteMethod(Class<?> currentClass) {
        this.exitInterception();
    }


    /**
     * Context path: the last element of contextData must be a Map holding a String under
     * contextKey. For contextData {a, b, props}, only props is examined.
     */
    public void enterFromContext(Class<?> currentClass, Object thizOut, Object[] contextData) throws InvocationTargetException, IllegalAccessException {
        if (!this.isTracking()) {
            return;
        }

        if (contextData == null || contextData.length <= 0) {
            return;
        }

        Object oProps = contextData[contextData.length - 1];
        if (!(oProps instanceof Map)) {
            return;
        }

        Map props = (Map)oProps;
        Object oCs = props.get(this.contextKey);
        if (!(oCs instanceof String)) {
            return;
        }

        String rcs = (String)oCs;
        TimedCallSite cs = TimedCallSite.parse(rcs);
        RemoteCallState state = this.currentState();

        // No interception is opened while this thread has its own call site recorded by
        // enterOutboundCall or injectContext.
        if (cs == null || state.callSite != null) {
            return;
        }

        state.interceptionHandle = this.getInterceptorRecorder().getThreadManager().enterInterceptionMethod(cs);
    }

    public void exitInvocation(Class<?> currentClass) {
        this.exitInterception();
    }

    /**
     * takeInterceptionHandle resets the field to 0, so a second exit on the same thread does not
     * close the same interception twice.
     */
    private void exitInterception() {
        RemoteCallState state = this.currentState();
        long interceptionHandle = state.takeInterceptionHandle();
        if (interceptionHandle != 0L) {
            this.getInterceptorRecorder().getThreadManager().exitInterceptionMethod(interceptionHandle, null);
        }
    }


    /**
     * Sending side: opens a call site named after the intercepted class and the given name. A
     * nested entry on the same thread overwrites the stored one, and the first exit clears it.
     */
    public void enterOutboundCall(String name, Class<?> currentClass, Object thiz) {
        if (!this.isTracking()) {
            return;
        }

        RemoteCallState state = this.currentState();
        if (state.suppressed) {
            return;
        }

        state.callSite = this.getInterceptorRecorder().getThreadManager().enterCallSite(currentClass.getName(), name);
    }

    /**
     * exitCallSite runs only when a call site was recorded, which keeps it balanced with
     * enterOutboundCall even when tracking or suppression skipped the enter.
     */
    public void exitOutboundCall(String name, Class<?> currentClass) {
        RemoteCallState state = this.currentState();
        ProbeHandler.CallSite cs = state.takeCallSite();
        if (cs != null) {
            this.getInterceptorRecorder().getThreadManager().exitCallSite();
        }
    }

    /**
     * Runs with the hooked method's return value: it reads its getContextData() map, opens a call
     * site named "processInvocation", and stores its remote string under contextKey.
     */
    public void injectContext(Class<?> currentClass, Object thiz, Object returnValue) throws InvocationTargetException, IllegalAccessException {
        if (!this.isTracking()) {
            return;
        }

        RemoteCallState state = this.currentState();

        // The method is looked up only once a non-null return value appears, and that value's
        // class fixes the cached holder for this thread.
        if (state.contextDataGetter == null && returnValue != null) {
            state.contextDataGetter = ReflectionUtil.findPublicMethod(returnValue.getClass(), "getContextData", new Class[0]);
        }

        if (returnValue != null && state.contextDataGetter != null && state.contextDataGetter.method != null) {
            Map ctx = (Map)state.contextDataGetter.method.invoke(returnValue, new Object[0]);
            if (ctx != null) {
                ProbeHandler.CallSite cs = this.getInterceptorRecorder().getThreadManager()
                        .enterCallSite(currentClass.getName(), "processInvocation");
                state.callSite = cs;
                // Unlike the abbreviation path, no prefix is added here, because the map key
                // itself marks the entry for enterFromContext.
                ctx.put(this.contextKey, cs.toRemoteString());
            }
        }
    }

    /**
     * Closes the call site opened by injectContext in the same take-and-check way as
     * exitOutboundCall.
     */
    public void exitContext(Class<?> currentClass) {
        RemoteCallState state = this.currentState();

        ProbeHandler.CallSite cs = state.takeCallSite();
        if (cs != null) {
            this.getInterceptorRecorder().getThreadManager().exitCallSite();
        }
    }

    /**
     * Lists the hooked methods: an abbreviation writer, outbound request sends, server-side invoke
     * methods, a naming lookup, a client invocation receiver and a server message handler.
     * setEnterParameterIndices chooses which argument reaches the enter handler; for example, {1}
     * on invoke passes the inbound request.
     */
    public InterceptionMethod[] getInterceptionMethods() {
        return new InterceptionMethod[]{
                new InterceptionDefinition("weblogic/rjvm/MsgAbbrevJVMConnection", "writeMsgAbbrevs", "(Lweblogic/rjvm/MsgAbbrevOutputStream;)V", 6144)
                        .setLabel("wlWriteMsgAbbrevs").setEnterParameterIndices(new int[]{0}),

                new InterceptionDefinition("weblogic/rjvm/BasicOutboundRequest", "sendOneWay", "()V", 16640)
                        .setLabel("client_sendOneWay"),
                new InterceptionDefinition("weblogic/rjvm/BasicOutboundRequest", "sendReceive", null, 16640)
                        .setLabel("client_sendReceive"),
                new InterceptionDefinition("weblogic/rjvm/BasicOutboundRequest", "sendAsync", null, 16640)
                        .setLabel("client_sendAsync"),

                new InterceptionDefinition("weblogic/rmi/internal/BasicServerRef", "invoke", "(Lweblogic/rmi/extensions/server/RuntimeMethodDescriptor;Lweblogic/rmi/spi/InboundRequest;Lweblogic/rmi/spi/OutboundResponse;)V", 16640)
                        .setLabel("wlServer").setEnterParameterIndices(new int[]{1}),
                new InterceptionDefinition("weblogic/rmi/internal/ActivatableServerRef", "invoke", "(Lweblogic/rmi/extensions/server/RuntimeMethodDescriptor;Lweblogic/rmi/spi/InboundRequest;Lweblogic/rmi/spi/OutboundResponse;)V", 16640)
                        .setLabel("wlServer").setEnterParameterIndices(new int[]{1}),
                new InterceptionDefinition("weblogic/rmi/internal/activation/ActivatableServerRef", "invoke", "(Lweblogic/rmi/extensions/server/RuntimeMethodDescriptor;Lweblogic/rmi/spi/InboundRequest;Lweblogic/rmi/spi/OutboundResponse;)V", 16640)
                        .setLabel("wlServer").setEnterParameterIndices(new int[]{1}),

                new InterceptionDefinition("weblogic/jndi/internal/WLContextImpl", "lookup", "(Ljavax/naming/Name;Ljava/lang/String;)Ljava/lang/Object;", 16640)
                        .setLabel("wlLookup"),

                new InterceptionDefinition("org/jboss/ejb/client/remoting/RemotingConnectionEJBReceiver", "processInvocation", "(Lorg/jboss/ejb/client/EJBClientInvocationContext;Lorg/jboss/ejb/client/EJBReceiverInvocationContext;)V", 16640)
                        .setLabel("jbClient").setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition("org/jboss/as/ejb3/remote/protocol/versionone/MethodInvocationMessageHandler", "invokeMethod", null, 16640)
                        .setLabel("jbServer").withParameterArray()
        };
    }
}
