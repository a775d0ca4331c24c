package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.ControllerImpl;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.ConfigUtil;

public class StartCallTracerAction extends TriggerAction {

    private int cap;
    private boolean recordFiltered;

    public StartCallTracerAction(XMLElement xmlElement) {
        cap = xmlElement.getIntAttribute(ConfigUtil.capKey, 0);
        recordFiltered = xmlElement.getBooleanAttribute(ConfigUtil.recordFilteredKey, false);
    }

    public void execute() {
        ControllerImpl.startCappedCallTracer(cap, recordFiltered);
    }

}
