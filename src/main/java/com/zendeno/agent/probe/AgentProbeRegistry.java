/*
 * Implements the registry callbacks by forwarding them to the static Agent methods, and adds the
 * class name when it registers a component type.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.Agent;

class AgentProbeRegistry extends ClassRegistry {
    public void registerDisplayName(Class clazz, String fileName, String displayName, int displayType) {
        Agent.registerDisplayName(clazz, fileName, displayName, displayType);
    }

    public void registerComponentType(Class clazz, int componentType) {
        Agent.registerComponentType(clazz, clazz.getName(), componentType);
    }
}
