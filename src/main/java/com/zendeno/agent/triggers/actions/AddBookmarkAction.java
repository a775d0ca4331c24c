/*
 * Turns a trigger's XML settings into a bookmark request: description, dashed style and, only when
 * useCustomColor is set, a colour.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.ControllerImpl;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.awt.Color;

public class AddBookmarkAction extends TriggerAction {
    
    private String description;
    private Color color;
    private boolean dashed;
    
    public AddBookmarkAction(XMLElement xmlElement) {
        description = xmlElement.getStringAttribute("description");
        if (xmlElement.getBooleanAttribute("useCustomColor", false)) {
            int rgb = xmlElement.getIntAttribute("customColor", 0);
            color = new Color(rgb);
        }
        dashed = xmlElement.getBooleanAttribute("dashed", false);
    }

    public void execute() {
        // Color(int) is opaque, so customColor 0xFF0000 reaches the controller as 0xFFFF0000;
        // without a custom colour null is passed.
        ControllerImpl.addBookmark(description, color == null ? null : Integer.valueOf(color.getRGB()), dashed);
    }
    
}
