package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.ControllerImpl;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

public class StopRecordingAction extends RecordingAction {

    public StopRecordingAction(XMLElement xmlElement) {
        super(xmlElement);
    }

    public void execute() {
        if (cpu)
            ControllerImpl.stopCPURecording();
        if (allocation)
            ControllerImpl.stopAllocRecording();
        if (telemetry)
            ControllerImpl.stopVMTelemetryRecording();
        if (thread)
            ControllerImpl.stopThreadProfiling();
        if (methodStats)
            ControllerImpl.stopMethodStatsRecording();
        if (monitors)
            ControllerImpl.stopMonitorRecording();
    }

}
