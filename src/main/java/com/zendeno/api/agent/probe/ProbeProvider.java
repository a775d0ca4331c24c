package com.zendeno.api.agent.probe;

/**
 * Supplies custom probes. Its class is named by the system property zendeno.probeProvider.
 */
public interface ProbeProvider {

    Probe[] getProbes();
}
