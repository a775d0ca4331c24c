package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.ConfigUtil;

/**
 * The recording types that a start or stop recording action switches.
 */
public abstract class RecordingAction extends TriggerAction {

    protected boolean telemetry;
    protected boolean thread;
    protected boolean allocation;
    protected boolean cpu;
    protected boolean methodStats;
    protected boolean monitors;

    protected RecordingAction(XMLElement xmlElement) {
        telemetry = xmlElement.getBooleanAttribute(ConfigUtil.telemetryKey, false);
        thread = xmlElement.getBooleanAttribute(ConfigUtil.threadKey, false);
        allocation = xmlElement.getBooleanAttribute(ConfigUtil.allocationKey, false);
        cpu = xmlElement.getBooleanAttribute(ConfigUtil.cpuKey, false);
        methodStats = xmlElement.getBooleanAttribute(ConfigUtil.methodStatsKey, false);
        monitors = xmlElement.getBooleanAttribute(ConfigUtil.monitorsKey, false);
    }

}
