package com.zendeno.api.agent.probe;

/**
 * A probe that fills telemetry values when the agent samples.
 */
public interface TelemetryProbe extends Probe {

    void fillTelemetryData(ProbeContext context, int[] data);
}
