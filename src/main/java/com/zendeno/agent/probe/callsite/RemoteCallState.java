/*
 * Holds one thread's remote-call bookkeeping: the outgoing call site, the open interception
 * handle, the suppression flag and reflection holders cached after their first lookup. Each take
 * method reads a value and resets it, so it is consumed once.
 */
package com.zendeno.agent.probe.callsite;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.util.reflection.FieldWrapper;
import com.zendeno.agent.util.reflection.MethodWrapper;

class RemoteCallState {
    public ProbeHandler.CallSite callSite;
    /**
     * Zero means no interception is open.
     */
    public long interceptionHandle;
    boolean suppressed;
    MethodWrapper contextDataGetter;
    MethodWrapper getAbbrevsGetter;
    MethodWrapper addAbbrevSetter;
    MethodWrapper abbrevsOwnerGetter;
    FieldWrapper abbrevsField;

    public ProbeHandler.CallSite takeCallSite() {
        ProbeHandler.CallSite cs = this.callSite;
        this.callSite = null;
        return cs;
    }

    public long takeInterceptionHandle() {
        long handle = this.interceptionHandle;
        this.interceptionHandle = 0L;
        return handle;
    }
}
