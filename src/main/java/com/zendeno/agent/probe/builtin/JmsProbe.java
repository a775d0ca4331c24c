/*
 * Records JMS message handling as payloads and events. Listener onMessage calls are described from
 * the message on entry, while consumer receive calls get their description on exit from the
 * returned message. Each enter pushes a level onto a per-thread call stack whether or not it is
 * tracked, so exits and exceptions pop symmetrically. A payload is stored only on tracked levels.
 * Configuration can turn either direction off and supply a script that names messages.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.support.CallStack;
import com.zendeno.agent.probe.support.CallStackLocal;
import com.zendeno.agent.probe.support.ToggleState;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.Script;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.security.AccessController;

// probe for the JMS API
public class JmsProbe extends AbstractInterceptorProbe {

    private static final String LISTENER_CLASS = "javax.jms.MessageListener";
    private static final String CONSUMER_CLASS = "javax.jms.MessageConsumer";
    public static final int RECEIVE = 0;
    public static final int LISTENER = 1;
    /**
     * Optional script set from JmsProbeConfig. When null, messages are described by their
     * destination.
     */
    private Script messageScript;

    //whether we track message consumers
    private boolean trackConsumers = true;

    //whether we track message listeners
    private boolean trackListeners = true;

    /**
     * Per-thread stack of entered JMS calls and their pending payloads.
     */
    private CallStackLocal pendingContext = new CallStackLocal();

    public InterceptionMethod[] getInterceptionMethods() {
        return new InterceptionMethod[]{
                new InterceptionDefinition(LISTENER_CLASS, "onMessage", "(Ljavax/jms/Message;)V", 8224).setLabel("onMessage").setEnterParameterIndices(new int[]{0}),
                new InterceptionDefinition(CONSUMER_CLASS, "receive", "()Ljavax/jms/Message;", 8224).setLabel("receive"),
                new InterceptionDefinition(CONSUMER_CLASS, "receive", "(J)Ljavax/jms/Message;", 8224).setLabel("receive"),
                new InterceptionDefinition(CONSUMER_CLASS, "receiveNoWait", "()Ljavax/jms/Message;", 8224).setLabel("receive"),
        };
    }

    public void enterOnMessage(Class caller, Object receiver, Object message) {
        if (trackListeners && contextImpl.isRecording() && message != null && contextImpl.implementsInterface(caller, LISTENER_CLASS)) {
            beginMessage(describeMessage(message));
        } else {
            ((CallStack) pendingContext.get()).enter();
        }
    }

    public void exitOnMessage(Class caller) {
        // Passes a null description so the one set on entry is kept.
        finishMessage(null, LISTENER);
    }

    public void exceptionOnMessage(Throwable t, Class caller) {
        // clear payload context
        pendingContext.popPayload();
    }

    public void enterReceive(Class caller, Object receiver) {
        if (trackConsumers && contextImpl.isRecording() && contextImpl.implementsInterface(caller, CONSUMER_CLASS)) {
            // The description is not known yet because the message is the method's result.
            beginMessage(null);
        } else {
            ((CallStack) pendingContext.get()).enter();
        }
    }

    public void exitReceive(Object message, Class caller) {
        finishMessage(describeMessage(message), RECEIVE);
    }

    public void exceptionReceive(Throwable t, Class caller) {
        // clear payload context
        pendingContext.popPayload();
    }

    @Override
    public ProbeMetaData getMetaData() {
        MetaDataImpl metaData = (MetaDataImpl) ProbeMetaData.create("JMS").payload(true).events(true).telemetry(true);
        metaData.addCountTelemetry("Messages", new int[]{RECEIVE, LISTENER}, "ms", true);
        metaData.customTypeNames(new String[]{"Synchronous message", "Asynchronous message"});
        return metaData;
    }

    private void beginMessage(String message) {
        CallStack callStack = (CallStack) pendingContext.get();
        // A payload is created and attached only when enter() returns true.
        if (callStack.enter()) {
            JmsMessageInfo messageInfo = new JmsMessageInfo(contextImpl, message);
            ProbeHandler.fillTimingAndId(contextImpl, messageInfo);
            callStack.setPayload(messageInfo);
        }
    }

    private void finishMessage(String message, int eventCategory) {
        // A null result means the level was untracked, so nothing is recorded.
        BasePayloadInfo payloadInfo = pendingContext.popPayload();
        if (payloadInfo != null) {
            if (message != null) {
                payloadInfo.setDescription(contextImpl, message);
            }
            payloadInfo.calculateTime(contextImpl);
            contextImpl.addPayloadInfo(payloadInfo);
            // The category is RECEIVE or LISTENER, the two values counted by the "Messages"
            // telemetry.
            contextImpl.addEvent(contextImpl.createCustomEvent(payloadInfo, eventCategory, null));
        }
    }

    private String describeMessage(Object message) {
        StringBuilder buffer = new StringBuilder();
        if (message == null) {
            buffer.append("null message");
        } else {
            try {
                String messageName = null;
                if (messageScript != null) {
                    try {
                        // The message is the script's only argument. Failures or a non-string
                        // result fall back to the destination.
                        messageName = (String) messageScript.evaluate(new Object[]{message});
                    } catch (Throwable t) {
                        // ignore
                    }
                }
                if (messageName != null) {
                    buffer.append(messageName);
                } else {
                    try {
                        Object destination = AccessController.doPrivileged(new DestinationLookup(this, message));
                        buffer.append("Destination: ");
                        buffer.append(destination);
                    } catch (Throwable t) {
                        buffer.append("");
                    }
                }
            } catch (Exception e) {
                buffer.append("invalid message");
            }
        }
        return buffer.toString();
    }

    @Override
    public void setConfiguration(ProbeConfiguration config, ToggleState state, boolean reconfigure) {
        super.setConfiguration(config, state, reconfigure);
        // Other configuration types leave the script and the tracking flags as they were.
        if (config instanceof JmsProbeConfig) {
            JmsProbeConfig jmsConfig = (JmsProbeConfig) config;
            messageScript = jmsConfig.getResolverScript();
            trackConsumers = jmsConfig.getRecordSynchronous();
            trackListeners = jmsConfig.getRecordAsynchronous();
        }
    }

}
