package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.util.reflect.FieldAccessor;
import com.zendeno.agent.util.reflect.FieldAccessors;

import sun.rmi.transport.tcp.TCPConnection;

class TcpConnectionFields {
    final FieldAccessor inField = FieldAccessors.find(TCPConnection.class, "in");
    final FieldAccessor socketField = FieldAccessors.find(TCPConnection.class, "socket");
    final boolean available;

    TcpConnectionFields() {
        this.available = this.inField.field != null && this.socketField.field != null;
    }
}
