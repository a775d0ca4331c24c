/*
 * Hook probe named exceptional, priority 6144, that declares no interception methods and on each
 * entry only notifies the Agent that an exceptional method was entered.
 */
package com.zendeno.agent.probe.callsite;

import com.zendeno.agent.Agent;
import com.zendeno.agent.probe.support.Hook;
import com.zendeno.agent.probe.support.Hooks;
import com.zendeno.api.agent.probe.InterceptionMethod;

@Hooks(@Hook(name = "exceptional", priority = 6144))
public class ExceptionalProbe extends RecordingProbe {
    public InterceptionMethod[] getInterceptionMethods() {
        return null;
    }

    public void onEnter(Class callingClass, Object caller) {
        Agent.enterExceptionalMethod();
    }
}
