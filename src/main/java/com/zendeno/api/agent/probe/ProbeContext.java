package com.zendeno.api.agent.probe;

/**
 * The context the agent gives to a probe.
 */
public interface ProbeContext {
}
