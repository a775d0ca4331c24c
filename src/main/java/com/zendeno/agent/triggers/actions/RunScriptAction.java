/*
 * Runs a compiled script, named by the script attribute, on each trigger execution, loading it
 * through the system class loader on first use.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.triggers.TriggerLog;
import com.zendeno.agent.triggers.TriggerManager;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.ConfigUtil;
import com.zendeno.agent.util.Script;

public class RunScriptAction extends TriggerAction {

    private String className;
    private Script script;
    private boolean loaded = false;

    public RunScriptAction(XMLElement xmlElement) {
        className = ConfigUtil.getCompiledClassName(xmlElement, "script");
    }

    public void execute() {
        // Loading is attempted once: loaded is set even after a failure, so a script that failed
        // to load is skipped on every later run. An empty name never loads, leaving script null.
        if (className.length() != 0 && !loaded) {
            loadScript();
        }

        if (script != null) {
            try {
                // The script gets no arguments.
                script.evaluate(null);
            } catch (Throwable t) {
                TriggerLog.out.println("Script " + className + " threw an exception.");
                t.printStackTrace(TriggerLog.out);
            }
        }
    }

    private void loadScript() {
        try {
            script = TriggerManager.getAgentScript(className, ClassLoader.getSystemClassLoader());
        } catch (Throwable t) {
            TriggerLog.out.println("Could not load script " + className);
            t.printStackTrace(TriggerLog.out);
        }
        loaded = true;
    }

}
