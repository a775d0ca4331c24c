/*
 * Holds the allocation recording flag that InstrumentationCallee switches.
 */
package com.zendeno.agent;

public final class AllocationCallee {

    static boolean allocRecording = false;

    private AllocationCallee() {
    }
}
