/*
 * A daemon thread that records the exit of processes nobody waits for; ProcessProbe.trackProcess
 * starts it once, on Windows only. liveProcesses is shared with the probe and is changed only
 * while probe.lock is held. trackProcess and forgetProcess take that lock too, and so does each
 * polling pass here.
 */
package com.zendeno.agent.probe.builtin;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Polls the tracked live processes once per second and records the exit event of each process that has exited.
 */
class ProcessExitChecker extends Thread {

    /**
     * The live processes.
     */
    Set liveProcesses = new HashSet();
    final ProcessProbe probe;

    /**
     * Creates a new exit checker.
     */
    @SuppressWarnings("synthetic-access")
    ProcessExitChecker(ProcessProbe processProbe) {
        super("_zendeno_process_exit_checker");
        probe = processProbe;
        // Being a daemon, the endless polling loop never keeps the JVM from exiting.
        setDaemon(true);
    }

    @Override
    public void run() {
        while(true) {
            try {
                // An interrupt is only printed and polling goes on; run never returns.
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            synchronized (probe.lock) {
                if (probe.contextImpl.isRecording()) {
                    Iterator iterator = liveProcesses.iterator();
                    while (iterator.hasNext()) {
                        Process p = (Process) iterator.next();
                        try {
                            // exitValue throws IllegalThreadStateException while the process is
                            // still running, which the catch treats as a reason to poll again
                            // later.
                            int exitValue = p.exitValue();
                            probe.emitExitEvent(p, exitValue, probe.contextImpl, true);
                            // Removing the process right after its event means this thread records
                            // at most one exit per process.
                            iterator.remove();
                        } catch (Throwable t) {
                            // process has not exited yet, just leave it in
                        }
                    }
                } else {
                    // not recording, drop the tracked processes
                    liveProcesses.clear();
                }
            }
        }
    }

}
