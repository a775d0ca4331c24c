package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.ControllerImpl;

public class StopCallTracerAction extends TriggerAction {

    public void execute() {
        ControllerImpl.stopCallTracer();
    }

}
