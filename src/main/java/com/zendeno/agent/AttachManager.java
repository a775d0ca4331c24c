/*
 * Tells whether the agent was attached to a running VM rather than loaded at its start.
 */
package com.zendeno.agent;

public class AttachManager {

    // set by the native agent when it is attached to a running VM
    static boolean attachMode = false;

    private AttachManager() {
    }
}
