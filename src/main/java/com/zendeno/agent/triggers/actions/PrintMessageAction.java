package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.triggers.TriggerLog;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.ConfigUtil;

public class PrintMessageAction extends TriggerAction {

    private String message;

    public PrintMessageAction(XMLElement xmlElement) {
        message = xmlElement.getStringAttribute(ConfigUtil.messageKey, "");
    }

    public void execute() {
        TriggerLog.out.println(message);
    }

}
