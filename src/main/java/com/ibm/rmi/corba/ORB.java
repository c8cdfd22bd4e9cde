/*
 * Base client ORB. set_parameters stores the properties and builds the InterceptorManager, and the
 * property getters read their settings from that Properties object on each call. iorToObject
 * creates references by attaching a ClientDelegate bound to this ORB, and objectToIOR turns them
 * back into IORs; string forms go through IOR. The NVList, Any, TypeCode and stream factories
 * delegate to the org.omg.CORBA.ORB.init() singleton. The initial-service and multiple-request
 * operations throw NO_IMPLEMENT. Because iorToObject casts this to com.ibm.CORBA.iiop.ORB, only
 * that subclass can create references.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.pi.InterceptorManager;

import java.util.Properties;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.Request;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;

/**
 * The client ORB: object references with a ClientDelegate, the properties it reads, its GIOP and
 * interceptors. TypeCodes, Anys, NVLists and the like come from the GlassFish ORB singleton.
 */
public abstract class ORB extends org.omg.CORBA_2_3.ORB {

    /**
     * Replaced by set_parameters only when a non-null set is given. com.ibm.CORBA.iiop.ORB reads
     * its plug-in class names from it after calling super.set_parameters.
     */
    protected Properties props = new Properties();
    /**
     * Created together with the ORB, before set_parameters runs. It holds the per-endpoint
     * connection table that every reference of this ORB shares.
     */
    private final ClientGIOP clientGIOP = new ClientGIOP(this);
    /**
     * Null until set_parameters runs.
     */
    private InterceptorManager interceptorManager;

    protected void set_parameters(String[] args, Properties props) {
        if (props != null) {
            this.props = props;
        }
        // Built even when props is null, from the default empty Properties, so any set_parameters
        // call leaves this non-null.
        interceptorManager = new InterceptorManager(args, this.props);
    }

    /**
     * The applet is ignored; the call becomes set_parameters with an empty argument array.
     */
    @SuppressWarnings("removal")
    protected void set_parameters(java.applet.Applet app, Properties props) { set_parameters(new String[0], props); }

    /**
     * Creates an instance of the named class; null for no name.
     */
    public static Object newInstance(String className) {
        try {
            // Needs an accessible no-argument constructor. A null name skips loading entirely,
            // which is how an unset plug-in property becomes a null plug-in.
            return className == null ? null : Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // Any reflective failure, including an exception thrown by the constructor, is
            // rethrown as INITIALIZE with COMPLETED_NO and with the original failure as its cause.
            throw (INITIALIZE) new INITIALIZE(e.toString(), 0, CompletionStatus.COMPLETED_NO).initCause(e);
        }
    }

    /**
     * com.ibm.CORBA.LocateRequest: send a LocateRequest before the first request on a reference.
     */
    public boolean getLocateRequest() { return Boolean.parseBoolean(props.getProperty("com.ibm.CORBA.LocateRequest")); }

    /**
     * com.ibm.CORBA.RequestRetriesCount: how often a request that failed with COMM_FAILURE, TRANSIENT or
     * NO_RESOURCES, COMPLETED_NO, is sent again.
     */
    public int getRequestRetriesCount() { return Integer.parseInt(props.getProperty("com.ibm.CORBA.RequestRetriesCount", "0")); }

    /**
     * com.ibm.CORBA.RequestRetriesDelay: milliseconds to wait before a retry.
     */
    public int getRequestRetriesDelay() { return Integer.parseInt(props.getProperty("com.ibm.CORBA.RequestRetriesDelay", "0")); }

    /**
     * False: this ORB has its own IIOP transport only.
     */
    public boolean useChannelFramework() { return false; }

    public ClientGIOP getClientGIOP() { return clientGIOP; }

    public InterceptorManager getInterceptorManager() { return interceptorManager; }

    /**
     * Streams made here carry this ORB, which read_Object needs in order to build references.
     */
    public CDRInputStream newInputStream(byte[] data, int size) { return new com.ibm.rmi.iiop.CDRInputStream(this, data, size); }

    /**
     * The IOR of a reference: its delegate's, or for another ORB's reference, through that ORB.
     */
    public IOR objectToIOR(org.omg.CORBA.Object obj) {
        // A reference that is not an ObjectImpl fails this cast with ClassCastException.
        ObjectImpl stub = (ObjectImpl) obj;
        // A delegate of this package's ClientSubcontract type knows its own IOR. With any other
        // delegate, the owning ORB's string form is parsed back into an IOR.
        if (stub._get_delegate() instanceof ClientSubcontract) {
            return ((ClientSubcontract) stub._get_delegate()).marshal();
        }
        return new IOR(stub._orb().object_to_string(obj));
    }

