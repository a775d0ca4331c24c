/*
 * Reads an RMI connection on the receiving side and sorts each incoming call so a probe can attach
 * caller information to it. The dispatcher calls handleNextCall() just before the operation int is
 * read. readInt() then flags the call as marked, when the int equals opReplacement, or as another
 * call, when the int is negative. readSplitting() must follow that read: for a marked call it runs
 * a handshake over the same connection and returns the caller's call site, and for another call it
 * may return a label built from the peer's socket address.
 */
package sun.rmi.transport;

import com.zendeno.agent.Agent;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.builtin.RmiProbe;
import com.zendeno.agent.probe.structures.TimedCallSite;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import sun.rmi.transport.tcp.TCPConnection;

public class ZendeNoConnectionInputStream extends ConnectionInputStream {

    /**
     * The sending stream compares the first reply byte against this marker to decide whether
     * handshake data follows.
     */
    public static final byte RETURN_REPLACEMENT = 0x79;
    public static final short PROTOCOL_VERSION = 1;

    /**
     * Set by handleNextCall() and cleared by the very next readInt(), whatever that read returns,
     * so only one int is inspected each time it is set.
     */
    private boolean handleNextCall;
    private boolean zendenoCall;
    private boolean otherCall;
    private Connection connection;
    /**
     * Reflective handle for the TCPConnection socket field, shared by all instances; it is
     * volatile so a value set by one thread is seen by the others.
     */
    static volatile Field socketField;

    private final RmiProbe rmiProbe;
    private final int opReplacement;

    public ZendeNoConnectionInputStream(Connection conn, RmiProbe rmiProbe, int opReplacement) throws IOException {
        super(conn.getInputStream());
        connection = conn;
        this.rmiProbe = rmiProbe;
        this.opReplacement = opReplacement;
    }

    public int readInt() throws IOException {
        int i = super.readInt();
        if (handleNextCall) {
            // The opReplacement test comes first, so a negative opReplacement still marks the call
            // as marked rather than as another call.
            if (i == opReplacement) {
                zendenoCall = true;
            } else if (i < 0) {
                otherCall = true;
            }
        }
        handleNextCall = false;
        return i;
    }

    public void handleNextCall() {
        handleNextCall = true;
    }

    public Object readSplitting() throws IOException {
        try {
            if (zendenoCall) {
                // The caller marked this call as a ZendeNo call: answer the
                // handshake and read the caller's call site.

                DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
                // The reply is the marker byte, the version short, this agent's instance id and a
                // zero int. The flush is needed because the caller blocks reading this reply
                // before it sends its call site.
                dos.writeByte(RETURN_REPLACEMENT);
                dos.writeShort(PROTOCOL_VERSION);
                dos.writeLong(Agent.getInstanceId());
                dos.writeInt(0);
                dos.flush();

                // protocol version
                readShort();
                // 0
                readInt();
                // Fields are read in the order the caller writes them: version, zero int, instance
                // id, call-site id, method id.
                long instanceId = readLong();
                int zendenoCallSiteId = readInt();
                long zendenoMethodId = readLong();
                // A call-site id of 0 means the caller had no call site, so no TimedCallSite is
                // created.
                if (zendenoCallSiteId != 0) {
                    TimedCallSite timedCallSite = new TimedCallSite(zendenoCallSiteId, instanceId);
                    timedCallSite.setMethodId(zendenoMethodId);
                    return timedCallSite;
                } else {
                    return null;
                }
            } else if (otherCall) {
                int splitMode = rmiProbe.getSplitMode();
                if (splitMode == 0) {
                    return null;
                }
                if (!getSocketField(connection)) {
                    return null;
                }
                try {
                    Socket socket = (Socket) socketField.get(connection);
                    String host = socket.getInetAddress().toString();
                    // InetAddress.toString() yields "name/address"; when the name part is empty
                    // the result starts with a slash, which is stripped here.
                    if (host.startsWith("/")) {
                        host = host.substring(1);
                    }
                    if (splitMode == 1) {
                        return "RMI: " + host;
                    } else {
                        return "RMI: " + host + ":" + socket.getPort();
                    }
                } catch (IllegalAccessException e) {
                    ProbeHandler.handleThrowable(e);
                }
            }
        } finally {
            // Clearing in finally keeps a flag from carrying over into the next call, even when
            // the handshake throws.
            zendenoCall = false;
            otherCall = false;
        }
        return null;
    }

    /**
     * Returns true only when the connection's class is exactly TCPConnection, so subclasses are
     * rejected, and the socket field was obtained. A failure inside the privileged lookup is
     * reported and leaves the field null, so the lookup is tried again on the next call.
     */
    private boolean getSocketField(Object connection) {
        if (connection != null && connection.getClass().equals(TCPConnection.class)) {
            if (ZendeNoConnectionInputStream.socketField == null) {
                try {
                    AccessController.doPrivileged(new PrivilegedExceptionAction() {
                        public Object run() throws Exception {
                            try {
                                Field field = TCPConnection.class.getDeclaredField("socket");
                                field.setAccessible(true);
                                ZendeNoConnectionInputStream.socketField = field;
                            } catch (Throwable t) {
                                ProbeHandler.handleThrowable(t);
                            }
                            return null;
                        }
                    });
                } catch (PrivilegedActionException e) {
                    ProbeHandler.handleThrowable(e);
                    return false;
                }
            }
            return ZendeNoConnectionInputStream.socketField != null;
        }
        return false;
    }
}
