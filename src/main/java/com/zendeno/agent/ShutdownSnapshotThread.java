/*
 * Saves a snapshot to ControllerImpl.shutdownSnapshotFile when the thread runs.
 */
package com.zendeno.agent;

final class ShutdownSnapshotThread extends Thread {
    ShutdownSnapshotThread(String s) {
        super(s);
    }
    public void run() {
        ControllerImpl.saveSnapshot(ControllerImpl.shutdownSnapshotFile, true);
    }
}
