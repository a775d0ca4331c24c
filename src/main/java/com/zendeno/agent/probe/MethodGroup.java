/*
 * Holds the compiled class names of the enter, exit and exception scripts of one method group of a
 * scripted probe; a name is empty when that script is not configured.
 */
package com.zendeno.agent.probe;

class MethodGroup {
    String enterScript;
    String exitScript;
    String exceptionScript;

    MethodGroup(String enterScript, String exitScript, String exceptionScript) {
        this.enterScript = enterScript;
        this.exitScript = exitScript;
        this.exceptionScript = exceptionScript;
    }
}
