/*
 * Runs stubs that use the client ORB com.ibm.CORBA.iiop.ORB against one server ORB hosting a
 * single TestServant for the whole class. startServer must run first, because it fills the static
 * server, root, servant and ior that every test shares; stopServer shuts that ORB down after all
 * tests. Each test builds its own client ORB through client, sends requests through a stub,
 * through call or through DII, and checks replies, exceptions, forwards, retries, failover and
 * interceptor callbacks. The client ORB creates plugins and the interceptor from class names, so
 * they report to the tests through static fields.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ClientSubcontract;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.WLMPlugin;
import com.ibm.rmi.iiop.CDROutputStream;
import example.GreeterServant;
import example.GreeterStub;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.CORBA.Request;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.UnknownUserException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.UnknownException;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableServer.ForwardRequest;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantLocator;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;
import org.omg.PortableServer.ServantRetentionPolicyValue;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Stubs with a ClientDelegate against a GlassFish server ORB.
 */
public class ClientDelegateTest {

    /**
     * Written into the codebase component of references built by reference, and expected back from
     * _get_codebase in objectOperations.
     */
    static final String CODEBASE = "http://localhost/classes/";

    static ORB server;
    static POA root;
    static TestServant servant;
    /**
     * Stringified reference to servant under the RootPOA; most tests start from it.
     */
    static String ior;

    @BeforeClass
    public static void startServer() throws Exception {
        server = GreeterServant.startServer();
        root = POAHelper.narrow(server.resolve_initial_references("RootPOA"));
        servant = new TestServant();
        // The RootPOA has implicit activation, so servant_to_reference activates the servant under
        // an id the POA picks.
        ior = server.object_to_string(root.servant_to_reference(servant));
    }

    @AfterClass
    public static void stopServer() {
        // shutdown(true) waits for requests in progress to finish before destroy releases the ORB.
        server.shutdown(true);
        server.destroy();
    }

