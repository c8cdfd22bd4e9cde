package com.ibm.rmi;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientSubcontract;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.iiop.CDROutputStream;
import com.ibm.rmi.iiop.ClientRequestImpl;
import com.ibm.rmi.iiop.ClientResponseReader;
import com.ibm.rmi.iiop.Connection;

import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;

import org.omg.CORBA.Request;

/**
 * The client side of GIOP: a connection per endpoint, Request and LocateRequest messages.
 */
public class ClientGIOP {

    private final ORB orb;
    private final Hashtable<String, Connection> connections = new Hashtable<>();
    private final AtomicInteger requestIds = new AtomicInteger();

    public ClientGIOP(ORB orb) {
        this.orb = orb;
    }

    /**
     * Creates a request on the IOR's endpoint, its header written; oneway: no reply is expected.
     * No connection is COMM_FAILURE, COMPLETED_NO.
     */
    public ClientRequest createRequest(IOR ior, String operation, boolean oneway, org.omg.CORBA.Object self,
                                       ClientSubcontract subcontract, Request request) {
        return new ClientRequestImpl(orb, this, ior, operation, oneway, requestIds.incrementAndGet(), self, request);
    }

    /**
     * Sends a LocateRequest: the forwarded IOR on OBJECT_FORWARD, the same one on OBJECT_HERE;
     * UNKNOWN_OBJECT is OBJECT_NOT_EXIST.
     */
    public IOR locate(IOR ior, ClientSubcontract subcontract) {
        Connection conn = getConnection(ior);
        CDROutputStream out = new CDROutputStream(orb);
        int minor = writeHeader(out, ior, 3);
        out.write_ulong(requestIds.incrementAndGet());
        writeTarget(out, minor, ior, conn);
        ClientResponseReader reply = new ClientResponseReader(orb, conn, conn.send(out, false));
        if (reply.isNeedsAddressingMode()) {
            conn.setAddressingDisposition(reply.getAddressingDisposition());
            return locate(ior, subcontract);
        }
        if (reply.isSystemException()) {
            throw reply.getSystemException();
        }
        return reply.isLocationForward() ? reply.getForwardedIOR() : ior;
    }

    /**
     * The open connection to the IOR's endpoint, made when there is none.
     */
    public synchronized Connection getConnection(IOR ior) {
        String key = ior.getProfile().getHost() + ":" + ior.getProfile().getPort();
        Connection conn = connections.get(key);
        if (conn == null || conn.isClosed()) {
            conn = new Connection(ior.getProfile().getHost(), ior.getProfile().getPort());
            connections.put(key, conn);
        }
        return conn;
    }

    /**
     * Writes the message header (its size is filled in on sending); returns the GIOP minor version used,
     * the lower of 2 and the profile's.
     */
    public int writeHeader(CDROutputStream out, IOR ior, int messageType) {
        int minor = Math.min(ior.getProfile().getMinor(), 2);
        out.write_octet_array(new byte[] {'G', 'I', 'O', 'P', 1, (byte) minor, 0, (byte) messageType, 0, 0, 0, 0}, 0, 12);
        return minor;
    }

    /**
     * Writes the target: before GIOP 1.2 the object key, from then on the TargetAddress that the
     * connection's addressing disposition asks for.
     */
    public void writeTarget(CDROutputStream out, int minor, IOR ior, Connection conn) {
        short disposition = minor < 2 ? 0 : conn.getAddressingDisposition();
        if (minor >= 2) {
            out.write_short(disposition);
        }
        if (disposition == 1) {
            ior.writeProfile(out);
        } else if (disposition == 2) {
            out.write_ulong(ior.getProfileIndex());
            ior.write(out);
        } else {
            out.writeOctets(ior.getProfile().getObjectKey());
        }
    }
}
