package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.ControllerImpl;

public class StopMonitorRecordingAction extends TriggerAction {

    public void execute() {
        ControllerImpl.stopMonitorRecording();
    }

}
