package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.ControllerImpl;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.ConfigUtil;

public class StartMonitorRecordingAction extends TriggerAction {

    private int blockingThreshold;
    private int waitingThreshold;

    public StartMonitorRecordingAction(XMLElement xmlElement) {
        blockingThreshold = xmlElement.getIntAttribute(ConfigUtil.blockingThresholdKey, 0);
        waitingThreshold = xmlElement.getIntAttribute(ConfigUtil.waitingThresholdKey, 0);
    }

    public void execute() {
        ControllerImpl.startMonitorRecordingWithThresholds(blockingThreshold, waitingThreshold);
    }

}
