/*
 * Gives each thread its own ProcessThreadState, created on the first get through initialValue, so
 * ProcessProbe's per-thread payload needs no locking.
 */
package com.zendeno.agent.probe.builtin;

class ProcessStateLocal extends ThreadLocal {

    final ProcessProbe probe;

    ProcessStateLocal(ProcessProbe processProbe) {
        probe = processProbe;
    }

    protected ProcessThreadState createState() {
        return new ProcessThreadState(probe);
    }

    @Override
    protected Object initialValue() {
        return createState();
    }

}
