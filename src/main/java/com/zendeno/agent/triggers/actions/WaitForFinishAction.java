package com.zendeno.agent.triggers.actions;

/**
 * Marks where the actions of a method invocation trigger that run after the method start.
 */
public class WaitForFinishAction extends TriggerAction {

    public void execute() {
    }

}
