/*
 * Saves a snapshot on its own thread: the file path is converted to native path bytes together
 * with the shared Java collector.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.util.AnalysisFiles;
import com.zendeno.agent.util.NativePaths;

import java.io.File;

final class SaveSnapshotThread extends Thread {
    final File file;
    SaveSnapshotThread(String s, File file) {
        super(s);
        this.file = file;
    }
    public void run() {
        ControllerImpl.saveSnapshot0(NativePaths.getPathBytes(file, true), ProbeHandler.getJavaCollector());
        // Runs only after the save call returns, clearing analysis data tied to the same file.
        AnalysisFiles.cleanAnalysis(file);

    }
}
