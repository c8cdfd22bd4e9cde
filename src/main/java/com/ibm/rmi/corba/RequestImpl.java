/*
 * A DII Request whose invoke, send_oneway and send_deferred all lead into send. send marshals
 * through the target's ClientDelegate and starts over on RemarshalException. Null arguments,
 * result, exceptions and contexts are replaced at construction with empty ones from the ORB, so
 * send never checks for null. send_deferred runs invoke on a new thread. poll_response and
 * get_response read that thread and the failure it stored, and both throw BAD_INV_ORDER unless
 * send_deferred was called first.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ClientRequest;

import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.ARG_INOUT;
import org.omg.CORBA.ARG_OUT;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.Request;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UnknownUserException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/**
 * A Dynamic Invocation Interface request, sent through the target's ClientDelegate. A user exception
 * listed in exceptions() arrives in env() as an UnknownUserException; system exceptions are thrown.
 */
public class RequestImpl extends Request {

    private final ORB orb;
    private final org.omg.CORBA.Object target;
    private Context ctx;
    private final String operation;
    private final NVList arguments;
    private final NamedValue result;
    private final ExceptionList exceptions;
    private final ContextList contexts;
    private final Environment env;
    /**
     * Null until send_deferred; a second send_deferred replaces it with a new thread.
     */
    private Thread deferred;
    /**
     * Written by the deferred thread and read only after join in get_response; join makes that
     * write visible to the reading thread.
     */
    private RuntimeException deferredFailure;

    public RequestImpl(ORB orb, org.omg.CORBA.Object target, Context ctx, String operation, NVList arguments,
                       NamedValue result, ExceptionList exceptions, ContextList contexts) {
        this.orb = orb;
        this.target = target;
        this.ctx = ctx;
        this.operation = operation;
        // An empty list means send's loops over count() run zero times.
        this.arguments = arguments != null ? arguments : orb.create_list(0);
        // A default unnamed ARG_OUT result. The TypeCode of its Any, set through set_return_type,
        // decides what send reads as the return value.
        this.result = result != null ? result : orb.create_named_value("", orb.create_any(), ARG_OUT.value);
        this.exceptions = exceptions != null ? exceptions : orb.create_exception_list();
        this.contexts = contexts != null ? contexts : orb.create_context_list();
        env = orb.create_environment();
    }

    public org.omg.CORBA.Object target() { return target; }

    public String operation() { return operation; }

    public NVList arguments() { return arguments; }

    public NamedValue result() { return result; }

    public Environment env() { return env; }

    public ExceptionList exceptions() { return exceptions; }

    public ContextList contexts() { return contexts; }

    public Context ctx() { return ctx; }

    public void ctx(Context ctx) { this.ctx = ctx; }

    public Any add_in_arg() { return add_named_in_arg(""); }

    /**
     * Each add call appends a new Any with the given direction flag and returns it for the caller
     * to fill. The order of the calls is the order of the arguments on the wire.
     */
    public Any add_named_in_arg(String name) { return arguments.add_value(name, orb.create_any(), ARG_IN.value).value(); }

    public Any add_inout_arg() { return add_named_inout_arg(""); }

    public Any add_named_inout_arg(String name) { return arguments.add_value(name, orb.create_any(), ARG_INOUT.value).value(); }

    public Any add_out_arg() { return add_named_out_arg(""); }

    public Any add_named_out_arg(String name) { return arguments.add_value(name, orb.create_any(), ARG_OUT.value).value(); }

    /**
     * Changes only the result Any's TypeCode, which send later passes to read_value.
     */
    public void set_return_type(TypeCode type) { result.value().type(type); }

    public Any return_value() { return result.value(); }

    public void invoke() { send(false); }

    public void send_oneway() { send(true); }

