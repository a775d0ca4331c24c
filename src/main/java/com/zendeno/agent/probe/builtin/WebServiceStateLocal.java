/*
 * Gives each thread its own WebServiceContext, made from the shared probe.
 */
package com.zendeno.agent.probe.builtin;

class WebServiceStateLocal extends ThreadLocal {
    final WebServiceProbe probe;

    WebServiceStateLocal(WebServiceProbe probe) {
        super();
        this.probe = probe;
    }

    protected WebServiceContext createState() {
        return new WebServiceContext(probe, probe);
    }

    @Override
    protected Object initialValue() {
        // Runs on a thread's first get, so each context is created lazily.
        return createState();
    }
}
