package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.Agent;

public class ResetThreadStatusAction extends TriggerAction {

    public void execute() {
        Agent.resetOverrideThreadStatus();
    }

}
