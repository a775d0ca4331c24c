package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.ControllerImpl;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

public class StopProbeRecordingAction extends ProbeRecordingAction {

    public StopProbeRecordingAction(XMLElement xmlElement) {
        super(xmlElement);
    }

    public void execute() {
        ControllerImpl.stopProbeRecording(name);
    }

}
