package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.util.reflection.FieldWrapper;
import com.zendeno.agent.util.reflection.ReflectionUtil;

import sun.rmi.transport.StreamRemoteCall;

class StreamRemoteCallFields {
    final FieldWrapper inField = ReflectionUtil.findField(StreamRemoteCall.class, "in");
    final FieldWrapper outField = ReflectionUtil.findField(StreamRemoteCall.class, "out");
    final FieldWrapper connField = ReflectionUtil.findField(StreamRemoteCall.class, "conn");
    final FieldWrapper filterField = ReflectionUtil.findField(StreamRemoteCall.class, "filter");
    final boolean available;

    StreamRemoteCallFields() {
        this.available = this.inField.field != null && this.outField.field != null && this.connField.field != null && this.filterField.field != null;
    }
}
