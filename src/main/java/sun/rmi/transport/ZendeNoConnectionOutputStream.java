/*
 * Writes an RMI call on the sending side and marks it so the receiving stream can recognise it and
 * exchange call-site data. When the probe asks for a return to be recorded, the int written after
 * the current one is replaced with opReplacement. writeAndEnterCallSite() then flushes and peeks
 * at the reply. If the receiver answered with the marker byte, it completes the handshake and
 * enters a call site.
 */
package sun.rmi.transport;

import com.zendeno.agent.Agent;
import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.builtin.RmiProbe;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PushbackInputStream;

public class ZendeNoConnectionOutputStream extends ConnectionOutputStream {

    /**
     * Remaining writeInt() calls before the one replaced with opReplacement; 0 means no
     * replacement is pending.
     */
    private int overrideDistance = 0;

    private final RmiProbe rmiProbe;
    private Connection connection;
    private final int opReplacement;

    public ZendeNoConnectionOutputStream(RmiProbe rmiProbe, Connection conn, boolean resultStream, int opReplacement) throws IOException {
        super(conn, resultStream);
        this.rmiProbe = rmiProbe;
        connection = conn;
        this.opReplacement = opReplacement;
    }

    public void writeInt(int value)
            throws IOException
    {
        int i = value;

        // Setting the distance to 2, followed by the decrement below, leaves it at 1. The current
        // int is therefore written unchanged, and the following writeInt() sends opReplacement. If
        // the probe asks again on that next call, the distance is reset and no replacement is
        // written.
        if (rmiProbe.shouldRecordReturn()) {
            overrideDistance = 2;
        }

        if (overrideDistance == 1) {
            i = opReplacement;
        }
        if (overrideDistance > 0) {
            overrideDistance--;
        }
        super.writeInt(i);
    }

    public ProbeHandler.CallSite writeAndEnterCallSite(ProbeThreadManager ptm) throws IOException {
        ProbeHandler.CallSite cs = null;
        // Both flushes are needed so the receiver actually gets the marked operation; otherwise
        // the read below would wait for a reply to data never sent.
        flush();
        connection.getOutputStream().flush();
        // The connection's input must be a PushbackInputStream, so that a byte other than the
        // marker can be returned for normal reply processing.
        PushbackInputStream inputStream = (PushbackInputStream) connection.getInputStream();
        int control = inputStream.read();
        if (control == ZendeNoConnectionInputStream.RETURN_REPLACEMENT) {
            DataInputStream dis = new DataInputStream(inputStream);
            int otherVersion = dis.readShort();
            // The lower of the two versions is used; for example, peer 3 and local 1 gives 1.
            int protocolVersion = Math.min(otherVersion, ZendeNoConnectionInputStream.PROTOCOL_VERSION);
            long otherInstanceId = dis.readLong();
            int otherCallSiteId = dis.readInt();
            writeShort(protocolVersion);
            writeInt(0);
            writeLong(Agent.instanceId);
            cs = ptm.enterCallSite("sun/rmi/server/UnicastRef", "invoke");
            // A zero id and method id tell the receiver there is no call site, matching its check
            // for a zero id.
            if (cs == null) {
                writeInt(0);
                writeLong(0L);
            } else {
                writeInt(cs.getId());
                writeLong(cs.getMethodId());
            }
            flush();
        } else {
            // Pushes the byte back so ordinary RMI reply reading sees the stream unchanged.
            inputStream.unread(control);
        }
        return cs;
    }
}
