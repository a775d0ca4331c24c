package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.ControllerImpl;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

public class StopProbeTrackingAction extends ProbeTrackingAction {

    public StopProbeTrackingAction(XMLElement xmlElement) {
        super(xmlElement);
    }

    public void execute() {
        ControllerImpl.stopProbeTracking(name, descriptions, objectType, valueType);
    }

}