    /**
     * Each call yields a new client ORB, so properties and plugins set here affect only the
     * references that ORB makes.
     */
    static ORB client(String... properties) {
        Properties props = new Properties();
        props.setProperty("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        // Arguments come in key, value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // at properties[i + 1].
        for (int i = 0; i < properties.length; i += 2) {
            props.setProperty(properties[i], properties[i + 1]);
        }
        return ORB.init(new String[0], props);
    }

    // A stub's two-way call with a string argument and a string result
    static String call(org.omg.CORBA.Object target, String operation, String argument) throws ApplicationException {
        // A RemarshalException means the delegate wants the request sent again, so the loop opens
        // a new request stream and rewrites the argument; every other exception,
        // ApplicationException included, goes to the caller.
        for (;;) {
            try {
                OutputStream out = ((ObjectImpl) target)._request(operation, true);
                out.write_string(argument);
                return ((ObjectImpl) target)._invoke(out).read_string();
            } catch (RemarshalException e) {
                // again
            }
        }
    }

    @Test
    public void twoWayAndOneWayCallsReachTheServant() throws Exception {
        // The plugin is named by class, so the client ORB creates its own Reports and the test
        // reads the static count.
        GreeterStub greeter = GreeterStub.narrow(client("com.ibm.CORBA.PMIPlugin", Reports.class.getName()).string_to_object(ior));
        assertEquals("Hello, Ada", greeter.greet("Ada"));
        greeter.note("one-way");
        // The note is one-way and gets no reply, so the test waits up to ten seconds for the
        // servant to queue it.
        assertEquals("one-way", servant.notes.poll(10, SECONDS));
        // One postRequestMarshalling per request, so greet and note make 2; no other test loads
        // Reports, so the count starts at zero.
        assertEquals(2, Reports.count.get());
    }

    public static class Reports implements PMIPlugin {
        static final AtomicInteger count = new AtomicInteger();

        public void postRequestMarshalling(long time) { count.incrementAndGet(); }
    }

    @Test
    public void serverExceptionsReachTheCaller() throws Exception {
        org.omg.CORBA.Object target = client().string_to_object(ior);
        try {
            // The servant answers refuse with a user-exception reply holding the repository id and
            // then the argument.
            call(target, "refuse", "not today");
            fail();
        } catch (ApplicationException e) {
            assertEquals(TestServant.REFUSED, e.getId());
            // The reply body starts with the repository id, so two reads give REFUSED and then the
            // argument that was sent.
            assertEquals(TestServant.REFUSED, e.getInputStream().read_string());
            assertEquals("not today", e.getInputStream().read_string());
        }
        try {
            // GreeterServant throws BAD_OPERATION(String) for unknown names, and that constructor
            // sets COMPLETED_NO.
            call(target, "nosuch", "");
            fail();
        } catch (BAD_OPERATION e) {
            assertEquals(CompletionStatus.COMPLETED_NO, e.completed);
        }
        try {
            // The servant's UnknownException wraps an IllegalStateException; the client must
            // rebuild it with the same message.
            call(target, "boom", "now");
            fail();
        } catch (UnknownException e) {
            assertTrue(e.originalEx instanceof IllegalStateException);
            assertEquals("boom: now", e.originalEx.getMessage());
        }
    }

    @Test
    public void locationForwardReachesTheRealServant() throws Exception {
        // NON_RETAIN with USE_SERVANT_MANAGER makes the POA ask a ServantLocator on every request,
        // so Forwarder handles each call.
        POA forwarder = root.create_POA("forwarder", root.the_POAManager(), new Policy[] {
            root.create_request_processing_policy(RequestProcessingPolicyValue.USE_SERVANT_MANAGER),
            root.create_servant_retention_policy(ServantRetentionPolicyValue.NON_RETAIN)});
        forwarder.set_servant_manager(new Forwarder(root.servant_to_reference(servant)));
        // Object id {1} has no servant; every request to it is forwarded to servant's reference.
        String forwarding = server.object_to_string(forwarder.create_reference_with_id(new byte[] {1}, GreeterStub.ID));
        assertEquals("Hello, Ada", GreeterStub.narrow(client().string_to_object(forwarding)).greet("Ada"));
        // A second client with com.ibm.CORBA.LocateRequest set must follow the same forward and
        // reach the servant.
        ORB locating = client("com.ibm.CORBA.LocateRequest", "true");
        assertEquals("Hello, Linus", GreeterStub.narrow(locating.string_to_object(forwarding)).greet("Linus"));
    }

    /**
     * preinvoke never returns a servant: each request raises ForwardRequest, which the POA answers
     * with a location forward to target.
     */
    static class Forwarder extends LocalObject implements ServantLocator {
        final org.omg.CORBA.Object target;

        Forwarder(org.omg.CORBA.Object target) { this.target = target; }

        public Servant preinvoke(byte[] id, POA poa, String operation, CookieHolder cookie) throws ForwardRequest {
            throw new ForwardRequest(target);
        }

        public void postinvoke(byte[] id, POA poa, String operation, Object cookie, Servant servant) {
        }
    }

    @Test
    public void retriesResendWhatFailedCompletedNo() throws Exception {
        // flakyCalls is shared by the whole class, so it is reset to make the first call here odd.
        servant.flakyCalls.set(0);
        ORB retrying = client("com.ibm.CORBA.RequestRetriesCount", "1", "com.ibm.CORBA.RequestRetriesDelay", "10",
            "com.ibm.CORBA.LocateRequest", "true"); // located again: the retry is remarshalled
        // Call 1 makes the count 1, odd, so the servant throws TRANSIENT minor 3 COMPLETED_NO; the
        // one allowed retry makes it 2, even, and is answered as greet.
        assertEquals("Hello, Ada", call(retrying.string_to_object(ior), "flaky", "Ada"));
        try {
            // This client has no retry properties, so call 3, odd again, passes its TRANSIENT to
            // the caller with minor 3.
            call(client().string_to_object(ior), "flaky", "Ada");
            fail();
        } catch (TRANSIENT e) {
            assertEquals(3, e.minor);
        }
    }

    // An IOR of a Greeter on the server's host with the GIOP minor version, port and object key; from
    // GIOP 1.1 on it names a codebase
    static String reference(int minor, int port, byte[] key) {
        // Codebase component data: byte-order octet 0 (big-endian), then the URL string.
        CDROutputStream codebase = new CDROutputStream(null);
        codebase.write_octet((byte) 0);
        codebase.write_string(CODEBASE);
        CDROutputStream profile = new CDROutputStream(null);
        // Profile body starts with byte-order octet 0 and IIOP version 1.minor.
        profile.write_octet_array(new byte[] {0, 1, (byte) minor}, 0, 3);
        // The host is copied from the live server's profile, so only port and key differ from a
        // real reference.
        profile.write_string(new IOR(ior).getProfile().getHost());
        profile.write_ushort((short) port);
        profile.writeOctets(key);
        // IIOP 1.0 profile bodies have no component list, so components are written only for minor
        // 1 and up.
        if (minor > 0) {
            // One tagged component, tag 25, whose data is the codebase encapsulation built above.
            profile.write_ulong(1);
            profile.write_ulong(25);
            profile.writeOctets(codebase.toByteArray());
        }
        CDROutputStream out = new CDROutputStream(null);
        // The IOR encapsulation: byte-order octet, type id, then one profile with tag 0, the IIOP
        // profile tag, and its body.
        out.write_octet((byte) 0);
        out.write_string(GreeterStub.ID);
        out.write_ulong(1);
        out.write_ulong(0);
        out.writeOctets(profile.toByteArray());
        // A stringified IOR is the text IOR: followed by two hex digits per byte.
        return "IOR:" + HexFormat.of().formatHex(out.toByteArray());
    }

    // A server that is gone: nothing listens on its port
    static String unreachable() throws IOException {
        // Port 0 lets the system pick a free port; the socket closes when the try ends, so nothing
        // accepts connections there.
        try (ServerSocket socket = new ServerSocket(0)) {
            return reference(2, socket.getLocalPort(), new byte[] {1});
        }
    }

    @Test
    public void olderGIOPVersionsReachTheServant() throws Exception {
        // Port and object key are those of ior, but the reference is rebuilt as IIOP 1.0 and then
        // 1.1; target keeps the 1.1 one after the loop.
        IOR.Profile profile = new IOR(ior).getProfile();
        org.omg.CORBA.Object target = null;
        for (int minor = 0; minor < 2; minor++) {
            target = client().string_to_object(reference(minor, profile.getPort(), profile.getObjectKey()));
            assertEquals("Hello, Ada", call(target, "greet", "Ada"));
        }
        try {
            call(target, "boom", "now"); // GIOP 1.1: its wstrings, its fragments
            fail();
        } catch (UnknownException e) {
            assertEquals("boom: now", e.originalEx.getMessage());
        }
    }

    @Test
    public void unreachableServerIsTransientUnlessWLMFailsOver() throws Exception {
        String gone = unreachable();
        try {
            // A plain client turns the refused connection into TRANSIENT with the COMM_FAILURE as
            // its cause.
            call(client().string_to_object(gone), "greet", "Ada");
            fail();
        } catch (TRANSIENT e) {
            assertTrue(e.getCause() instanceof COMM_FAILURE);
        }
        // Set before the call: Failover replaces any failing target other than backup with backup,
        // the live server.
        Failover.backup = new IOR(ior);
        // The attempt on gone fails, handleRemoteException returns backup, and the call is sent
        // again to it.
        assertEquals("Hello, Ada", call(client("com.ibm.CORBA.WLMPlugin", Failover.class.getName()).string_to_object(gone), "greet", "Ada"));
        // postInvoke stored the IOR that answered.
        assertTrue(Failover.answered.isEquivalent(Failover.backup));
    }

    public static class Failover implements WLMPlugin {
        static IOR backup;
        static IOR answered;

        public boolean initialize(ClientSubcontract subcontract, IOR ior) { return true; }

        public IOR getNextTarget(ClientSubcontract subcontract, IOR ior) { return ior; }

        /**
         * Compared by identity: a failure on backup itself yields null rather than backup again.
         */
        public IOR handleRemoteException(ClientSubcontract subcontract, IOR ior, SystemException e) {
            return ior == backup ? null : backup;
        }

        public void postInvoke(ClientSubcontract subcontract, IOR ior) { answered = ior; }
    }

    @Test
    public void interceptorsSeeRepliesExceptionsAndForward() throws Exception {
        // The standard initializer property prefix with the class name appended, value empty,
        // makes the client ORB create Recorder and run its initializer.
        ORB client = client("org.omg.PortableInterceptor.ORBInitializerClass." + Recorder.class.getName(), "");
        org.omg.CORBA.Object target = client.string_to_object(ior);
        call(target, "greet", "Ada");
        try {
            call(target, "nosuch", "");
            fail();
        } catch (BAD_OPERATION e) {
            // recorded
        }
        // The one-way note is logged with reply status 0.
        GreeterStub.narrow(target).note("one-way");
        // Must be set before the next call: receive_exception forwards OBJECT_NOT_EXIST to this
        // target.
        Recorder.forward = target;
        // create_reference makes a reference whose object id has no active servant, so the server
        // answers OBJECT_NOT_EXIST.
        String missing = server.object_to_string(root.create_reference(GreeterStub.ID));
        assertEquals("Hello, Ada", call(client.string_to_object(missing), "greet", "Ada"));
        // Reply status numbers follow PortableInterceptor: 0 SUCCESSFUL, 1 SYSTEM_EXCEPTION, 3
        // LOCATION_FORWARD; the forward shows as greet 3 before the forwarded greet 0.
        assertEquals(List.of("greet 0", "nosuch 1 IDL:omg.org/CORBA/BAD_OPERATION:1.0", "note 0",
            "greet 1 IDL:omg.org/CORBA/OBJECT_NOT_EXIST:1.0", "greet 3", "greet 0"), Recorder.seen);
    }

    /**
     * The client ORB creates this from the property, so its log and forward target are static for
     * the test to reach.
     */
    public static class Recorder extends LocalObject implements ORBInitializer, ClientRequestInterceptor {
        static final List<String> seen = new ArrayList<>();
        static org.omg.CORBA.Object forward;

        public void pre_init(ORBInitInfo info) {
        }

        /**
         * Registers this same instance as the client interceptor; an exception from registration
         * becomes an AssertionError that stops ORB creation.
         */
        public void post_init(ORBInitInfo info) {
            try {
                info.add_client_request_interceptor(this);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        public String name() { return "recorder"; }

        public void destroy() {
        }

        public void send_request(ClientRequestInfo info) {
        }

        public void send_poll(ClientRequestInfo info) {
        }

        /**
         * Logs operation and reply status.
         */
        public void receive_reply(ClientRequestInfo info) { seen.add(info.operation() + " " + info.reply_status()); }

        /**
         * Logs operation, status and exception id; only OBJECT_NOT_EXIST is turned into a forward.
         */
        public void receive_exception(ClientRequestInfo info) throws org.omg.PortableInterceptor.ForwardRequest {
            seen.add(info.operation() + " " + info.reply_status() + " " + info.received_exception_id());
            if (info.received_exception_id().contains("OBJECT_NOT_EXIST")) {
                // Throwing the interceptor ForwardRequest makes the ORB resend the request to
                // forward.
                throw new org.omg.PortableInterceptor.ForwardRequest(forward);
            }
        }

        /**
         * Logs outcomes other than replies and exceptions, such as the location forward.
         */
        public void receive_other(ClientRequestInfo info) { seen.add(info.operation() + " " + info.reply_status()); }
    }

    @Test
    public void objectOperations() throws Exception {
        ORB client = client();
        GreeterStub greeter = GreeterStub.narrow(client.string_to_object(ior));
        // The first answer for each id comes from the servant's _all_interfaces, counted in
        // typeQueries.
        assertTrue(greeter._is_a(TestServant.BASE));
        assertFalse(greeter._is_a("IDL:example/Other:1.0"));
        int asked = servant.typeQueries.get();
        assertTrue(greeter._is_a(TestServant.BASE)); // from the cache
        assertFalse(greeter._is_a("IDL:example/Other:1.0"));
        // Asking the same two ids again must not reach the servant, so typeQueries stays at asked.
        assertEquals(asked, servant.typeQueries.get());
        assertFalse(greeter._non_existent());
        try {
            greeter._get_interface_def();
            fail();
        } catch (NO_IMPLEMENT e) {
            // what the GlassFish server answers
        }
        // self returns the servant's own reference, which the client must unmarshal as an
        // ObjectImpl with a ClientDelegate.
        ObjectImpl self = (ObjectImpl) greeter._invoke(greeter._request("self", true)).read_Object();
        assertTrue(self._get_delegate() instanceof ClientDelegate);
        assertTrue(self._is_equivalent(greeter));
        // Equivalent references must give the same hash for the same bound.
        assertEquals(greeter._hash(1000), self._hash(1000));
        // Writing the reference back out must give the exact string it came from.
        assertEquals(ior, client.object_to_string(greeter));
        // The reference from unreachable carries CODEBASE in its component; reading it succeeds
        // though no server answers.
        assertEquals(CODEBASE, ((org.omg.CORBA_2_3.portable.ObjectImpl) client.string_to_object(unreachable()))._get_codebase());

        GreeterServant other = new GreeterServant();
        String deactivated = server.object_to_string(root.servant_to_reference(other));
        // Deactivating the object leaves its reference with no servant, so _non_existent must be
        // true.
        root.deactivate_object(root.servant_to_id(other));
        assertTrue(client.string_to_object(deactivated)._non_existent());
    }

    @Test
    public void diiRequests() throws Exception {
        ORB client = client();
        org.omg.CORBA.Object target = client.string_to_object(ior);
        // DII: arguments, return type and result travel as Any values.
        Request request = target._request("greet");
        request.add_in_arg().insert_string("Ada");
        request.set_return_type(client.get_primitive_tc(TCKind.tk_string));
        request.invoke();
        assertEquals("Hello, Ada", request.return_value().extract_string());

        Request deferred = target._request("greet");
        deferred.add_in_arg().insert_string("Linus");
        deferred.set_return_type(client.get_primitive_tc(TCKind.tk_string));
        // send_deferred returns at once; get_response waits for the reply before return_value is
        // read.
        deferred.send_deferred();
        deferred.get_response();
        assertEquals("Hello, Linus", deferred.return_value().extract_string());

        Request refused = target._request("refuse");
        refused.add_in_arg().insert_string("not today");
        // Declaring a user-exception TypeCode with REFUSED's id and one string member lets invoke
        // return normally and report the reply in env as UnknownUserException.
        refused.exceptions().add(client.create_exception_tc(TestServant.REFUSED, "Refused",
            new StructMember[] {new StructMember("reason", client.get_primitive_tc(TCKind.tk_string), null)}));
        refused.invoke();
        UnknownUserException e = (UnknownUserException) refused.env().exception();
        assertEquals(TestServant.REFUSED, e.except.type().id());
    }
}
