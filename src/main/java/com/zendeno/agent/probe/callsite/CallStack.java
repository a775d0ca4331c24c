/*
 * Keeps ProbeFrame objects in a list used as a stack, plus a nesting counter that reports which
 * enter call is the outermost one.
 */
package com.zendeno.agent.probe.callsite;

import java.util.ArrayList;

class CallStack {
    int nesting;
    ArrayList frames = new ArrayList(2);

    public boolean containsType(int type) {
        for (int i = 0; i < frames.size(); i++) {
            ProbeFrame frame = (ProbeFrame) frames.get(i);
            // Null entries are skipped, so a pushed null never matches any type.
            if (frame != null && frame.type == type) {
                return true;
            }
        }
        return false;
    }

    public void push(ProbeFrame frame) {
        frames.add(frame);
    }

    public ProbeFrame pop() {
        int size = frames.size();
        if (size == 0) {
            return null;
        }
        return (ProbeFrame) frames.remove(size - 1);
    }

    public boolean enter() {
        // Returns true only when nesting was zero before this call; the counter is incremented
        // either way, so a second enter returns false.
        return nesting++ == 0;
    }

    public void exit() {
        // The guard keeps nesting from dropping below zero when exit is called more often than
        // enter.
        if (nesting > 0) {
            --nesting;
        }
    }
}
