/*
 * Finds ORBInitializer classes from ORB property names and makes them through ORB.newInstance. It
 * runs every pre_init before any post_init and passes itself to both as the ORBInitInfo.
 * Initializers register client request interceptors through it. The receive-point iterators then
 * call those interceptors, last registered first, with the request's ClientRequestInfoImpl. An
 * exception thrown by one interceptor, ForwardRequest included, ends the loop and reaches the
 * caller. The other ORBInitInfo services throw NO_IMPLEMENT.
 */
package com.ibm.rmi.pi;

import com.ibm.rmi.corba.ORB;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.IOP.CodecFactory;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.PolicyFactory;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * Runs the ORBInitializers named by the ORB properties org.omg.PortableInterceptor.ORBInitializerClass.*,
 * as their ORBInitInfo, and the client request interceptors they register.
 */
public class InterceptorManager extends LocalObject implements ORBInitInfo {

    private static final String INITIALIZER_PREFIX = "org.omg.PortableInterceptor.ORBInitializerClass.";

    private final String[] args;
    /**
     * Interceptors in registration order; the iterators walk this list backward.
     */
    private final List<ClientRequestInterceptor> clientInterceptors = new ArrayList<>();
    /**
     * One PICurrent per manager, which itself keeps separate state for each thread.
     */
    private final CurrentImpl piCurrent = new CurrentImpl();

    public InterceptorManager(String[] args, Properties props) {
        this.args = args;
        List<ORBInitializer> initializers = new ArrayList<>();
        for (String name : props.stringPropertyNames()) {
            if (name.startsWith(INITIALIZER_PREFIX)) {
                // The class name is the part of the property name after the prefix, not the
                // property value: a property named with the prefix followed by a.b.Init makes an
                // a.b.Init. The property names come from a set, so the initializers run in no
                // fixed order.
                initializers.add((ORBInitializer) ORB.newInstance(name.substring(INITIALIZER_PREFIX.length())));
            }
        }
        // Every initializer's pre_init finishes before the first post_init starts, so none sees
        // another that is only half initialized.
        initializers.forEach(initializer -> initializer.pre_init(this));
        initializers.forEach(initializer -> initializer.post_init(this));
    }

    public boolean haveClientInterceptors() { return !clientInterceptors.isEmpty(); }

    // Receiving points run in the reverse order of registration.

    public void iterateReceiveReply(ClientRequestInfoImpl info) {
        for (int i = clientInterceptors.size() - 1; i >= 0; i--) {
            // Each receive_reply call sees the same info object, so state that one interceptor
            // reads is state the caller set.
            clientInterceptors.get(i).receive_reply(info);
        }
    }

    /**
     * A ForwardRequest from one interceptor ends the loop, so the interceptors registered before
     * it are not called.
     */
    public void iterateReceiveException(ClientRequestInfoImpl info) throws ForwardRequest {
        for (int i = clientInterceptors.size() - 1; i >= 0; i--) {
            clientInterceptors.get(i).receive_exception(info);
        }
    }

    public void iterateReceiveOther(ClientRequestInfoImpl info) throws ForwardRequest {
        for (int i = clientInterceptors.size() - 1; i >= 0; i--) {
            clientInterceptors.get(i).receive_other(info);
        }
    }

    public CurrentImpl getPICurrent() { return piCurrent; }

    public void add_client_request_interceptor(ClientRequestInterceptor interceptor) { clientInterceptors.add(interceptor); }

    /**
     * Returns the ORB's argument array as it was given, not a copy.
     */
    public String[] arguments() { return args; }

    public String orb_id() { return ""; }

    public CodecFactory codec_factory() { throw new NO_IMPLEMENT(); }

    public void register_initial_reference(String id, org.omg.CORBA.Object obj) { throw new NO_IMPLEMENT(); }

    public org.omg.CORBA.Object resolve_initial_references(String id) { throw new NO_IMPLEMENT(); }

    public void add_server_request_interceptor(ServerRequestInterceptor interceptor) { throw new NO_IMPLEMENT(); }

    public void add_ior_interceptor(IORInterceptor interceptor) { throw new NO_IMPLEMENT(); }

    public int allocate_slot_id() { throw new NO_IMPLEMENT(); }

    public void register_policy_factory(int type, PolicyFactory factory) { throw new NO_IMPLEMENT(); }
}
