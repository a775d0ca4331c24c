/*
 * Three values for a toggle setting: ENABLED, DISABLED or UNCHANGED.
 */
package com.zendeno.agent.probe.support;

public enum ToggleState {
    ENABLED,
    DISABLED,
    UNCHANGED
}
