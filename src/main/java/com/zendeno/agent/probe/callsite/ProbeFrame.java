/*
 * Holds a long handle and an int type tag; CallStack.containsType matches frames on that tag.
 */
package com.zendeno.agent.probe.callsite;

class ProbeFrame {
    long interceptionHandle;
    int type;

    ProbeFrame(long interceptionHandle, int type) {
        this.interceptionHandle = interceptionHandle;
        this.type = type;
    }
}
