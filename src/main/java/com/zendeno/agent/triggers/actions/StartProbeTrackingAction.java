package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.ControllerImpl;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

public class StartProbeTrackingAction extends ProbeTrackingAction {

    public StartProbeTrackingAction(XMLElement xmlElement) {
        super(xmlElement);
    }

    public void execute() {
        ControllerImpl.startProbeTracking(name, descriptions, objectType, valueType);
    }

}
