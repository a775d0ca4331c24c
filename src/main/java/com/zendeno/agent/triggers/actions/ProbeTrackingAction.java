package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.ConfigUtil;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.ProbeValueType;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The probe, control objects and value type of a start or stop probe tracking action.
 */
public abstract class ProbeTrackingAction extends ProbeRecordingAction {

    protected String[] descriptions;
    protected ProbeObjectType objectType;
    protected ProbeValueType valueType;

    protected ProbeTrackingAction(XMLElement xmlElement) {
        super(xmlElement);
        objectType = TrackingInfo.getObjectTypeFromIntValue(xmlElement.getIntAttribute(ConfigUtil.objectTypeKey, 3));
        valueType = TrackingInfo.getValueTypeFromIntValue(xmlElement.getIntAttribute(ConfigUtil.valueTypeKey, 2));
        List values = new ArrayList();
        Vector children = xmlElement.getChildren();
        for (int i = 0; i < children.size(); i++) {
            XMLElement child = (XMLElement)children.get(i);
            if (child.getName().equals(ConfigUtil.descriptionValueKey))
                values.add(child.getStringAttribute(ConfigUtil.valueKey));
        }
        descriptions = (String[])values.toArray(new String[values.size()]);
    }

}
