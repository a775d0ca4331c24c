/*
 * Pluggable target for ProbeDebug: an enabled check, channel-tagged messages and throwable
 * reports.
 */
package com.zendeno.agent.probe.collect;

import com.zendeno.agent.util.logging.LogChannel;

public interface ProbeDebugSink {
    boolean isEnabled();

    void log(LogChannel channel, int level, String format);

    void report(Throwable e);
}
