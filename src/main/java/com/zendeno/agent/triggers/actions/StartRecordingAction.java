package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.ControllerImpl;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.ConfigUtil;

public class StartRecordingAction extends RecordingAction {

    private boolean resetData;

    public StartRecordingAction(XMLElement xmlElement) {
        super(xmlElement);
        resetData = xmlElement.getBooleanAttribute(ConfigUtil.resetDataKey, false);
    }

    public void execute() {
        if (cpu || allocation)
            ControllerImpl.startRecording(cpu, allocation, resetData);
        if (telemetry)
            ControllerImpl.startVMTelemetryRecording();
        if (thread)
            ControllerImpl.startThreadProfiling();
        if (methodStats)
            ControllerImpl.startMethodStatsRecording();
        if (monitors)
            ControllerImpl.startMonitorRecording();
    }

}
