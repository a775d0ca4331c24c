/*
 * Gives each thread a fresh RemoteCallState on its first get, so RemoteCallProbe's per-thread
 * state is never null.
 */
package com.zendeno.agent.probe.callsite;

class RemoteCallStateLocal extends ThreadLocal {
    final RemoteCallProbe owner;

    RemoteCallStateLocal(RemoteCallProbe owner) {
        this.owner = owner;
    }

    protected RemoteCallState newState() {
        return new RemoteCallState();
    }

    @Override
    protected Object initialValue() {
        return this.newState();
    }
}
