package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.util.reflect.FieldAccessor;
import com.zendeno.agent.util.reflect.FieldAccessors;

import sun.rmi.transport.StreamRemoteCall;

class StreamRemoteCallFields {
    final FieldAccessor inField = FieldAccessors.find(StreamRemoteCall.class, "in");
    final FieldAccessor outField = FieldAccessors.find(StreamRemoteCall.class, "out");
    final FieldAccessor connField = FieldAccessors.find(StreamRemoteCall.class, "conn");
    final boolean available;

    StreamRemoteCallFields() {
        this.available = this.inField.field != null && this.outField.field != null && this.connField.field != null;
    }
}
