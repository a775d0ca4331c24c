package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.ControllerImpl;

public class TriggerThreadDumpAction extends TriggerAction {

    public void execute() {
        ControllerImpl.triggerThreadDump();
    }

}
