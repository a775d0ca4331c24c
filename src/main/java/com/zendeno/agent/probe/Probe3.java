/*
 * Declares collecting from a context with the previous long values.
 */
package com.zendeno.agent.probe;

import com.zendeno.api.agent.probe.ProbeContext;

public interface Probe3 {
    void collect(ProbeContext context, long prevValues[]);
}
