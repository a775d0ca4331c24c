package com.zendeno.agent.probe.events;

/**
 * What the events of a probe carry. The aliases are the names the probes use for the three kinds.
 */
public final class EventKind {
    public static final EventKind DURATION_ONLY = new EventKind("duration only");
    public static final EventKind THROUGHPUT = new EventKind("throughput");
    public static final EventKind FLEXIBLE = new EventKind("flexible");

    public static final EventKind DEFAULT = DURATION_ONLY;
    public static final EventKind DURATION = DURATION_ONLY;
    public static final EventKind COUNTED = THROUGHPUT;
    public static final EventKind WITH_THROUGHPUT = THROUGHPUT;
    public static final EventKind INSTANT = FLEXIBLE;
    public static final EventKind CONTROL_OBJECT = FLEXIBLE;
    public static final EventKind PRIMARY = FLEXIBLE;

    private final String name;

    private EventKind(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
