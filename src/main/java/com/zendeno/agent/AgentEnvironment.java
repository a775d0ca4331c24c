/*
 * Facts about the platform the agent runs on.
 */
package com.zendeno.agent;

import com.zendeno.agent.util.NativePaths;

public class AgentEnvironment {

    public static boolean isWindows() {
        return NativePaths.IS_WINDOWS;
    }

    private AgentEnvironment() {
    }
}
