/*
 * When the loader cache drops an entry and the probe is recording, turns that entry's control
 * object back into an event and adds it to the probe's context.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.structures.ControlObject;
import com.zendeno.agent.util.collections.EntryListener;

class ClassLoadEntryListener implements EntryListener<ControlObject> {
    final ClassLoadProbe probe;

    ClassLoadEntryListener(ClassLoadProbe probe) {
        this.probe = probe;
    }

    public void onEntryExpunged(ControlObject co) {
        if (probe.contextImpl.isRecording()) {
            probe.contextImpl.addEvent(probe.contextImpl.openEventFromState(co));
        }
    }
}
