/*
 * Adds to GreeterServant four operations that fail or answer in the ways the client tests check,
 * plus counters those tests read; any other operation falls through to GreeterServant. It reports
 * the Greeter id and BASE as its types.
 */
package com.ibm.rmi.corba;

import example.GreeterServant;
import example.GreeterStub;

import java.util.concurrent.atomic.AtomicInteger;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA.portable.UnknownException;
import org.omg.PortableServer.POA;

/**
 * The Greeter servant with the operations that fail in the ways the tests need.
 */
public class TestServant extends GreeterServant {

    static final String REFUSED = "IDL:example/Refused:1.0";
    static final String BASE = "IDL:example/Base:1.0";

    /**
     * Counts _all_interfaces calls, so a test can see whether a repeated _is_a reached the
     * servant.
     */
    final AtomicInteger typeQueries = new AtomicInteger();
    /**
     * Never reset here, so a test sets it to 0 first.
     */
    final AtomicInteger flakyCalls = new AtomicInteger();

    public String[] _all_interfaces(POA poa, byte[] objectId) {
        typeQueries.incrementAndGet();
        return new String[] {GreeterStub.ID, BASE};
    }

    public OutputStream _invoke(String operation, InputStream in, ResponseHandler handler) {
        switch (operation) {
            case "refuse":
                // User-exception reply body: the repository id first, then the exception's one
                // string member, the caller's argument.
                OutputStream out = handler.createExceptionReply();
                out.write_string(REFUSED);
                out.write_string(in.read_string());
                return out;
            case "boom":
                throw new UnknownException(new IllegalStateException("boom: " + in.read_string()));
            case "flaky": // fails every other call
                // Counts 1, 3, 5 fail with TRANSIENT COMPLETED_NO; 2, 4 are answered.
                if (flakyCalls.incrementAndGet() % 2 == 1) {
                    throw new TRANSIENT(3, CompletionStatus.COMPLETED_NO);
                }
                // The argument is still unread, so greet reads it and replies.
                return super._invoke("greet", in, handler);
            case "self":
                out = handler.createReply();
                // Called during a request, _this_object gives this servant's own reference.
                out.write_Object(_this_object());
                return out;
            default:
                return super._invoke(operation, in, handler);
        }
    }
}
