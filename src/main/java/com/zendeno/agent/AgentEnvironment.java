/*
 * Facts about the platform the agent runs on.
 */
package com.zendeno.agent;

public class AgentEnvironment {

    private static final boolean WINDOWS = System.getProperty("os.name", "").toLowerCase().startsWith("win");

    public static boolean isWindows() {
        return WINDOWS;
    }

    private AgentEnvironment() {
    }
}
