/*
 * Parses a received GIOP Reply or LocateReply in the constructor, leaving pos at the start of the
 * body for the stub to read. The version and flag octets of the message header set giopMinor and
 * the byte order, and the type octet chooses the Reply or LocateReply layout. Service contexts are
 * read before or after the request id and status, according to the version. A system exception, a
 * forwarding IOR or an addressing disposition is decoded from the body here, so the matching
 * accessors only return stored values.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IIOPInputStream;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.rmi.corba.ORB;
import com.sun.corba.ee.impl.misc.ORBUtility;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;

/**
 * A Reply or LocateReply: its header read for its GIOP version, the body left for the stub.
 * A system exception is built from its repository id by GlassFish's ORBUtility (UNKNOWN for other ids).
 */
public class ClientResponseReader extends CDRInputStream implements ClientResponse, IIOPInputStream {

    // LocateReply status as the Reply status of the same meaning
    private static final int[] LOCATE_STATUS = {2, 0, 3, 4, 2, 5};

    private final Connection connection;
    /**
     * Reply status; a LocateReply status is first mapped through LOCATE_STATUS, so the is... tests
     * compare Reply values only.
     */
    private final int replyStatus;
    private ServiceContext[] serviceContexts = new ServiceContext[0];
    private SystemException systemException;
    private IOR forwardedIOR;
    private short addressingDisposition;

    public ClientResponseReader(ORB orb, Connection connection, byte[] message) {
        super(orb, message, message.length);
        this.connection = connection;
        // Octets 4 and 5 hold the version, octet 6 the flags with bit 0 meaning little-endian, and
        // octet 7 the message type; the reply header starts at offset 12.
        giopMinor = message[5];
        littleEndian = (message[6] & 1) != 0;
        boolean locate = message[7] == 4;
        pos = 12;
        // Only a Reply carries service contexts, and before 1.2 they come first.
        if (!locate && giopMinor < 2) {
            readServiceContexts();
        }
        read_ulong(); // request id
        int status = read_ulong();
        // Reading the raw status before mapping it lets the test below still see the LocateReply
        // value.
        replyStatus = locate ? LOCATE_STATUS[status] : status;
        if (!locate && giopMinor >= 2) {
            readServiceContexts();
        }
        if (giopMinor >= 2) {
            // GIOP 1.2 aligns the body to 8 from the message start: pos 21 becomes 24. The result
            // is capped at size, so a reply that ends at its header does not put pos past the end.
            pos = Math.min(size, (pos + 7) & ~7);
        }
        // A LocateReply status of 0 means the object is unknown, and it is reported as
        // OBJECT_NOT_EXIST.
        if (locate && status == 0) {
            systemException = new OBJECT_NOT_EXIST("UNKNOWN_OBJECT", 0, CompletionStatus.COMPLETED_NO);
        } else if (replyStatus == 2) {
            // The exception body is consumed here, so pos ends after it.
            systemException = ORBUtility.readSystemException(this);
        } else if (isLocationForward()) {
            forwardedIOR = new IOR(this);
        } else if (isNeedsAddressingMode()) {
            addressingDisposition = read_short();
        }
    }

    private void readServiceContexts() {
        serviceContexts = new ServiceContext[read_ulong()];
        for (int i = 0; i < serviceContexts.length; i++) {
            serviceContexts[i] = new ServiceContext(read_ulong(), readOctets());
        }
    }

    public boolean isLocationForward() { return replyStatus == 3 || replyStatus == 4; }

    public IOR getForwardedIOR() { return forwardedIOR; }

    public boolean isSystemException() { return systemException != null; }

    public SystemException getSystemException() { return systemException; }

    public boolean isUserException() { return replyStatus == 1; }

    /**
     * Reads the repository id that opens a user exception body and then restores pos, so the stub
     * can still read the whole exception.
     */
    public String peekUserExceptionId() {
        int at = pos;
        String id = read_string();
        pos = at;
        return id;
    }

    public boolean isNeedsAddressingMode() { return replyStatus == 5; }

    public short getAddressingDisposition() { return addressingDisposition; }

    public ServiceContext getServiceContext(int id) {
        for (ServiceContext context : serviceContexts) {
            if (context.getId() == id) {
                return context;
            }
        }
        return null;
    }

    public ServiceContext[] getServiceContextList() { return serviceContexts; }

    public int getGIOPMajor() { return buf[4]; }

    public int getGIOPMinor() { return giopMinor; }

    public Connection getConnection() { return connection; }
}
