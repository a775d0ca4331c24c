/*
 * Keeps the MBean servers created in the profiled VM, each under its own info id.
 */
package com.zendeno.agent.mbeans;

import com.zendeno.agent.b.ServerInfo;

import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServer;

public class MBeanServerTracker {

    private static final List<ServerInfo> servers = new ArrayList<ServerInfo>();
    private static int nextInfoId = 1;

    public static synchronized void serverCreated(MBeanServer server) {
        servers.add(new ServerInfo(nextInfoId++, server));
    }

    private MBeanServerTracker() {
    }
}