    // Writes the IN and INOUT values, reads the result and the OUT and INOUT values; a location forward
    // starts over.
    private void send(boolean oneway) {
        // Only a target whose delegate is a ClientDelegate, as iorToObject creates, passes this
        // cast.
        ClientDelegate delegate = (ClientDelegate) ((ObjectImpl) target)._get_delegate();
        try {
            // Each pass builds a fresh request and writes every argument again, so nothing
            // marshalled before a RemarshalException is reused; the number of passes has no bound.
            for (;;) {
                try {
                    OutputStream out = (OutputStream) delegate.createRequest(target, operation, oneway, this);
                    for (int i = 0; i < arguments.count(); i++) {
                        NamedValue value = arguments.item(i);
                        // Everything that isn't pure ARG_OUT is written, so both IN and INOUT
                        // values go out.
                        if (value.flags() != ARG_OUT.value) {
                            value.value().write_value(out);
                        }
                    }
                    InputStream in = delegate.invoke(target, out);
                    // The reply is not read for a one-way request, so out and inout Anys keep
                    // whatever the caller put in them.
                    if (oneway) {
                        return;
                    }
                    // The result is read before the arguments, each with the TypeCode its Any
                    // already holds.
                    result.value().read_value(in, result.value().type());
                    for (int i = 0; i < arguments.count(); i++) {
                        NamedValue value = arguments.item(i);
                        // Mirrors the write loop: everything except ARG_IN is read back, in
                        // argument order.
                        if (value.flags() != ARG_IN.value) {
                            value.value().read_value(in, value.value().type());
                        }
                    }
                    return;
                } catch (RemarshalException e) {
                    // start over
                } catch (ApplicationException e) {
                    // A user exception is not thrown to the caller; it is stored in env(), as
                    // UnknownUserException when listed and as UNKNOWN otherwise.
                    env.exception(userException(e));
                    return;
                }
            }
        } catch (org.omg.CORBA.UserException e) { // Bounds, BadKind: not with lists of our own
            // Bounds or BadKind from the list and TypeCode accessors reaches the caller as the
            // system exception INTERNAL.
            throw new INTERNAL(e.toString());
        }
    }

    /**
     * Matches the reply's repository id against each listed TypeCode's id(). The first match reads
     * the exception body from the reply stream into an Any with that TypeCode.
     */
    private Exception userException(ApplicationException e) throws org.omg.CORBA.UserException {
        for (int i = 0; i < exceptions.count(); i++) {
            if (exceptions.item(i).id().equals(e.getId())) {
                Any any = orb.create_any();
                any.read_value(e.getInputStream(), exceptions.item(i));
                return new UnknownUserException(any);
            }
        }
        // An id not in the list gives UNKNOWN with COMPLETED_MAYBE, which send also stores in
        // env() rather than throwing.
        return new UNKNOWN("user exception not in exceptions(): " + e.getId(), 0, CompletionStatus.COMPLETED_MAYBE);
    }

    /**
     * Runs invoke() on a thread of its own.
     */
    public void send_deferred() {
        // System exceptions are RuntimeExceptions and are captured for get_response. An Error ends
        // the thread without being recorded.
        deferred = new Thread(() -> {
            try {
                invoke();
            } catch (RuntimeException e) {
                deferredFailure = e;
            }
        });
        deferred.start();
    }

    public boolean poll_response() {
        if (deferred == null) {
            throw new BAD_INV_ORDER("no deferred request", 0, CompletionStatus.COMPLETED_NO);
        }
        // Never blocks; true once the deferred thread has finished, whether the request succeeded
        // or failed.
        return !deferred.isAlive();
    }

    /**
     * Waits for the deferred request; its system exception is thrown here.
     */
    public void get_response() {
        // Called only for its BAD_INV_ORDER check when nothing was deferred.
        poll_response();
        try {
            deferred.join();
        } catch (InterruptedException e) {
            // On interrupt the flag is restored and the method returns without waiting, so the
            // request may still be running and a later failure of it goes unreported.
            Thread.currentThread().interrupt();
        }
        if (deferredFailure != null) {
            // Rethrows the very exception caught on the deferred thread, with that thread's stack
            // trace.
            throw deferredFailure;
        }
    }
}
