/*
 * Dispatches Greeter requests by operation name in _invoke, reading each argument from the request
 * stream and writing any result to the reply. startServer prepares a server ORB whose RootPOA
 * dispatches requests at once, so a caller can make references right after it returns.
 */
package example;

import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.Servant;

/**
 * The Greeter servant, run by a GlassFish server ORB.
 */
public class GreeterServant extends Servant implements InvokeHandler {

    /**
     * The texts of the one-way notes that arrived.
     */
    public final BlockingQueue<String> notes = new LinkedBlockingQueue<>();

    /**
     * The only repository id this servant reports.
     */
    public String[] _all_interfaces(POA poa, byte[] objectId) { return new String[] {GreeterStub.ID}; }

    public OutputStream _invoke(String operation, InputStream in, ResponseHandler handler) {
        switch (operation) {
            case "greet":
                OutputStream out = handler.createReply();
                out.write_string("Hello, " + in.read_string());
                return out;
            case "note":
                // The text is queued for tests or the example to poll, since a one-way caller gets
                // no result back.
                notes.add(in.read_string());
                return handler.createReply();
            default:
                // Unknown names raise BAD_OPERATION with the name as message and completion status
                // COMPLETED_NO.
                throw new BAD_OPERATION(operation);
        }
    }

    /**
     * Starts a GlassFish server ORB on 127.0.0.1, its RootPOA active.
     */
    public static ORB startServer() throws Exception {
        Properties props = new Properties();
        props.setProperty("com.sun.corba.ee.ORBServerHost", "127.0.0.1");
        ORB server = ORB.init(new String[0], props);
        // The POA manager starts in the holding state, which queues requests; activation lets them
        // be dispatched.
        POAHelper.narrow(server.resolve_initial_references("RootPOA")).the_POAManager().activate();
        return server;
    }
}
