/*
 * Declares filling the long telemetry values of a probe from a context.
 */
package com.zendeno.agent.probe;

import com.zendeno.api.agent.probe.ProbeContext;

public interface LongTelemetryProbe {
    void collect(ProbeContext context, long data[]);
}
