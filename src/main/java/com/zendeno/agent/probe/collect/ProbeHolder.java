/*
 * Empty package-private class with no members or behavior of its own.
 */
package com.zendeno.agent.probe.collect;

class ProbeHolder {
}
