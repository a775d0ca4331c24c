/*
 * Builds heap dump options once from the XML element and passes the same options object to the
 * controller on every execution.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.ControllerImpl;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.api.agent.HeapDumpOptions;

public class TriggerHeapdumpAction extends TriggerAction {
    
    private HeapDumpOptions heapDumpOptions;

    public TriggerHeapdumpAction(XMLElement xmlElement) {
        // Each of the four flags defaults to false, so a bare element asks for no full GC, no
        // recorded-object selection, no primitive data and no retained sizes.
        heapDumpOptions = new HeapDumpOptions();
        heapDumpOptions.fullGc(xmlElement.getBooleanAttribute("fullGc", false));
        heapDumpOptions.selectRecorded(xmlElement.getBooleanAttribute("onlyRecordedObjects", false));
        heapDumpOptions.primitiveData(xmlElement.getBooleanAttribute("recordPrimitiveData", false));
        heapDumpOptions.calculateRetainedSizes(xmlElement.getBooleanAttribute("calculateRetainedSizes", false));
    }

    public void execute() {
        ControllerImpl.triggerHeapDump(heapDumpOptions);
    }

}
