/*
 * Holds the label and scan-range description that rememberCall stores per job and reportMapReduce
 * reads back.
 */
package com.zendeno.agent.probe.builtin;

class PendingCall
{
    String label;
    String description;
    final HBaseProbe owner;

    PendingCall(HBaseProbe owner, String label, String description)
    {
        this.owner = owner;
        this.label = label;
        this.description = description;
    }
}
