package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.callee.PM11Callee;
import com.zendeno.agent.probe.ProbeTestSupport;
import com.zendeno.agent.probe.collect.PayloadCollector;
import com.zendeno.agent.probe.structures.ControlObject;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import static com.zendeno.agent.probe.builtin.FileProbeTest.controlObject;
import static com.zendeno.agent.probe.builtin.FileProbeTest.get;
import static com.zendeno.agent.probe.builtin.FileProbeTest.sums;
import static com.zendeno.agent.probe.builtin.FileProbeTest.state;
import static org.junit.jupiter.api.Assertions.*;

/** PM11: real loopback sockets and socket channels on ephemeral ports. */
class SocketProbeTest {

    @Test
    void socketsAndChannels() throws Throwable {
        PayloadCollector collector = ProbeTestSupport.record("builtin.SocketProbe");
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket()) {
            InetSocketAddress address = (InetSocketAddress) server.getLocalSocketAddress();
            client.connect(address);
            PM11Callee.__ejt_i_exit_connect_0(Socket.class, client, address);
            Socket accepted = server.accept();
            PM11Callee.__ejt_i_exit_socketAccept(accepted, ServerSocket.class, server);

            OutputStream out = client.getOutputStream();
            PM11Callee.__ejt_i_exit_getStream(out, Socket.class, client);
            PM11Callee.__ejt_i_enter_socketWrite(out.getClass(), out);
            out.write("ping".getBytes(), 0, 4);
            PM11Callee.__ejt_i_exit_socketWrite(out.getClass(), out, 4);
            InputStream in = accepted.getInputStream();
            PM11Callee.__ejt_i_exit_getStream(in, Socket.class, accepted);
            PM11Callee.__ejt_i_enter_readInt(in.getClass(), in);
            int n = in.read(new byte[16], 0, 16);
            PM11Callee.__ejt_i_exit_readInt(n, in.getClass(), in);

            ControlObject connected = controlObject(collector, client);
            assertSame(connected, controlObject(collector, out), "stream charged to its socket");
            assertEquals(String.valueOf(address), String.valueOf(connected.getDescriptor()));
            assertEquals(0, get(connected, "code"), "socket connect");
            assertEquals(4, sums(connected, 1).getValue(), "write group");
            ControlObject acceptedObject = controlObject(collector, accepted);
            assertEquals(2, get(acceptedObject, "code"), "socket accept");
            assertEquals(String.valueOf(accepted.getRemoteSocketAddress()), String.valueOf(acceptedObject.getDescriptor()));
            assertEquals(4, sums(acceptedObject, 0).getValue(), "read group");
            assertTrue(ProbeTestSupport.payloads(collector).contains(String.valueOf(address)), ProbeTestSupport.payloads(collector).toString());

            accepted.close();
            PM11Callee.__ejt_i_exit_close(Socket.class, accepted);
            assertTrue(acceptedObject.isClosed());
            assertNotEquals(10, state(acceptedObject), "a closed socket does not stay in its last (read) state");
        }

        try (ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
             SocketChannel client = SocketChannel.open()) {
            client.connect(server.getLocalAddress());
            PM11Callee.__ejt_i_exit_connect_1(client.getClass(), client, server.getLocalAddress());
            SocketChannel accepted = server.accept();
            PM11Callee.__ejt_i_exit_channelAccept(accepted, server.getClass(), server);
            PM11Callee.__ejt_i_enter_writeLong(client.getClass(), client);
            PM11Callee.__ejt_i_exit_writeLong(client.write(new ByteBuffer[]{ByteBuffer.wrap("ab".getBytes())}, 0, 1), client.getClass(), client);
            PM11Callee.__ejt_i_enter_readInt(accepted.getClass(), accepted);
            PM11Callee.__ejt_i_exception_readInt(new java.io.IOException(), accepted.getClass(), accepted);
            assertEquals(1, get(controlObject(collector, client), "code"), "channel connect");
            assertEquals(2, sums(controlObject(collector, client), 1).getValue());
            ControlObject acceptedObject = controlObject(collector, accepted);
            assertEquals(3, get(acceptedObject, "code"), "channel accept");
            assertEquals(0, sums(acceptedObject, 0).getCount(), "a failed read records nothing");
            accepted.close();
        }
    }
}
