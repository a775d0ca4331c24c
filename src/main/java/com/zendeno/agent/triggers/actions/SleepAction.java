/*
 * Delays a list of follow-up actions: each execute starts a new daemon thread that sleeps for the
 * configured time, then runs the added actions in insertion order.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.triggers.TriggerManager;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SleepAction extends TriggerAction {
    
    long sleepTime;
    List subsequentActions = new ArrayList();
    
    public SleepAction(XMLElement xmlElement) {
        sleepTime = TriggerManager.getTimeMillis(xmlElement.getIntAttribute("time"), xmlElement.getStringAttribute("timeUnit"));
    }
    
    public void addSubsequentAction(TriggerAction action) {
        subsequentActions.add(action);
    }

    public void execute() {
        // Overlapping executions each get their own thread and run the actions separately.
        new Thread("_zendeno_trigger_sleep") {
            {
                // A daemon thread does not keep the JVM alive while waiting.
                setDaemon(true);
            }
            
            public void run() {
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                for (Iterator it = subsequentActions.iterator(); it.hasNext(); ) {
                    TriggerAction action = (TriggerAction)it.next();
                    action.execute();
                }
            }
        }.start();
    }
    
}
