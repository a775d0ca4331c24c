/*
 * Runs, on a daemon thread, the initialization of the trigger manager and passes its result to the
 * probe configuration update, with a flag that is true only outside attach mode.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.triggers.TriggerManager;

final class ProbeConfigThread extends Thread {
    ProbeConfigThread(String s) {
        super(s);
        this.setDaemon(true);
    }
    public void run() {
        ProbeHandler.updateProbeConfig(TriggerManager.initialize(), !AttachManager.attachMode);
    }
}
