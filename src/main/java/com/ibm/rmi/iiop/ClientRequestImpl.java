/*
 * Builds a GIOP Request message in the inherited buffer. The constructor gets a connection through
 * giop and writes the header, stub code then appends the arguments after bodyStart, and invoke
 * hands the whole buffer to the Connection to send. reInvoke readdresses the request: it saves the
 * body, rewrites the header for the new IOR's connection and GIOP version, and appends the saved
 * body again. A connection failure in reInvoke is parked until throwCachedException. Retry count,
 * retry IOR, marshal start time and interceptor info are state held here for callers to read and
 * update.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.pi.ClientRequestInfoImpl;

import java.util.Arrays;

import org.omg.CORBA.Request;
import org.omg.CORBA.SystemException;

/**
 * A GIOP Request: the header, then the arguments the stub writes. Requests are sent whole.
 */
public class ClientRequestImpl extends CDROutputStream implements ClientRequest {

    // CodeSets: an encapsulation of ISO 8859-1 and UTF-16
    private static final byte[] CODE_SETS = {0, 0, 0, 0, 0, 1, 0, 1, 0, 1, 1, 9};

    private final ClientGIOP giop;
    private final String operation;
    private final boolean oneway;
    private final int requestId;
    private final org.omg.CORBA.Object target;
    private final Request request;
    private IOR ior;
    private Connection conn;
    /**
     * Offset where the arguments begin; reInvoke copies buf from here to pos.
     */
    private int bodyStart;
    private int retryCount;
    private IOR retryIOR;
    private long marshalStartTime;
    /**
     * Set by a reInvoke whose connection attempt failed, and cleared when throwCachedException
     * throws it.
     */
    private SystemException cachedException;
    private ClientRequestInfoImpl info;

    public ClientRequestImpl(ORB orb, ClientGIOP giop, IOR ior, String operation, boolean oneway, int requestId,
                             org.omg.CORBA.Object target, Request request) {
        super(orb);
        this.giop = giop;
        this.operation = operation;
        this.oneway = oneway;
        this.requestId = requestId;
        this.target = target;
        this.request = request;
        this.ior = ior;
        conn = giop.getConnection(ior);
        writeHeader();
    }

    private void writeHeader() {
        // Resets to the start so that a rewrite replaces the old header. The minor version that
        // giop.writeHeader returns then decides the rest of the layout.
        pos = 0;
        giopMinor = giop.writeHeader(this, ior, 0);
        // GIOP 1.0 and 1.1 put service contexts before the request id; 1.2 puts them after the
        // operation.
        if (giopMinor < 2) {
            writeServiceContexts();
        }
        write_ulong(requestId);
        // This octet is response_expected before GIOP 1.2 and response_flags from 1.2, so a
        // two-way request needs a different value in each; a one-way request sends 0 in both.
        write_octet((byte) (oneway ? 0 : giopMinor < 2 ? 1 : 3));
        if (giopMinor > 0) {
            // GIOP 1.1 and 1.2 have three reserved octets here; 1.0 has none.
            write_octet_array(new byte[3], 0, 3);
        }
        giop.writeTarget(this, giopMinor, ior, conn);
        write_string(operation);
        if (giopMinor < 2) {
            write_ulong(0); // requesting principal
        } else {
            writeServiceContexts();
            // GIOP 1.2 aligns the body to 8. Padding now, with no data, makes bodyStart the
            // aligned start, so the stub's first argument and a replayed body both begin there.
            reserve(8, 0);
        }
        bodyStart = pos;
    }

    private void writeServiceContexts() {
        // Code sets are sent until the connection records that its initial request contexts went
        // out; after that the context list has a count of 0.
        boolean codeSets = !conn.isPostInitialRequestContexts();
        write_ulong(codeSets ? 1 : 0);
        if (codeSets) {
            // Context id 1, with CODE_SETS as the context data.
            write_ulong(1);
            writeOctets(CODE_SETS);
        }
    }

    public ClientResponse invoke() {
        // Connection.send waits for the reply only for two-way requests, so a one-way call returns
        // null.
        byte[] reply = conn.send(this, oneway);
        return oneway ? null : new ClientResponseReader(orb, conn, reply);
    }

    /**
     * Readdresses the request to the IOR, its arguments kept. A failure to connect is kept for
     * throwCachedException, so that the next send attempt meets it.
     */
    public void reInvoke(IOR ior) {
        try {
            conn = giop.getConnection(ior);
        } catch (SystemException e) {
            cachedException = e;
            return;
        }
        // The arguments are copied before writeHeader resets pos and overwrites the buffer. The
        // new header may differ in length, so the body is appended after it rather than left in
        // place.
        byte[] body = Arrays.copyOfRange(buf, bodyStart, pos);
        this.ior = ior;
        writeHeader();
        write_octet_array(body, 0, body.length);
    }

    public void throwCachedException() {
        SystemException e = cachedException;
        // Cleared before it is thrown, so each cached failure is thrown at most once.
        cachedException = null;
        if (e != null) {
            throw e;
        }
    }

    public boolean isOneWay() { return oneway; }

    public boolean isMarshalComplete() { return true; }

    public boolean isFragmentable() { return false; }

    public boolean isFirstFragSent() { return false; }

    public void releaseBuffer() { buf = null; }

    public int getRetryCount() { return retryCount; }

    public void setRetryCount(int count) { retryCount = count; }

    public void incRetryCount() { retryCount++; }

    public IOR getRetryIOR() { return retryIOR; }

    public void setRetryIOR(IOR ior) { retryIOR = ior; }

    public long getMarshalStartTime() { return marshalStartTime; }

    public void setMarshalStartTime(long time) { marshalStartTime = time; }

    /**
     * Created on first use and then reused, so every interceptor call for this request sees the
     * same info object.
     */
    public ClientRequestInfoImpl getClientRequestInfo() {
        if (info == null) {
            info = new ClientRequestInfoImpl(this);
        }
        return info;
    }

    public int getRequestId() { return requestId; }

    public String getOperation() { return operation; }

    public org.omg.CORBA.Object getTarget() { return target; }

    /**
     * The DII request being sent, or null.
     */
    public Request getRequest() { return request; }

    /**
     * The IOR the request goes to.
     */
    public IOR getIOR() { return ior; }
}
