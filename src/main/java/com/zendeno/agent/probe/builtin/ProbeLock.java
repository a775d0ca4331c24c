/*
 * Plain monitor object shared by ProcessProbe and its ProcessExitChecker, holding a reference to
 * the probe.
 */
package com.zendeno.agent.probe.builtin;

/**
 * Used by the exit checker singleton and during interception to synchronize their work.
 */
class ProbeLock {

    final ProcessProbe probe;

    ProbeLock(ProcessProbe processProbe) {
        probe = processProbe;
    }

}
