package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.Agent;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.ConfigUtil;

public class OverrideThreadStatusAction extends TriggerAction {

    private int threadStatus;

    public OverrideThreadStatusAction(XMLElement xmlElement) {
        threadStatus = xmlElement.getIntAttribute(ConfigUtil.threadStatusKey, 0);
    }

    public void execute() {
        Agent.setOverrideThreadStatus(threadStatus);
    }

}
