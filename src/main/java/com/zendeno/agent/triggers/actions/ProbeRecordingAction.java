package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.ConfigUtil;

/**
 * An action on the probe that the element names.
 */
public abstract class ProbeRecordingAction extends TriggerAction {

    protected String name;

    protected ProbeRecordingAction(XMLElement xmlElement) {
        name = xmlElement.getStringAttribute(ConfigUtil.nameKey);
    }

}
