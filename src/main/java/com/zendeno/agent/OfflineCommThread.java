/*
 * Runs, on a daemon thread, the agent's offline communication with the shared Java collector and
 * the agent id given at construction.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeHandler;

final class OfflineCommThread extends Thread {
    final int agentId;
    OfflineCommThread(String s, int agentId) {
        super(s);
        this.agentId = agentId;
        this.setDaemon(true);
    }

    public void run() {
        Agent.runOfflineComm0(ProbeHandler.getJavaCollector(), agentId);
    }
}
