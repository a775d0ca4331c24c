/*
 * Base for triggers: holds an enabled flag, a group id and an ordered list of trigger actions. The
 * XML constructor reads these from the trigger element and builds actions from the children of its
 * actions element, nesting the actions that follow a sleep under that sleep. read and write move
 * the action list through a stream as a boolean-flagged sequence of class name plus per-action
 * data. Subclasses react to enabling through changeEnabled.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.io.ProfileDataInput;
import com.zendeno.agent.io.StreamWriter;
import com.zendeno.agent.triggers.actions.AddBookmarkAction;
import com.zendeno.agent.triggers.actions.HprofHeapdumpAction;
import com.zendeno.agent.triggers.actions.InvokeInterceptorAction;
import com.zendeno.agent.triggers.actions.OverrideThreadStatusAction;
import com.zendeno.agent.triggers.actions.PrintMessageAction;
import com.zendeno.agent.triggers.actions.PrintMethodInvocationAction;
import com.zendeno.agent.triggers.actions.RunInterceptorScriptAction;
import com.zendeno.agent.triggers.actions.RunScriptAction;
import com.zendeno.agent.triggers.actions.SaveSnapshotAction;
import com.zendeno.agent.triggers.actions.SleepAction;
import com.zendeno.agent.triggers.actions.StartCallTracerAction;
import com.zendeno.agent.triggers.actions.StartMonitorRecordingAction;
import com.zendeno.agent.triggers.actions.StartProbeRecordingAction;
import com.zendeno.agent.triggers.actions.StartProbeTrackingAction;
import com.zendeno.agent.triggers.actions.StartRecordingAction;
import com.zendeno.agent.triggers.actions.StopCallTracerAction;
import com.zendeno.agent.triggers.actions.StopMonitorRecordingAction;
import com.zendeno.agent.triggers.actions.StopProbeRecordingAction;
import com.zendeno.agent.triggers.actions.StopProbeTrackingAction;
import com.zendeno.agent.triggers.actions.StopRecordingAction;
import com.zendeno.agent.triggers.actions.TriggerAction;
import com.zendeno.agent.triggers.actions.TriggerHeapdumpAction;
import com.zendeno.agent.triggers.actions.TriggerThreadDumpAction;
import com.zendeno.agent.triggers.actions.WaitForFinishAction;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.ConfigUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public abstract class RuntimeTrigger
{
    private boolean enabled;
    private String groupId = "";
    private List actions = new ArrayList();

    /**
     * True only for the exact string "true"; any other value, including "TRUE" or "yes", reads as
     * false.
     */
    public static boolean readBooleanValue (XMLElement xmlElement, String attrib) {
        String val = xmlElement.getStringAttribute(attrib);
        return Boolean.TRUE.toString().equals(val);
    }

    protected RuntimeTrigger (XMLElement triggerElement) throws IOException {
        this.enabled = readBooleanValue (triggerElement, "enabled");
        // Replaces the empty-string default with the attribute value.
        this.groupId = triggerElement.getStringAttribute("groupId");
        // The actions element is required here, and readActions walks its children in document
        // order.
        XMLElement xmlActions = ConfigUtil.findChildElement(triggerElement, "actions");
        readActions(xmlActions.getChildren());
    }

    /**
     * A trigger made without XML starts enabled and has no actions.
     */
    protected RuntimeTrigger () {
        enabled = true;
    }

    protected abstract void changeEnabled (boolean enabled);

    public void setEnabled (boolean enabled) {
        this.enabled = enabled;
        // Subclasses receive the effective state, which combines this flag with the global switch,
        // not the raw argument.
        changeEnabled(isEnabled());
    }

    public boolean isEnabled () {
        return enabled && TriggerManager.globalEnabled;
    }

    public String getGroupId ()
    {
        return groupId;
    }

    public List getActions ()
    {
        // Returns the live list, so changes made by callers change what the trigger runs and
        // writes.
        return actions;
    }

    public void read (ProfileDataInput in) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException {
        // Each action is prefixed by true and then its class name; the class is instantiated
        // reflectively through its no-arg constructor and reads its own data. A false ends the
        // list, and read actions are appended after any existing ones.
        while (in.readBoolean()) {
            String cls = in.readUTF();
            TriggerAction action = (TriggerAction)Class.forName(cls).newInstance();
            action.read (in);
            actions.add (action);
        }
    }

    public void write (StreamWriter out, int ver) throws IOException {
        // Writes the layout that read expects: true, the class name and the action data for each
        // action, then a closing false.
        for (Iterator it = actions.iterator(); it.hasNext();) {
            out.writeBoolean(true);
            TriggerAction action = (TriggerAction)it.next();
            out.writeUTF(action.getClass().getName());
            action.write (out, ver);
        }
        out.writeBoolean(false);
    }

    private void readActions (Vector actionNodes) {
        // After a SleepAction, each following action that is not top-level-only becomes one of its
        // subsequent actions. A later sleep nests under the earlier one and then collects the
        // actions after it, while a WaitForFinishAction ends the grouping and goes to the top
        // list. E.g. sleep, print, waitForFinish, print gives a top level of sleep (holding the
        // first print), waitForFinish and the second print.
        SleepAction delayAction = null;
        for (int j = 0; j < actionNodes.size(); j++) {
            XMLElement actionNode = (XMLElement)actionNodes.get(j);
            TriggerAction action = readAction (actionNode);
            if (action != null) {
                if (action instanceof WaitForFinishAction)
                    delayAction = null;
                if (delayAction != null && !action.isTopLevelOnly())
                    delayAction.addSubsequentAction(action);
                else
                    actions.add(action);
                if (action instanceof SleepAction)
                    delayAction = (SleepAction)action;
            }
        }
    }

    /**
     * Maps an element name to its action. Names are case-sensitive, and an unknown name gives
     * null, which readActions skips.
     */
    private static TriggerAction readAction (XMLElement node) {
        String elemName = node.getName();
        if (elemName.equals("invokeInterceptor"))
            return new InvokeInterceptorAction (node);
        if (elemName.equals("printMessage"))
            return new PrintMessageAction(node);
        if (elemName.equals("printMethodInvocation"))
            return new PrintMethodInvocationAction(node);
        if (elemName.equals("runScript"))
            return new RunScriptAction(node);
        if (elemName.equals("runInterceptorScript"))
            return new RunInterceptorScriptAction(node);
        if (elemName.equals("sleep"))
            return new SleepAction(node);
        // waitForFinish, triggerThreadDump, stopCallTracer and stopMonitorRecording take no
        // settings from the element.
        if (elemName.equals("waitForFinish"))
            return new WaitForFinishAction();
        if (elemName.equals("overrideThreadStatus"))
            return new OverrideThreadStatusAction(node);
        if (elemName.equals("addBookmark"))
            return new AddBookmarkAction(node);
        if (elemName.equals("hprofHeapdump"))
            return new HprofHeapdumpAction(node);
        if (elemName.equals("saveSnapshot"))
            return new SaveSnapshotAction(node);
        if (elemName.equals("triggerHeapdump"))
            return new TriggerHeapdumpAction(node);
        if (elemName.equals("triggerThreadDump"))
            return new TriggerThreadDumpAction();
        if (elemName.equals("startRecording"))
            return new StartRecordingAction(node);
        if (elemName.equals("stopRecording"))
            return new StopRecordingAction(node);
        if (elemName.equals("startCallTracer"))
            return new StartCallTracerAction(node);
        if (elemName.equals("stopCallTracer"))
            return new StopCallTracerAction();
        if (elemName.equals("startMonitorRecording"))
            return new StartMonitorRecordingAction(node);
        if (elemName.equals("stopMonitorRecording"))
            return new StopMonitorRecordingAction();
        if (elemName.equals("startProbeRecording"))
            return new StartProbeRecordingAction(node);
        if (elemName.equals("stopProbeRecording"))
            return new StopProbeRecordingAction(node);
        if (elemName.equals("startProbeTracking"))
            return new StartProbeTrackingAction(node);
        if (elemName.equals("stopProbeTracking"))
            return new StopProbeTrackingAction(node);
        return null;
    }
}
