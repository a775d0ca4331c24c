package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.util.reflection.FieldWrapper;
import com.zendeno.agent.util.reflection.ReflectionUtil;

import sun.rmi.transport.tcp.TCPConnection;

class TcpConnectionFields {
    final FieldWrapper inField = ReflectionUtil.findField(TCPConnection.class, "in");
    final FieldWrapper socketField = ReflectionUtil.findField(TCPConnection.class, "socket");
    final boolean available;

    TcpConnectionFields() {
        this.available = this.inField.field != null && this.socketField.field != null;
    }
}
