/*
 * Checked exception that wraps another throwable as its cause.
 */
package com.zendeno.agent.probe.support;

public class ProbeException extends Exception {
    public ProbeException(Throwable throwable) {
        super(throwable);
    }
}
