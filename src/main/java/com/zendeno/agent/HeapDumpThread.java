/*
 * Starts a heap dump on its own thread, passing the full GC, recorded-selection, primitive-data
 * and retained-size options to ControllerImpl.
 */
package com.zendeno.agent;

import com.zendeno.api.agent.HeapDumpOptions;

final class HeapDumpThread extends Thread {
    final HeapDumpOptions options;

    HeapDumpThread(String s, HeapDumpOptions options) {
        super(s);
        this.options = options;
    }

    public void run() {
        ControllerImpl.triggerHeapDump0(options.isFullGc(), options.isSelectRecorded(), options.isPrimitiveData(), options.isCalculateRetainedSizes());
    }
}
