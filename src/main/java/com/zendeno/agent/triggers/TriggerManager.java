package com.zendeno.agent.triggers;

import com.zendeno.agent.Agent;
import com.zendeno.agent.InterceptionCallee;
import com.zendeno.agent.probe.collect.ContextualInterceptor;
import com.zendeno.agent.triggers.actions.TriggerAction;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.ConfigUtil;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.Script;
import com.zendeno.agent.util.ScriptClassLoaders;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Reads the triggers of the session from the agent's config, builds them and runs their actions.
 */
public class TriggerManager {

    public static boolean globalEnabled = true;

    private static List triggers = new ArrayList();
    private static ScriptClassLoaders scriptClassLoaders = new ScriptClassLoaders();
    private static Timer timer;

    /**
     * Reads the config at startup and runs the jvmStart triggers.
     * @return the session element of the config, null if it could not be read
     */
    public static XMLElement initialize() {
        XMLElement session = updateConfig();
        List startTriggers;
        synchronized (TriggerManager.class) {
            startTriggers = new ArrayList(triggers);
        }
        for (Iterator it = startTriggers.iterator(); it.hasNext();) {
            RuntimeTrigger trigger = (RuntimeTrigger)it.next();
            if (trigger instanceof StartTrigger && trigger.isEnabled())
                executeActions(trigger.getActions(), true);
        }
        return session;
    }

    /**
     * Reads the config and replaces the triggers with those it names.
     * @return the session element of the config, null if it could not be read
     */
    public static synchronized XMLElement updateConfig() {
        try {
            Object[] result = new Object[1];
            int sessionId = Agent.getConfig(result);
            XMLElement root = new XMLElement();
            Reader reader = new FileReader((String)result[0]);
            try {
                root.parseFromReader(reader);
            } finally {
                reader.close();
            }
            XMLElement session = findSession(root, sessionId);
            XMLElement triggersElement = ConfigUtil.findChildElement(session, ConfigUtil.triggersKey);
            TriggerLog.init(triggersElement);
            removeTriggers();
            buildTriggers(triggersElement.getChildren());
            return session;
        } catch (Throwable t) {
            System.err.println("ZendeNo> Could not read the trigger configuration");
            t.printStackTrace();
            return null;
        }
    }

    private static XMLElement findSession(XMLElement root, int sessionId) throws IOException {
        Vector sessions = ConfigUtil.findChildElement(root, ConfigUtil.sessionsKey).getChildren();
        for (int i = 0; i < sessions.size(); i++) {
            XMLElement session = (XMLElement)sessions.get(i);
            if (session.getName().equals(ConfigUtil.sessionKey) && session.getIntAttribute("id", 0) == sessionId)
                return session;
        }
        throw new IOException("Could not find session " + sessionId + " in the config");
    }

    private static void removeTriggers() {
        for (Iterator it = triggers.iterator(); it.hasNext();) {
            RuntimeTrigger trigger = (RuntimeTrigger)it.next();
            trigger.setEnabled(false);
            if (trigger instanceof TimerTrigger)
                ((TimerTrigger)trigger).task.cancel();
        }
        triggers = new ArrayList();
    }

    private static void buildTriggers(Vector triggerElements) throws IOException {
        List cpuTriggers = new ArrayList();
        List heapTriggers = new ArrayList();
        Map methodChains = new HashMap();
        Set interceptions = new HashSet();
        ContextualInterceptor interceptor = new ContextualInterceptor(TriggerInterceptor.getInstance(), -7);

        for (int i = 0; i < triggerElements.size(); i++) {
            XMLElement element = (XMLElement)triggerElements.get(i);
            String kind = element.getName();
            RuntimeTrigger trigger;
            if (kind.equals(ConfigUtil.cpuThresholdKey)) {
                trigger = new ThresholdManager.ThresholdTrigger(element);
                cpuTriggers.add(trigger);
            } else if (kind.equals(ConfigUtil.heapThresholdKey)) {
                trigger = new ThresholdManager.ThresholdTrigger(element);
                heapTriggers.add(trigger);
            } else if (kind.equals(ConfigUtil.methodInvocationKey)) {
                MethodTrigger methodTrigger = new MethodTrigger(element);
                Vector methods = ConfigUtil.findChildElement(element, ConfigUtil.methodsKey).getChildren();
                for (int j = 0; j < methods.size(); j++) {
                    MethodIdentifier methodIdentifier = new MethodIdentifier((XMLElement)methods.get(j));
                    InterceptionActionChain[] chains = (InterceptionActionChain[])methodChains.get(methodIdentifier);
                    InterceptionActionChain[] newChains = new InterceptionActionChain[chains == null ? 1 : chains.length + 1];
                    if (chains != null)
                        System.arraycopy(chains, 0, newChains, 0, chains.length);
                    newChains[newChains.length - 1] = methodTrigger.chain;
                    methodChains.put(methodIdentifier, newChains);

                    InterceptionDefinition definition = new InterceptionDefinition(methodIdentifier.getClassName(),
                            methodIdentifier.getMethodName(), methodIdentifier.getSignature(), 0).withoutEnterParameters();
                    definition.setInstrumentationTarget(interceptor);
                    interceptions.add(definition);
                }
                trigger = methodTrigger;
            } else if (kind.equals(ConfigUtil.timerKey)) {
                trigger = new TimerTrigger(element);
            } else if (kind.equals(ConfigUtil.jvmStartKey)) {
                trigger = new StartTrigger(element);
            } else if (kind.equals(ConfigUtil.jvmStopKey)) {
                trigger = new JvmStopTrigger(element);
            } else if (kind.equals(ConfigUtil.oomKey)) {
                trigger = new OOMTrigger(element);
            } else {
                continue;
            }
            trigger.changeEnabled(trigger.isEnabled());
            triggers.add(trigger);
        }

        ThresholdManager.setTriggers(cpuTriggers, heapTriggers);
        TriggerInterceptor.getInstance().setMethodChains(methodChains);
        if (!interceptions.isEmpty())
            InterceptionCallee.registerInterceptions(interceptions);
    }

