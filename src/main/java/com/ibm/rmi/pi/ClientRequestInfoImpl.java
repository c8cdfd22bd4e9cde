/*
 * Shows one ClientRequestImpl to client request interceptors at the receive points. The caller
 * sets the state for each point: setReply starts a point and clears any earlier outcome, then
 * setException or setLocationForward records what happened. reply_status, forward_reference and
 * the received_exception methods derive their answers from these fields. Request details come from
 * the ClientRequestImpl, and argument, exception, context and result lists come from its DII
 * Request, which must exist. Operations that are not served here throw CORBA system exceptions.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.rmi.iiop.ClientRequestImpl;
import com.sun.corba.ee.impl.misc.ORBUtility;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NO_RESOURCES;
import org.omg.CORBA.NVList;
import org.omg.CORBA.ParameterMode;
import org.omg.CORBA.Policy;
import org.omg.CORBA.Request;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UserException;
import org.omg.Dynamic.Parameter;
import org.omg.IOP.TaggedComponent;
import org.omg.IOP.TaggedProfile;
import org.omg.Messaging.SYNC_WITH_TRANSPORT;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.InvalidSlot;
import org.omg.PortableInterceptor.LOCATION_FORWARD;
import org.omg.PortableInterceptor.SUCCESSFUL;
import org.omg.PortableInterceptor.SYSTEM_EXCEPTION;
import org.omg.PortableInterceptor.USER_EXCEPTION;

/**
 * A request as client request interceptors see it at the receiving points: its reply, exception or forward.
 * What is not available there raises what the Portable Interceptors specification says.
 */
public class ClientRequestInfoImpl extends LocalObject implements ClientRequestInfo {

    private final ClientRequestImpl request;
    private ClientResponse reply;
    /**
     * The outcome at this point: a UserException reports USER_EXCEPTION, and any other throwable
     * reports SYSTEM_EXCEPTION.
     */
    private Throwable exception;
    /**
     * Kept apart from forward, because a null forward still means forwarded, to the reply's IOR.
     */
    private boolean forwarded;
    private org.omg.CORBA.Object forward;

    public ClientRequestInfoImpl(ClientRequestImpl request) {
        this.request = request;
    }

    /**
     * Starts a receiving point: the reply, or null.
     */
    public void setReply(ClientResponse reply) {
        this.reply = reply;
        // Clears the previous point's outcome so that it does not carry into this one.
        exception = null;
        forwarded = false;
    }

    /**
     * The call goes on to this object; null: to the reply's forwarded IOR.
     */
    public void setLocationForward(org.omg.CORBA.Object forward) {
        this.forward = forward;
        forwarded = true;
        // Also clears exception, because reply_status checks exception first and would otherwise
        // hide the forward.
        exception = null;
    }

    public void setException(Throwable exception) { this.exception = exception; }

    private static BAD_INV_ORDER unavailable() { return new BAD_INV_ORDER(14, CompletionStatus.COMPLETED_NO); }

    private Request dii() {
        // Only DII calls carry a Request; other calls have no argument or result lists to show.
        if (request.getRequest() == null) {
            throw new NO_RESOURCES("not a DII request", 1, CompletionStatus.COMPLETED_NO);
        }
        return request.getRequest();
    }

    public int request_id() { return request.getRequestId(); }

    public String operation() { return request.getOperation(); }

    public boolean response_expected() { return !request.isOneWay(); }

    public short sync_scope() { return SYNC_WITH_TRANSPORT.value; }

    public org.omg.CORBA.Object target() { return request.getTarget(); }

    public org.omg.CORBA.Object effective_target() { return request.orb().iorToObject(request.getIOR()); }

    public short reply_status() {
        if (exception != null) {
            return exception instanceof UserException ? USER_EXCEPTION.value : SYSTEM_EXCEPTION.value;
        }
        return forwarded ? LOCATION_FORWARD.value : SUCCESSFUL.value;
    }

    public org.omg.CORBA.Object forward_reference() {
        if (!forwarded) {
            throw unavailable();
        }
        // The null case reads the reply's forwarded IOR, so setReply must have been given the
        // forwarding reply.
        return forward != null ? forward : request.orb().iorToObject(reply.getForwardedIOR());
    }

    public String received_exception_id() {
        if (exception == null) {
            throw unavailable();
        }
        // A user exception's id is peeked from the reply body without consuming it; a system
        // exception's id is derived from its Java class name.
        return exception instanceof UserException ? reply.peekUserExceptionId()
            : ORBUtility.repositoryIdOf(exception.getClass().getName());
    }

    public Any received_exception() {
        if (!(exception instanceof SystemException)) {
            // No exception means the attribute is unavailable; a user exception cannot be put in
            // an Any here because its type is not known, so UNKNOWN is raised.
            throw exception == null ? unavailable() : new UNKNOWN("user exception of unknown type");
        }
        Any any = request.orb().create_any();
        ORBUtility.insertSystemException((SystemException) exception, any);
        return any;
    }

    public org.omg.IOP.ServiceContext get_reply_service_context(int id) {
        // A missing reply and a missing context both raise the same BAD_PARAM; a found context's
        // data is wrapped in the IOP type.
        ServiceContext context = reply == null ? null : reply.getServiceContext(id);
        if (context == null) {
            throw new BAD_PARAM(26, CompletionStatus.COMPLETED_NO);
        }
        return new org.omg.IOP.ServiceContext(id, context.getContextData());
    }

    /**
     * No request service contexts are kept here, so every id raises BAD_PARAM.
     */
    public org.omg.IOP.ServiceContext get_request_service_context(int id) { throw new BAD_PARAM(26, CompletionStatus.COMPLETED_NO); }

    private interface Item<T> {
        T at(int index) throws Bounds;
    }

    /**
     * Fills the array by index from 0 to its length. Bounds is a checked exception, so it is
     * rethrown as the unchecked INTERNAL.
     */
    private static <T> T[] items(T[] items, Item<T> item) {
        try {
            for (int i = 0; i < items.length; i++) {
                items[i] = item.at(i);
            }
        } catch (Bounds e) {
            throw new INTERNAL(e.toString());
        }
        return items;
    }

    public Parameter[] arguments() {
        NVList list = dii().arguments();
        return items(new Parameter[list.count()],
            i -> new Parameter(list.item(i).value(), ParameterMode.from_int(list.item(i).flags() - 1)));
    }

    public TypeCode[] exceptions() {
        ExceptionList list = dii().exceptions();
        return items(new TypeCode[list.count()], list::item);
    }

    public String[] contexts() {
        ContextList list = dii().contexts();
        return items(new String[list.count()], list::item);
    }

    public Any result() { return dii().return_value(); }

    public String[] operation_context() { throw new NO_RESOURCES(1, CompletionStatus.COMPLETED_NO); }

    /**
     * No slots are ever allocated, so every id is invalid.
     */
    public Any get_slot(int id) throws InvalidSlot { throw new InvalidSlot(); }

    /**
     * Request service contexts can only be added before sending, and this object serves the
     * receive points.
     */
    public void add_request_service_context(org.omg.IOP.ServiceContext context, boolean replace) { throw new BAD_INV_ORDER(11, CompletionStatus.COMPLETED_NO); }

    public TaggedProfile effective_profile() { throw new NO_IMPLEMENT(); }

    public TaggedComponent get_effective_component(int id) { throw new NO_IMPLEMENT(); }

    public TaggedComponent[] get_effective_components(int id) { throw new NO_IMPLEMENT(); }

    public Policy get_request_policy(int type) { throw new NO_IMPLEMENT(); }
}
