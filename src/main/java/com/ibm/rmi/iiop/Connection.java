package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.PartnerVersion;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;

/**
 * One IIOP connection to a server endpoint. A request and its reply hold the connection between them.
 */
public class Connection implements PartnerVersion {

    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    private boolean postInitialRequestContexts;
    private short addressingDisposition;
    private byte[] codeBaseRef;
    private short partnerMajor;
    private short partnerMinor;
    private short partnerEncoding;

    /**
     * Connects; a failure is COMM_FAILURE, COMPLETED_NO.
     */
    public Connection(String host, int port) {
        try {
            socket = new Socket(host, port);
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = socket.getOutputStream();
        } catch (IOException e) {
            throw (COMM_FAILURE) new COMM_FAILURE(e + " connecting to " + host + ":" + port, 0,
                CompletionStatus.COMPLETED_NO).initCause(e);
        }
    }

    /**
     * Sends a message, its size filled in here. Unless one-way, returns the Reply or LocateReply that
     * follows, its fragments appended. CloseConnection before the reply is COMM_FAILURE minor 0x4942F310,
     * COMPLETED_NO; other loss of the connection is COMM_FAILURE, COMPLETED_MAYBE.
     */
    public synchronized byte[] send(CDROutputStream message, boolean oneway) {
        ByteBuffer.wrap(message.buf).putInt(8, message.pos - 12);
        try {
            out.write(message.buf, 0, message.pos);
            while (!oneway) {
                byte[] reply = readMessage();
                if (reply[7] == 5) {
                    close();
                    throw new COMM_FAILURE("CloseConnection", 0x4942F310, CompletionStatus.COMPLETED_NO);
                }
                if (reply[7] == 6) {
                    throw new IOException("MessageError");
                }
                if (reply[7] == 1 || reply[7] == 4) {
                    for (byte[] fragment = reply; (fragment[6] & 2) != 0 && reply[5] > 0; ) {
                        fragment = readMessage();
                        int skip = reply[5] > 1 ? 16 : 12;
                        int at = reply.length;
                        reply = Arrays.copyOf(reply, at + fragment.length - skip);
                        System.arraycopy(fragment, skip, reply, at, fragment.length - skip);
                    }
                    return reply;
                }
            }
            return null;
        } catch (IOException e) {
            close();
            throw (COMM_FAILURE) new COMM_FAILURE(e.toString(), 0, CompletionStatus.COMPLETED_MAYBE).initCause(e);
        }
    }

    private byte[] readMessage() throws IOException {
        byte[] header = new byte[12];
        in.readFully(header);
        int size = ByteBuffer.wrap(header).order((header[6] & 1) != 0 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN)
            .getInt(8);
        byte[] message = Arrays.copyOf(header, 12 + size);
        in.readFully(message, 12, size);
        return message;
    }

    private void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // closed anyway
        }
    }

    public boolean isClosed() { return socket.isClosed(); }

    /**
     * Whether the first request's service contexts (code sets) have been taken.
     */
    public boolean isPostInitialRequestContexts() { return postInitialRequestContexts; }

    public void setPostInitialRequestContexts() { postInitialRequestContexts = true; }

    /**
     * The TargetAddress disposition the server asked for: 0 KeyAddr, 1 ProfileAddr, 2 ReferenceAddr.
     */
    public short getAddressingDisposition() { return addressingDisposition; }

    public void setAddressingDisposition(short disposition) { addressingDisposition = disposition; }

    /**
     * The server's SendingContextRunTime: the encapsulated IOR of its CodeBase.
     */
    public void setCodeBaseRefByteArray(byte[] ref) { codeBaseRef = ref; }

    public void setPartnerVersion(short major, short minor, short encoding) {
        partnerMajor = major;
        partnerMinor = minor;
        partnerEncoding = encoding;
    }

    public short getPartnerMajor() { return partnerMajor; }

    public short getPartnerMinor() { return partnerMinor; }
}