    /**
     * Runs the actions in the calling thread if <code>wait</code> is set, else in a new thread.
     */
    public static void executeActions(final List actions, boolean wait) {
        if (wait) {
            for (Iterator it = actions.iterator(); it.hasNext();) {
                TriggerAction action = (TriggerAction)it.next();
                try {
                    action.execute();
                } catch (Throwable t) {
                    t.printStackTrace(TriggerLog.out);
                }
            }
        } else {
            Thread thread = new Thread("_zendeno_trigger_actions") {
                public void run() {
                    executeActions(actions, true);
                }
            };
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * @param unit h, m or s; any other unit counts as milliseconds
     */
    public static long getTimeMillis(int time, String unit) {
        if (ConfigUtil.hourKey.equals(unit))
            return time * 3600000L;
        if (ConfigUtil.minuteKey.equals(unit))
            return time * 60000L;
        if (ConfigUtil.secondKey.equals(unit))
            return time * 1000L;
        return time;
    }

    public static Script getAgentScript(String className, ClassLoader classLoader) throws Exception {
        return (Script)scriptClassLoaders.loadClass(className, classLoader).newInstance();
    }

    public static synchronized void enableTriggers(boolean enabled) {
        globalEnabled = enabled;
        for (Iterator it = triggers.iterator(); it.hasNext();) {
            RuntimeTrigger trigger = (RuntimeTrigger)it.next();
            trigger.changeEnabled(trigger.isEnabled());
        }
    }

    public static synchronized void enableTriggerGroup(boolean enabled, String groupId) throws IllegalArgumentException {
        boolean found = false;
        for (Iterator it = triggers.iterator(); it.hasNext();) {
            RuntimeTrigger trigger = (RuntimeTrigger)it.next();
            if (groupId.equals(trigger.getGroupId())) {
                trigger.setEnabled(enabled);
                found = true;
            }
        }
        if (!found)
            throw new IllegalArgumentException("No trigger has the group ID " + groupId);
    }

    private static class MethodTrigger extends RuntimeTrigger {
        private InterceptionActionChain chain;

        MethodTrigger(XMLElement xmlElement) throws IOException {
            super(xmlElement);
            chain = new InterceptionActionChain(getActions(), xmlElement.getBooleanAttribute(ConfigUtil.ignoreRecursiveCallsKey, false));
        }

        protected void changeEnabled(boolean enabled) {
            chain.setEnabled(enabled);
        }
    }

    private static class StartTrigger extends RuntimeTrigger {
        StartTrigger(XMLElement xmlElement) throws IOException {
            super(xmlElement);
        }

        protected void changeEnabled(boolean enabled) {
        }
    }

    private static class TimerTrigger extends RuntimeTrigger {
        private TimerTask task;

        TimerTrigger(XMLElement xmlElement) throws IOException {
            super(xmlElement);
            long offset = getTimeMillis(xmlElement.getIntAttribute(ConfigUtil.offsetTimeKey, 0), xmlElement.getStringAttribute(ConfigUtil.offsetTimeUnitKey));
            long interval = getTimeMillis(xmlElement.getIntAttribute(ConfigUtil.intervalTimeKey, 0), xmlElement.getStringAttribute(ConfigUtil.intervalTimeUnitKey));
            final int count = ConfigUtil.limitedKey.equals(xmlElement.getStringAttribute(ConfigUtil.typeKey))
                    ? xmlElement.getIntAttribute(ConfigUtil.countKey, 1) : -1;
            task = new TimerTask() {
                private int executions;

                public void run() {
                    if (isEnabled()) {
                        executeActions(getActions(), true);
                        if (++executions == count)
                            cancel();
                    }
                }
            };
            if (timer == null)
                timer = new Timer("_zendeno_trigger_timer", true);
            if (interval > 0)
                timer.schedule(task, offset, interval);
            else
                timer.schedule(task, offset);
        }

        protected void changeEnabled(boolean enabled) {
        }
    }
}
