/*
 * Settings of the controller MBean, read once from system properties.
 */
package com.zendeno.agent;

public class AgentConstants {

    /**
     * Port of the agent's own JMX connector; 0 means none.
     */
    public static int JMX_SERVER_PORT = Integer.getInteger("zendeno.jmxServerPort", 0);

    /**
     * Password file for the agent's JMX connector; empty means no authentication.
     */
    public static String JMX_PASSWORD_FILE = System.getProperty("zendeno.jmxPasswordFile", "");

    /**
     * Sampler ticks (seconds) before the MBean is registered; 0 registers it at VM init.
     */
    public static int MBEAN_DELAY = Integer.getInteger("zendeno.mbeanDelay", 0);

    private AgentConstants() {
    }
}
