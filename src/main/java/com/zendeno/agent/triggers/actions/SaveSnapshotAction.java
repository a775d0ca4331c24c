package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.ControllerImpl;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.ConfigUtil;

import java.io.File;

public class SaveSnapshotAction extends TriggerAction {

    private String fileName;
    private boolean number;

    public SaveSnapshotAction(XMLElement xmlElement) {
        fileName = xmlElement.getStringAttribute(ConfigUtil.fileKey);
        number = xmlElement.getBooleanAttribute(ConfigUtil.numberKey, false);
    }

    public void execute() {
        ControllerImpl.saveSnapshot(new File(Util.getSnapshotFilename(fileName, ".snapshot", number)), false);
    }

}