    /**
     * Only the stringified IOR form is accepted, because IOR(String) drops four characters and
     * parses the rest as hex.
     */
    public org.omg.CORBA.Object string_to_object(String str) { return iorToObject(new IOR(str)); }

    /**
     * A reference to the IOR, with a ClientDelegate; null for a nil IOR.
     */
    public org.omg.CORBA.Object iorToObject(IOR ior) {
        // A nil IOR, one with no profiles, gives null instead of a reference.
        if (ior.isNil()) {
            return null;
        }
        ClientDelegate delegate = new ClientDelegate();
        delegate.unmarshal(ior);
        // This cast fails with ClassCastException unless the ORB is a com.ibm.CORBA.iiop.ORB, the
        // subclass that holds the WLM and PMI plug-ins.
        delegate.setOrb((com.ibm.CORBA.iiop.ORB) this);
        // An anonymous stub whose _ids() reports only the IOR's type id, read from the captured
        // ior on each call.
        ObjectImpl obj = new org.omg.CORBA_2_3.portable.ObjectImpl() {
            public String[] _ids() { return new String[] {ior.getTypeId()}; }
        };
        obj._set_delegate(delegate);
        return obj;
    }

    /**
     * Going through object_to_string and then string_to_object gives a new reference with its own
     * ClientDelegate, not the original object.
     */
    public String object_to_string(org.omg.CORBA.Object obj) { return objectToIOR(obj).stringify(); }

    /**
     * Called on every factory use; ORB.init() with no arguments returns the same process-wide
     * singleton each time.
     */
    private static org.omg.CORBA.ORB singleton() { return org.omg.CORBA.ORB.init(); }

    public NVList create_list(int count) { return singleton().create_list(count); }

    public NamedValue create_named_value(String name, Any value, int flags) { return singleton().create_named_value(name, value, flags); }

    public ExceptionList create_exception_list() { return singleton().create_exception_list(); }

    public ContextList create_context_list() { return singleton().create_context_list(); }

    public Environment create_environment() { return singleton().create_environment(); }

    public OutputStream create_output_stream() { return singleton().create_output_stream(); }

    public Any create_any() { return singleton().create_any(); }

    public TypeCode get_primitive_tc(TCKind kind) { return singleton().get_primitive_tc(kind); }

    public TypeCode create_struct_tc(String id, String name, StructMember[] members) { return singleton().create_struct_tc(id, name, members); }

    public TypeCode create_union_tc(String id, String name, TypeCode discriminator, UnionMember[] members) { return singleton().create_union_tc(id, name, discriminator, members); }

    public TypeCode create_enum_tc(String id, String name, String[] members) { return singleton().create_enum_tc(id, name, members); }

    public TypeCode create_alias_tc(String id, String name, TypeCode original) { return singleton().create_alias_tc(id, name, original); }

    public TypeCode create_exception_tc(String id, String name, StructMember[] members) { return singleton().create_exception_tc(id, name, members); }

    public TypeCode create_interface_tc(String id, String name) { return singleton().create_interface_tc(id, name); }

    public TypeCode create_string_tc(int bound) { return singleton().create_string_tc(bound); }

    public TypeCode create_wstring_tc(int bound) { return singleton().create_wstring_tc(bound); }

    public TypeCode create_sequence_tc(int bound, TypeCode element) { return singleton().create_sequence_tc(bound, element); }

    @SuppressWarnings("deprecation")
    public TypeCode create_recursive_sequence_tc(int bound, int offset) { return singleton().create_recursive_sequence_tc(bound, offset); }

    public TypeCode create_array_tc(int length, TypeCode element) { return singleton().create_array_tc(length, element); }

    public String[] list_initial_services() { throw new NO_IMPLEMENT(); }

    public org.omg.CORBA.Object resolve_initial_references(String id) { throw new NO_IMPLEMENT(); }

    public Context get_default_context() { throw new NO_IMPLEMENT(); }

    public void send_multiple_requests_oneway(Request[] requests) { throw new NO_IMPLEMENT(); }

    public void send_multiple_requests_deferred(Request[] requests) { throw new NO_IMPLEMENT(); }

    public boolean poll_next_response() { throw new NO_IMPLEMENT(); }

    public Request get_next_response() { throw new NO_IMPLEMENT(); }
}
