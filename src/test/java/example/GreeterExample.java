/*
 * Runs server and client ORBs in one JVM, handing the reference from one to the other as a string,
 * the way it would travel between processes. Every greeting is a two-way call printed as it
 * returns, and the single note is one-way.
 */
package example;

import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.omg.CORBA.ORB;
import org.omg.PortableServer.POAHelper;

/**
 * Starts a GlassFish server with a Greeter, then through this ORB greets each name given and sends a note.
 */
public class GreeterExample {

    public static void main(String[] args) throws Exception {
        GreeterServant servant = new GreeterServant();
        ORB server = GreeterServant.startServer();
        // servant_to_reference activates the servant implicitly under the RootPOA.
        String ior = server.object_to_string(
            POAHelper.narrow(server.resolve_initial_references("RootPOA")).servant_to_reference(servant));

        Properties props = new Properties();
        props.setProperty("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        ORB client = ORB.init(new String[0], props);
        GreeterStub greeter = GreeterStub.narrow(client.string_to_object(ior));
        for (String name : args) {
            System.out.println(greeter.greet(name));
        }
        greeter.note("one-way from the client");
        // Nothing answers the one-way note, so the queue is polled for up to ten seconds; null is
        // printed if the note has not arrived.
        System.out.println("The servant got the note: " + servant.notes.poll(10, TimeUnit.SECONDS));
        server.shutdown(true);
        server.destroy();
    }
}
