/*
 * Declares no members, so its instances carry no state.
 */
package com.zendeno.agent.probe.jpa;

class EmptyProbeState
{
}
