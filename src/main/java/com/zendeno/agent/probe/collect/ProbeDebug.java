/*
 * Static facade that routes debug messages and error reports to a replaceable sink, with behavior
 * chosen from the zendeno.probeDebug system property.
 */
package com.zendeno.agent.probe.collect;

import com.zendeno.agent.util.logging.LogChannel;

public class ProbeDebug {
    /**
     * Verbose is on for every value except off; an unset property counts as off.
     */
    static boolean verbose = !"off".equals(System.getProperty("zendeno.probeDebug", "off"));
    /**
     * Only the value fail makes report end the JVM with status 1, after the sink has handled the
     * throwable.
     */
    private static boolean failOnError= "fail".equals(System.getProperty("zendeno.probeDebug"));
    private static volatile ProbeDebugSink sink = new DefaultProbeDebugSink();

    public static void setSink(ProbeDebugSink sink) {
        ProbeDebug.sink = sink;
    }

    public static boolean isEnabled() {
        return sink.isEnabled();
    }

    public static void log(LogChannel channel, int level, String msg) {
        sink.log(channel, level, msg);
    }

    public static void report(Throwable e) {
        sink.report(e);
        if (failOnError) {
            System.exit(1);
        }
    }
}
