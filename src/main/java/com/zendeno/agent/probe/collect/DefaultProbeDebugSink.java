/*
 * Default sink: always enabled, writes messages through MessageUtil using the channel's ordinal
 * and a trailing newline, and prints throwables only when ProbeDebug.verbose is set.
 */
package com.zendeno.agent.probe.collect;

import com.zendeno.agent.util.logging.LogChannel;
import com.zendeno.agent.util.logging.MessageUtil;

class DefaultProbeDebugSink implements ProbeDebugSink {
    public boolean isEnabled() {
        return true;
    }

    public void log(LogChannel channel, int level, String msg) {
        MessageUtil.debugOut0(channel.ordinal(), level, msg + '\n');
    }

    public void report(Throwable e) {
        if (ProbeDebug.verbose) {
            MessageUtil.debugOut(e);
        }
    }
}
