package com.zendeno.agent.probe.builtin;

class StateThreadLocal extends ThreadLocal {
    final FileProbe owner;

    StateThreadLocal(FileProbe fileProbe) {
        owner = fileProbe;
    }

    protected ThreadState createState() {
        return new ThreadState(owner);
    }

    @Override
    protected Object initialValue() {
        return createState();
    }
}
