/*
 * Gives each thread its own MongoFieldAccessor, all built from one shared probe.
 */
package com.zendeno.agent.probe.builtin;

class MongoStateLocal extends ThreadLocal {

    final MongoProbe probe;

    MongoStateLocal(MongoProbe probe) {
        this.probe = probe;
    }

    protected MongoFieldAccessor newContext() {
        return new MongoFieldAccessor(probe);
    }

    @Override
    protected Object initialValue() {
        // Runs on a thread's first get() or after remove(), so each thread's accessor is created
        // lazily.
        return this.newContext();
    }

}
