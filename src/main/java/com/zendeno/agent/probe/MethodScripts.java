/*
 * Holds the enter, exit and exception scripts of one method group for one class loader; any of
 * them may be null.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.util.Script;

class MethodScripts {
    Script enterScript;
    Script exitScript;
    Script exceptionScript;

    MethodScripts(Script enterScript, Script exitScript, Script exceptionScript) {
        this.enterScript = enterScript;
        this.exitScript = exitScript;
        this.exceptionScript = exceptionScript;
    }
}
