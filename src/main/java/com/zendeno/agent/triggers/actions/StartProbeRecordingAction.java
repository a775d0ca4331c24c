/*
 * Starts probe recording through the controller using the inherited name and an events flag that
 * defaults to true.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.ControllerImpl;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

public class StartProbeRecordingAction extends ProbeRecordingAction {
    
    private boolean events;

    public StartProbeRecordingAction(XMLElement xmlElement) {
        super(xmlElement);
        events = xmlElement.getBooleanAttribute("events", true);
    }

    public void execute() {
        ControllerImpl.startProbeRecording(name, events);
    }
    
}
