/*
 * Per-call holder for the token returned on entering a remote call site; 0 means none was entered.
 */
package com.zendeno.agent.probe.builtin;

class InterceptionToken {
    public long exitToken;
}
