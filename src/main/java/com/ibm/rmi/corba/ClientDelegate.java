/*
 * Client-side delegate that a stub uses to build requests for one target object reference, send
 * them, and turn the replies into return values or exceptions. createRequest builds a
 * ClientRequest through ClientGIOP, either directly with an optional locate step or through the
 * WLM plug-in, whose current target is kept in PICurrent. invoke(ClientRequest) sends the request,
 * runs the client interceptors, records partner data from service contexts, and loops on forwards
 * and retryable failures. When a new target cannot take the already marshalled request, invoke
 * parks it in threadCache under the current thread and throws RemarshalException; the stub's next
 * createRequest call on that thread then picks up the new IOR and retry count. unmarshal must run
 * before setOrb, because setOrb sets up the plug-in and the locate flag only once an IOR is
 * present.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.iiop.IIOPInputStream;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.WLMPlugin;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.iiop.ClientRequestImpl;
import com.ibm.rmi.iiop.ClientResponseReader;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.pi.ClientRequestInfoImpl;
import com.ibm.rmi.pi.CurrentImpl;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.util.PartnerVersionUtil;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;
import java.util.Vector;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_RESOURCES;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.Request;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UserException;
import org.omg.CORBA.WrongTransaction;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.UnknownException;
import org.omg.IOP.SendingContextRunTime;
import org.omg.IOP.UnknownExceptionInfo;
import org.omg.PortableInterceptor.ForwardRequest;

/**
 * ClientDelegate class is the subcontract fronting the ORB runtime for the invoking sender.
 */
public class ClientDelegate extends ClientSubcontract 
    implements com.ibm.CORBA.iiop.ClientSubcontract {

    /**
     * Traceable name constant.
     */
    private static final String CLASS = ClientDelegate.class.getName();

    /**
     * ORB instance to match with the Delegate.
     */    
    protected ORB orb;

    /**
     * IOR (Interoperable Object Reference) to deliver client requests to a server.
     */
    protected IOR ior;

    /**
     * Located IOR of the request.
     */
    protected IOR locatedIOR;

    // retry suid handling
    private int suidRetry; // 0 = first try,1=primed for retry 2=don't retry

    //
    // Note: Currently there is only one instance of a WLMClientHandle
    //       for the ClientSubcontract object. So, if concurrency is
    //       to be possible, a reference to the ClientRequest (i.e.
    //       ClientRequestImpl, most likely) needs to be maintained
    //       (e.g. passed by all of the methods in this plug-in).
    //

    /**
     * Workload mgmt plugin for this client subcontract.
     */
    private WLMPlugin WLMClient = null;

    /**
     * Holds the target IOR for the current invocation while a WLM plug-in is active. It is
     * assigned only when the plug-in initializes in setOrb, so every use of it sits behind a
     * WLMClient != null check.
     */
    private CurrentImpl piCurrent;

    /**
     * When true, the next request creation first sends a locate request through locate(). It is
     * set from the ORB setting in setOrb and on the retry paths, and locate clears it once it has
     * run.
     */
    private boolean needLocateRequest = false;
    /**
     * Records whether the last locate returned an IOR equivalent to the one it was asked about.
     * While it is true, the retry paths do not re-arm needLocateRequest. unmarshal resets it to
     * false.
     */
    private boolean isDirect = false;
    /**
     * Static list shared by every ClientDelegate that holds the type IDs already asked of a server
     * via _is_a. The position of an ID in this list is the value stored in isATrues and isAFalses.
     */
    private static Vector isACache = new Vector();
    /**
     * Per-instance indexes into isACache whose server answer was true. numTrues counts the slots
     * in use, and addDestStringToCache grows the array, which starts with 10 slots.
     */
    private int[] isATrues = new int[10];
    private int numTrues = 0;
    /**
     * Per-instance indexes into isACache whose server answer was false, counted by numFalses and
     * grown the same way as the true list.
     */
    private int[] isAFalses = new int[10];
    private int numFalses = 0;
    /**
     * Separate locks for the true and false arrays, so a writer to one list does not block a
     * writer to the other.
     */
    private Object syncObjectTrue = new Object();
    private Object syncObjectFalse = new Object();

    /**
     * Optional monitoring hook taken from the ORB. When it is set, createRequest stamps the
     * marshal start time and invoke(Object, OutputStream) reports the elapsed milliseconds once
     * the reply is in.
     */
    private PMIPlugin pmiServer;

    // Requests waiting to be remarshalled, keyed by thread
    private Hashtable threadCache = new Hashtable(1);
    /**
     * Limit and delay in milliseconds, both read from the ORB by setRetries. The count bounds the
     * creation retries in _createRequest and the reply retries in invoke, and a delay of zero or
     * less means no sleep between tries.
     */
    private int requestRetriesCount = 0;
    private int requestRetriesDelay = 0;

    /**
     * Captured from Object.toString, the identity form, because this class overrides toString to
     * return the stringified IOR. It serves as the tag in trace output.
     */
    private final String traceThis = super.toString();

    /**
     * States of the loop in _createRequest_WLM. REQUEST tries to build the request,
     * HANDLE_EXCEPTION asks the plug-in for another target, and END stops the loop.
     */
    private static final int REQUEST = 0;
    private static final int HANDLE_EXCEPTION = 1;
    private static final int END = 2;

    // Method level variable used by createRequest to store exception if
    // repeated attempts fail. 
    private Throwable initial_Cause = null;

    /**
     * Get the client's IOR, which is used for the initial contact with the destination object.
     */
    public IOR marshal() { return ior; }

    /**
     * Set an IOR on the client delegate.
     */
    public void unmarshal(IOR ior) {
        // The initial IOR and the located IOR start as the same reference. Later location forwards
        // change only locatedIOR, or PICurrent when a WLM plug-in is active, so marshal() and
        // getInitialIOR() keep returning the original.
        this.ior = ior;
        locatedIOR = ior;
        //todo: determine isDirect condition
        isDirect = false;
        if (Trc.isLoggable(512L)) {
            Trc.info(512L, "ior and locatedIOR=", 
                     (ior == null) ? null : ior.stringify(), ior, traceThis, "unmarshal:281");
        }
    }

    /**
     * Return the IOR of the target object originally, that can be used to contact it.
     */
    public IOR getInitialIOR() {
        return ior;
    }

    /**
     * @return the current IOR of the destination object (may differ from the initial IOR).
     */
    public final IOR locatedIOR() {
        // With a WLM plug-in active, the per-invocation IOR held in PICurrent wins. A null from
        // it, or having no plug-in, falls back to locatedIOR.
        IOR ior = null;
        if (null != WLMClient) {
            ior = piCurrent.getIOR(this);
            if (Trc.isLoggable(16L)) {
               Trc.info(16L, "<piCurrent.getIOR", ior, traceThis, "locatedIOR:308");
            }
        }

        if (ior == null) {
            ior = locatedIOR;
        }
        return ior;
    }

    /**
     * Binds the ORB. Only when an IOR is already set does it fetch and initialize the WLM plug-in
     * and read the locate setting; the monitoring hook and retry settings are read in every case.
     */
    public void setOrb(com.ibm.CORBA.iiop.ORB orb) {
        this.orb = orb;

        if (Trc.isLoggable(512L)) {
            Trc.begin(512L, CLASS, "setOrb (ORB):333");
        }

        if (ior != null) {
            // The plug-in is fetched once; a later setOrb call with a plug-in already present only
            // traces. If initialize returns false the field goes back to null, so every other path
            // treats the delegate as having no plug-in, and a later setOrb call would try again.
            if (WLMClient == null) {
                WLMClient = orb.getWLMPlugin();
                if (null != WLMClient) {
                    if (Trc.isLoggable(512L)) {
                        Trc.info(512L, ">WLMClient.initialize", traceThis, "setOrb (ORB):347");
                    }

                    if (WLMClient.initialize(this, ior)) {
                        piCurrent = orb.getInterceptorManager().getPICurrent();
                    } else {
                        WLMClient = null;            // Disable plug-in
                    }

                    if (Trc.isLoggable(512L)) {
                        Trc.info(512L, "<WLMClient.initialize", piCurrent, traceThis, "setOrb (ORB):358");
                    }
                }
            } else {
                if (Trc.isLoggable(512L)) {
                    Trc.info(512L, "WLMClient already initialized", traceThis, "setOrb (ORB):369");
                }
            }
            // unmarshal always leaves isDirect false, so the first setOrb after it always copies
            // the ORB's locate setting into needLocateRequest.
            if (!isDirect) {
                needLocateRequest = orb.getLocateRequest();
            }
        }

        pmiServer = orb.getPMIServer();
        
        // setRetries dereferences orb, so it has to run after the field is assigned above.
        setRetries();

        if (Trc.isLoggable(512L)) {
            Trc.complete(512L, traceThis, "setOrb (ORB):384");
        }
    }

    // ------------------------------------------------------------------
    // setRetries -- get request retry count and delay from the ORB
    // ------------------------------------------------------------------
    //
    private final void setRetries() {
        requestRetriesCount = orb.getRequestRetriesCount();
        requestRetriesDelay = orb.getRequestRetriesDelay();
    }

    /**
     * Invoke a destination object and return the response object.
     */
    public ClientResponse invoke(ClientRequest request) throws RemarshalException {
        // Each pass of the loop sends the request, intercepts, and then decides on a new target in
        // currentIOR. A null target ends the loop and returns the reply; otherwise the same
        // request is re-invoked on the new target, or the request is parked for remarshalling.
        Throwable except = null;
        ClientResponse response = null;
        ClientRequestImpl requestImpl = (ClientRequestImpl) request;
        IOR currentIOR = null;
        boolean doLocate = false;

        if (Trc.isLoggable(1024L)) {
            Trc.begin(1024L, traceThis, "invoke:418");
        }

        // handle location forward
        for (;;) {
            // Reset on every pass; a non-null value after the decision section means the request
            // is retried against that IOR.
            currentIOR = null;
            try {
            // The inner try catches every Throwable from sending so that the interceptors see it.
            // The outer try catches the ForwardRequest or SystemException that intercept then
            // rethrows.
            try {
                // preserve exception thrown at an earlier time
                // for retry purposes (do not intercept again).
                requestImpl.throwCachedException();

                response = request.invoke();
            } catch(Throwable t) {
                except = t;

                Trc.ffdc(t, traceThis, "invoke:432");
                
                // Allow ThreadDeath to escape.
                
                if (t instanceof ThreadDeath) {
                    // ThreadDeath is rethrown so that thread termination is not swallowed. Every
                    // other throwable goes to intercept, which rethrows it after the interceptors
                    // run: a RuntimeException or ForwardRequest as is, anything else wrapped in
                    // UNKNOWN.
                    throw (ThreadDeath) t;
                }                
            }
            
            // ------------------------------------------------------------
            // Run the client side interceptors on the reply or exception.
            // On one-way invoke no more processing is required.
            // ------------------------------------------------------------	
            
            intercept(request, response, except);
            // A one-way request has no reply to examine. The plug-in is still told the invocation
            // finished, with the IOR from PICurrent, and null is returned.
            if (request.isOneWay()) {
                if (WLMClient != null ) {
                    IOR ior1 = piCurrent.getIOR(this);
                    if (Trc.isLoggable(1024L)) 
                        Trc.info(1024L, ">WLMClient.postInvoke", ior1, traceThis, "invoke:445");
                    WLMClient.postInvoke(this, ior1); 
                }
                
                if (Trc.isLoggable(1024L)) {
                    Trc.complete(1024L,  "one-way", traceThis, "invoke:450");
                }

                return null;
            }
            
            // intercept returns normally only when no exception was pending, so reaching this
            // point means the send raised nothing and response is the received reply. Service
            // contexts are consumed before any retry decision, so the partner version and codebase
            // are already recorded on the connection.
            consumeServiceContexts(response);

            //
            // Set the post initial context flag on the connection
            // unless this is a location forward, addressing mode is needed,
            // a system exception was returned that did not complete,
            // or the IOR is a bootstrap one.
            //

            if (!orb.useChannelFramework()) {
                // A failure from the casts or the connection access is logged and ignored, so the
                // reply is still processed below.
                try {
                    Connection conn = ((IIOPInputStream)response).getConnection();
                    if (conn != null) {
                        if (!conn.isPostInitialRequestContexts() &&
                            !response.isLocationForward() &&
                            !((ClientResponseReader)response).isNeedsAddressingMode() &&
                            (!response.isSystemException() || (response.getSystemException().completed == CompletionStatus.COMPLETED_YES)) &&
                            !this.ior.isBootstrap()) {					
                            conn.setPostInitialRequestContexts();
                        }
                    }
                } catch(Throwable t) {  // Should not be any!!
                    Trc.ffdc(t, traceThis, "invoke:479");
                                      
                    // Allow ThreadDeath to escape.
                                                     
                    if (t instanceof ThreadDeath) {
                        throw (ThreadDeath) t;
                    }
                }
            }
            
            // ------------------------------------------------------------
            // Process changed forwarded IOR.
            // ------------------------------------------------------------
    
            if (response.isLocationForward()) {
                // The forward target becomes the retry target. It is stored in PICurrent when a
                // plug-in is active and in locatedIOR otherwise, so later createRequest and
                // locatedIOR() calls use it.
                currentIOR = response.getForwardedIOR();

                if (Trc.isLoggable(1024L)) {
                    Trc.info(1024L, "isLocationForward to", 
                              (currentIOR == null) ? null : currentIOR.stringify(),
                              currentIOR, traceThis, "invoke:492");
                }

                // save current IOR
                if (WLMClient != null) {
                    if (Trc.isLoggable(1024L)) {
                       Trc.info(1024L, ">piCurrent.setIOR", traceThis, "invoke:496");
                    }
                    piCurrent.setIOR(this, currentIOR);
                } else {
                    locatedIOR = currentIOR;
                }

                // Retry request with the forwarded IOR.
            } else if(((ClientResponseReader)response).isNeedsAddressingMode()) {
                // fix the disposition
                ((IIOPInputStream)response).getConnection()
                  .setAddressingDisposition(((ClientResponseReader)response).getAddressingDisposition());

                // The connection gets the disposition the server asked for, and the same target is
                // retried. Setting doLocate forces the remarshal branch below, because the flag is
                // checked there.
                doLocate = true; // try it again.
                currentIOR = locatedIOR();
                if (Trc.isLoggable(1024L)) {
                    Trc.info(1024L, "isNeedsAddressingMode", currentIOR, traceThis, "invoke:511");
                }
            } else if (response.isSystemException()) {
                // Without a plug-in, a retry on the initial IOR happens only under the retry limit
                // and for a retryable exception; otherwise currentIOR stays null and the reply
                // carrying the exception is returned. For example, with requestRetriesCount 2,
                // failures at retry counts 0 and 1 are retried and the third failure is returned.
                SystemException e = response.getSystemException();

                if (Trc.isLoggable(1024L)) {
                    Trc.info(1024L, "isSystemException", e.toString(), traceThis, "invoke:516");
                }

                if (WLMClient == null) {
                    if (request.getRetryCount() < requestRetriesCount &&
                        exceptionIsRetryable(e)) {
                                         
                        request.incRetryCount();
                        currentIOR = ior;

                        // The locate is re-armed before the resend unless the last locate showed
                        // the target was direct.
                        if (ior != null && (!isDirect)) {
                            needLocateRequest = orb.getLocateRequest();
                        }
                                         
                        if (requestRetriesDelay > 0) {
                            if (Trc.isLoggable(1024L)) {
                                Trc.info(1024L, "Sleeping: Delay(" 
                                + requestRetriesDelay 
                                + ")", traceThis, "invoke:569");
                            }
                            _CDSleep(requestRetriesDelay);
                        }
                    }
                } else {
                    // Allow WLM plug-in to handle remote exception.

                    IOR ior1 = piCurrent.getIOR(this);

                    if (Trc.isLoggable(512L)) {
                        Trc.info(1024L, ">WLMClient.handleRemoteException", ior1, traceThis, "invoke:523");
                    }
                    try {
                        // With a plug-in, the plug-in chooses the next target. If it throws, or if
                        // it returns null, the reply is returned as is; a non-null IOR is saved in
                        // PICurrent and the request is retried on it.
                        currentIOR = WLMClient.handleRemoteException(this, ior1, e);
                    } catch (Exception ex) {
                        if (Trc.isLoggable(1024L)) {
                            Trc.info(1024L, ex, traceThis, "invoke:531");
                        }

                        if (Trc.isLoggable(1024L)) {
                            Trc.complete(1024L, traceThis, "invoke:533");
                        }

                        return response;
                    }

                    if (Trc.isLoggable(1024L)) {
                        Trc.info(1024L, "<WLMClient.handleRemoteException",
                              (currentIOR == null) ? null : currentIOR.stringify(),
                              currentIOR, traceThis, "invoke:541");
                    }

                // Retry if currentIOR is a valid IOR (is not null)

                    if (currentIOR == null) {
                        if (Trc.isLoggable(1024L)) {
                            Trc.complete(1024L, traceThis, "invoke:545");
                        }

                        return response;
                    }

                    if (Trc.isLoggable(1024L)) 
                        Trc.info(1024L, ">piCurrent.setIOR", currentIOR, traceThis, "invoke:550");
                    piCurrent.setIOR(this, currentIOR);
                }
            }
            } catch (ForwardRequest fr) {
                /* jump to this IOR and then reissue this response */
                if (Trc.isLoggable(1024L)) 
                    Trc.warn(fr.toString(), traceThis, "invoke:579");
                // A ForwardRequest raised by an interceptor makes the forward object's IOR the new
                // target, and the loop goes on to the resend decision.
                currentIOR = orb.objectToIOR(fr.forward);
                if (Trc.isLoggable(1024L)) {
                    Trc.info(1024L, "ForwardRequest to", 
                    (currentIOR == null) ? null : currentIOR.stringify(),
                    currentIOR, traceThis, "invoke:586");
                }
            } catch (SystemException e) {
                /* On a retryable COMM_FAILURE, try again on the initial IOR,
                   otherwise try to fail over */
                if (Trc.isLoggable(1024L)) 
                    Trc.warn(e, CLASS, "invoke:590");

                // A system exception thrown out of the send and rethrown by intercept is retried
                // on the initial IOR only if it is a COMM_FAILURE with that one minor code and the
                // retry count is under the limit; that path does not sleep. Otherwise, without a
                // plug-in the exception is rethrown, and with a plug-in it gets a new target or
                // the exception is rethrown.
                if (request.getRetryCount() < requestRetriesCount && 
                    e instanceof COMM_FAILURE && 
                    e.minor == 0x4942F310) {
                    request.incRetryCount();
                    currentIOR = ior;
                } else {
                    /* if fail over facility not enabled, throw the exception */
                    if (WLMClient == null) {
                        throw e;
                    }

                    IOR ior1 = piCurrent.getIOR(this);
                    if (Trc.isLoggable(1024L)) 
                        Trc.info(1024L, ">WLMClient.handleRemoteException", ior1, traceThis, "invoke:604");

                    currentIOR = WLMClient.handleRemoteException(this, ior1, e);

                    if (Trc.isLoggable(1024L)) {
                        Trc.info(1024L, "<WLMClient.handleRemoteException",
                                  (currentIOR == null) ? null : currentIOR.stringify(),
                                  currentIOR, traceThis, "invoke:613");
                    }
                
                    if (currentIOR == null) {
                        throw e;
                    }
                    piCurrent.setIOR(this, currentIOR);
                }
            }
        
            // Retry with currentIOR value set on error, LocationForward or 
            // handleRemoteException. If null, the reply is complete.
        
            if (currentIOR == null) {
                // No new target means the invocation is finished. The plug-in is notified through
                // postInvoke, and the reply is returned, which may carry a normal result, a user
                // exception or an unretried system exception.
                if (WLMClient != null )  {
                    IOR ior1 = piCurrent.getIOR(this);
                    if (Trc.isLoggable(1024L)) 
                        Trc.info(1024L, ">WLMClient.postInvoke", ior1, traceThis, "invoke:668");
                    WLMClient.postInvoke(this, ior1); 
                } 
                
                if (Trc.isLoggable(1024L)) {
                   Trc.complete(1024L, traceThis, "invoke:673");
                }
                
                return response;
            }
        
            // ----------------------------------------------------------------------
            // Can the request simply get resent as a reinvocation?
            // If protocol is the same, depending on marshalling status, 
            // resend the request arguments with reinvoke, 
            // else must be redone by remarshalling the arguments 
            // given the new request protocol.
            // ----------------------------------------------------------------------
        
            if ((currentIOR.getProfile().getMinor() != ior.getProfile().getMinor() || 
                 needLocateRequest || doLocate) || 
                (!requestImpl.isMarshalComplete() || 
                 (requestImpl.isFragmentable() && 
                  requestImpl.isFirstFragSent()))) { // need to REMARSHAL

                // Holds retry count and new IOR across request creations 
                // on this retry.
                                                                                 
                request.setRetryIOR(currentIOR);
                                                                                 
                // Hold the original request in a hash table keyed by thread.
                                                                                 
                threadCache.put(Thread.currentThread(), request);

                // Remarshal is chosen when the new target's profile minor version differs from the
                // initial IOR's, when a locate is pending, after an addressing-mode reply, when
                // marshalling is not complete, or when a fragment has already gone out; otherwise
                // the marshalled request is resent through reInvoke. The parked request keeps its
                // retry IOR and retry count, and createRequest on this thread picks both up after
                // the stub catches RemarshalException.
                throw new RemarshalException();        
            } else {  // RE-INVOKE
                // Retry the request with the new IOR.
                                                                                 
                request.reInvoke(currentIOR);
            }   
        }
    }

    /**
     * Invoke a destination object and return the input stream from the 
     * response object. 
     * @param self
     * @param request request object that represents the destination object and its marshaled arguments
     * @exception ApplicationException application exception, user defined exception
     * @exception RemarshalException system exception, internal exception to reinvoke on 
     *                           application behavior or system Location Forward.
     */
    public InputStream invoke(org.omg.CORBA.Object self, OutputStream request)
        throws ApplicationException, RemarshalException {

        // Stub-facing form of invoke. It returns null for one-way, throws a server system
        // exception, throws ApplicationException for a user exception, throws RemarshalException
        // for an unresolved forward, and otherwise returns the reply as an InputStream.
        if (Trc.isLoggable(1024L)) {
            Trc.begin2(1024L, (self == null) ? null : self.getClass(),
                            (request == null) ? null : request.getClass(),
                            traceThis, "invoke:709");
        }

    	// The stream must be a ClientRequest produced by this delegate's createRequest; any other
    	// OutputStream fails this cast with ClassCastException.
    	ClientRequest req = (ClientRequest) request;
    	ClientResponse resp = invoke(req);

        // The start time was stamped in createRequest under the same non-null check, so the
        // difference is the milliseconds from request creation to the received reply.
        if (pmiServer != null ) { 
            long stop = System.currentTimeMillis(); 
            pmiServer.postRequestMarshalling(stop - req.getMarshalStartTime()); 
        }

        // Process oneway

        if (req.isOneWay()) {
            if (Trc.isLoggable(1024L)) 
                Trc.complete(1024L, "one-way", traceThis, "invoke:725");
    
            ((ClientRequestImpl)request).releaseBuffer();
            return null;
        }
    
        //
    	// Check to see if system exception was thrown at server.
    	// Return these as exceptions to the client's stub.
    	//
    	if (resp.isSystemException()) {
            SystemException sx = resp.getSystemException();
            
            Trc.ffdc("Received below SystemException ", traceThis, "invoke:736");
            Trc.ffdc(sx, traceThis, "invoke:737");

	        // The UnknownExceptionInfo service context carries the serialized original exception;
	        // it is thrown to the caller wrapped in an UnknownException.

	        ServiceContext sc = resp.getServiceContext(UnknownExceptionInfo.value);
	        // The context data is read as a CDR encapsulation with the reply's GIOP version and
	        // the connection, which is null if getConnection failed. If decoding fails, the system
	        // exception that was received is thrown. Otherwise the decoded Throwable, which is
	        // null when the value read was null and carries the system exception's message when
	        // that is non-empty, is thrown inside an UnknownException.
	        if (sc != null) {
	            byte[] data = sc.getContextData();
	            Connection conn = null;
                try {
                    conn = ((IIOPInputStream)resp).getConnection();
                } catch(Throwable t) {
                    Trc.ffdc(t, traceThis, "invoke:751");

                    // Allow ThreadDeath to escape.
                                         
                    if (t instanceof ThreadDeath) {
                        throw (ThreadDeath) t;
                    }
                }
	            CDRInputStream in = com.ibm.CORBA.iiop.ORB.createCDRInputStream((com.ibm.CORBA.iiop.ORB)orb, 
                                                                      data,
                                                                      data.length,
                                                                      conn);
                ((com.ibm.rmi.iiop.CDRInputStream)in).setGIOPVersion(resp.getGIOPMajor(),resp.getGIOPMinor(),true);
                in.consumeEndian();
	            java.lang.Throwable t = null;
	            try {
                    t = (java.lang.Throwable)in.read_value();
                    if (t != null) {
	                Trc.ffdc(t, traceThis, "invoke:772");
	            }
                    
	            String systemExceptionMessage = sx.getMessage();
	            if (systemExceptionMessage != null && systemExceptionMessage.length() > 0) {
	                setDetailMessage(t, systemExceptionMessage);
	            }
	            } catch(java.lang.ThreadDeath td) {
	                Trc.ffdc(td, traceThis, "invoke:785"); //shouldn't happen
	                throw td;
	            } catch(java.lang.Throwable xx) {
	                Trc.ffdc(xx, traceThis, "invoke:789");
	                throw sx; // must throw what has been sent
	            }
	            throw new UnknownException(t);
	        }

	        // Check for a failure of serialVersionUID
            if (sx instanceof MARSHAL && sx.minor == 0 && suidRetry < 2) {
                PartnerVersion conn = null;
                try {
                    conn = ((IIOPInputStream)resp).getConnection();
                }
                catch(Exception xx) {
                    Trc.ffdc(xx, traceThis, "invoke:810");
                    suidRetry = 2;
                }
                if (conn != null) {
                    // if RMI and using new repids, then set to try again 
                    // with old repids. otherwise don't retry
                    if (suidRetry == 0 && 
                        PartnerVersionUtil.useOldRepID(conn.getPartnerMajor(), 
                                               conn.getPartnerMinor())) {
                        suidRetry = 1;           // try again using old repid
                        throw new RemarshalException();
                    }
                    else {
                        suidRetry = 2;         // don't try again
                    }
                }
            }
            throw sx;
        }
        if (resp.isUserException()) {
    	    // The exception carries the repository ID peeked from the reply together with the
    	    // reply stream itself, which the stub's helper then reads the user exception from.
    	    throw new ApplicationException(resp.peekUserExceptionId(), (InputStream)resp);
    	}
    	// A forward reply reaches this point only when its forwarded IOR was null, because
    	// invoke(ClientRequest) otherwise loops on the forward itself.
    	if (resp.isLocationForward()) {
    	    // necessary for dynamic to retry the RequestImpl
    	    throw new RemarshalException();
    	}

        if (Trc.isLoggable(1024L)) 
            Trc.complete(1024L, traceThis, "invoke:836");

        ((ClientRequestImpl)request).releaseBuffer();

        return (InputStream)resp;
    }

    // Sets the detail message of a Throwable through reflection.

    private void setDetailMessage(final java.lang.Throwable th, final String newMessage) {
        // Runs privileged so that the reflective access works under a security manager. The
        // field's accessibility flag is restored afterwards, and any failure is logged and
        // ignored, which leaves the original message in place.
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                try {
                    Field field = Throwable.class.getDeclaredField("detailMessage");
                    boolean flag = field.isAccessible();
                    field.setAccessible( true );
                    field.set(th, newMessage);
                    field.setAccessible( flag );
                }
                catch(Exception ignore) {
                    Trc.ffdc(ignore, traceThis, "setDetailMessage:859");
                }
                return null;
            }
        });
    }

    /**
     * Stores the reply in the request info and calls one interception point: receive_reply for a
     * normal two-way reply, receive_other for a forward, a one-way request or a ForwardRequest,
     * and receive_exception otherwise. An exception thrown by an interceptor replaces the pending
     * one and is itself run through the interceptors on the next pass. With no client interceptors
     * registered, only the final rethrow runs.
     */
    private void intercept(ClientRequest clientRequest, 
                           ClientResponse clientResponse, 
                           Throwable pendingException) 
        throws ForwardRequest {
        
        InterceptorManager mgr = orb.getInterceptorManager();
    
        if (mgr.haveClientInterceptors()) {
            ClientRequestInfoImpl info = 
                ((ClientRequestImpl)clientRequest).getClientRequestInfo();
        
            info.setReply(clientResponse);

            // Used to throws any new resulting exceptions.
            Throwable invokeException = pendingException;
            while (true) {
                // Processing resulting exception calls an exception type
                // specific interceptors and possibly throws additional ones.
                
                if (invokeException == null && clientResponse != null) {
                    // A user exception in the reply is represented by an empty UserException, so
                    // receive_exception runs and the completion status can be taken as
                    // COMPLETED_YES. pendingException stays null in that case, so nothing is
                    // rethrown for it and the stub reads the user exception from the reply.
                    if (clientResponse.isSystemException())
                        invokeException = clientResponse.getSystemException();
                    else if (clientResponse.isUserException())
                        // UserExceptions are not processed.  It is only present
                        // here to indicate success can be set in completion
                        // status.
                        invokeException = new UserException() {};
                }
                
                try {
                    if (invokeException == null) {
                        if (clientResponse != null && 
                            clientResponse.isLocationForward()) {                        
                            info.setLocationForward(null);
                            mgr.iterateReceiveOther(info);
                        } else {
                            if (clientRequest.isOneWay()) {
                                mgr.iterateReceiveOther(info);
                            } else {
                                mgr.iterateReceiveReply(info);
                            }
                        }
                    } else if (invokeException instanceof ForwardRequest) {
                        info.setLocationForward(
                            ((ForwardRequest)invokeException).forward);
                        mgr.iterateReceiveOther(info);
                    } else {
                        info.setException(invokeException);
                        mgr.iterateReceiveException(info);
                    }
                    
                    // The intercept was performed without exception. Break 
                    // from the outer while
                    break;
                } catch(Throwable t) {
                    // A new exception was thrown by the intercept method.
                    // This new exception will be processed next.  The 
                    // completion status needs to be set from the previous
                    // processing.
                    if (invokeException != null && t instanceof SystemException) {
                        // The new exception inherits the completion status of the one it replaces,
                        // or COMPLETED_YES when it replaces a user exception, since the server did
                        // run the operation. For example, an interceptor throwing NO_PERMISSION
                        // over a COMM_FAILURE marked COMPLETED_MAYBE leaves NO_PERMISSION marked
                        // COMPLETED_MAYBE.
                        if (invokeException instanceof SystemException) {
                            ((SystemException)t).completed = 
                                ((SystemException)invokeException).completed;
                        } else if (invokeException instanceof UserException) {
                            ((SystemException)t).completed = 
                                CompletionStatus.COMPLETED_YES;
                        }
                    }
                            
                    invokeException = t;
                    pendingException = t;
                }
            }    
        }
                
        // Finally rethrow any pending exception.
    
        if (pendingException != null) {
            // Runtime exceptions and ForwardRequest leave unchanged, so invoke's catch blocks can
            // act on them. A checked throwable of any other kind becomes UNKNOWN with
            // COMPLETED_MAYBE.
            if (pendingException instanceof RuntimeException) {
                throw (RuntimeException)pendingException;
            } else if (pendingException instanceof ForwardRequest) {
                throw (ForwardRequest)pendingException;
            }
            
            Trc.ffdc(pendingException, traceThis, "intercept:948");
            throw new UNKNOWN(
                "Unexpected exception found while rethrowing pending exception "+
                "after processing client-side response interceptor: " + 
                pendingException.getMessage(), 
                1229127331, CompletionStatus.COMPLETED_MAYBE);
        }    
    }

    /**
     * Walks the reply's service contexts and stores their data on the connection; the whole walk
     * is skipped when a connection exists and the channel framework is in use. With no connection
     * the list is still walked, but nothing is stored.
     */
    public final void consumeServiceContexts(ClientResponse resp) {
    	ServiceContext si;
    	ServiceContext [] serviceContextList = resp.getServiceContextList();
            
        Connection conn = ((IIOPInputStream)resp).getConnection();
        
        if (conn != null && orb.useChannelFramework()) return;
        for (int i = 0; i < serviceContextList.length; i++) {
    	    si = serviceContextList[i];
    	    switch(si.getId()) {
    	    case SendingContextRunTime.value:           
                // codebase reference
    	        byte[] stringdata = si.getContextData();
    	        if (conn != null) {                                    
                    conn.setCodeBaseRefByteArray(stringdata);
                }
    	        break;
    
    	    // The partner version context is an encapsulation holding an endian flag, an unsigned
    	    // short encoding and an unsigned long packed version. PartnerVersionUtil splits the
    	    // packed value into its major and minor parts.
    	    case 1229081874:
                // partner ORB version
    	        byte[] data = si.getContextData();
    	        CDRInputStream in = orb.newInputStream(data, data.length);
                in.consumeEndian();
    
    	        short encoding = in.read_ushort();
    	        int packedversion = in.read_ulong();
                short major_version = PartnerVersionUtil.unpackMajor(packedversion);
                short minor_version = PartnerVersionUtil.unpackMinor(packedversion);
    	        // A packed version of 0 denotes a CORBA 1.1 ORB.
    	        if (packedversion == 0) {
                    major_version = PartnerVersionUtil.getORB11();
                    minor_version = 0;
                }
                if (conn != null) {
                    conn.setPartnerVersion(major_version, minor_version, encoding);
    	        }
    	        break;
    
    	    default:
    	        break;
    	    }
        }
    }
    
    /**
     * Create a call object for the context of the single operation.
     */
    public ClientRequest createRequest(org.omg.CORBA.Object self, 
                                       String operationName, 
                                       boolean responseExpected) {
    	
    	// Creates the request with no DII Request attached.
    	return createRequest(self, operationName, responseExpected, null /*RequestImpl*/);
    }

    /**
     * Turns every Exception from request creation into a null return. It records the cause in
     * initial_Cause, taking the cause of a TRANSIENT when there is one, so that the final
     * TRANSIENT raised by the caller chains the root failure. Being a field, initial_Cause keeps
     * the last recorded cause across calls.
     */
    private ClientRequest createRequest(org.omg.CORBA.Object self, 
                                        IOR ior,
                                        String operationName,
                                        boolean responseExpected,
					Request requestImpl, boolean isRetry) {

        ClientRequest request = null;

        try {
            if (WLMClient != null) {
            	request = _createRequest_WLM(self, ior, operationName, 
                                             responseExpected, requestImpl, isRetry);
            } else {
                request = _createRequest(self, ior, operationName, 
                                         responseExpected, requestImpl);
            }
        } catch (Exception e) {
            // Process: For the case of TRANSIENT, get cause.
            //          Save recent CORBA exception.
        	if (Trc.isLoggable(1024L)) 
                Trc.warn(e.toString(), " for ", ior, CLASS, "createRequest:1074");
            if (e instanceof TRANSIENT) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    initial_Cause = cause;
                }
            } else {
                initial_Cause = e;
            }
        }
        return request;
    }

    /**
     * Takes the request parked by invoke for this thread, if there is one, so a remarshal
     * continues with that request's retry IOR and retry count; in that case the WLM path does not
     * ask the plug-in for a fresh target. The first attempt uses that IOR or locatedIOR, the
     * second uses the initial IOR, and if both fail a TRANSIENT with COMPLETED_NO is thrown.
     */
    public ClientRequest createRequest(org.omg.CORBA.Object self, 
                                       String operationName, 
                                       boolean responseExpected,
                                       Request requestImpl) {
        if (Trc.isLoggable(1024L)) {
            Trc.begin2(1024L, (self == null) ? null : self.getClass(),
                       operationName, traceThis, "createRequest:1122");
        }

        ClientRequest request = null;
        
        int retryCount = 0;
        IOR targetIOR = locatedIOR;
        boolean isRetry = false;
        ClientRequest out = (ClientRequest)threadCache.remove(
                                   Thread.currentThread());

        if (out != null) {
            // Cached request from previous call.
            retryCount = out.getRetryCount();
            targetIOR = out.getRetryIOR();
            isRetry = true;
        }

        request = createRequest(self, targetIOR, 
                            operationName, responseExpected, requestImpl, isRetry);
        
        // On failure, try once more with the initial IOR.
        if ( request == null ) {
            if (Trc.isLoggable(1024L)) 
                Trc.info(1024L, "retry with ior ", ior, CLASS, "createRequest:1149");
            request = createRequest(self, ior, operationName, responseExpected, requestImpl, isRetry);
        }

        // Both attempts failed. Expose the exception to the caller.
        
        if ( request == null ) {
            TRANSIENT t = new TRANSIENT("initial and forwarded IOR inaccessible",
                                        1229127175,
                                        CompletionStatus.COMPLETED_NO);

            // add cause to exception chain
            if (initial_Cause != null) {
                t.initCause(initial_Cause);
            }                              
            throw t;
        }

        // simply remember retry count from above
        request.setRetryCount(retryCount);
        
        if (pmiServer != null ) {
            request.setMarshalStartTime(System.currentTimeMillis());
        }
        if (Trc.isLoggable(1024L)) {
            Trc.complete(1024L, traceThis, "createRequest:1174");
        }
        return request;
    }

    /**
     * Replies need no release work in this delegate.
     */
    public final void releaseReply(ClientResponse resp, 
                                   String operationName, 
                                   Exception invokeException)
        throws WrongTransaction, SystemException { 
    }
    
    public void releaseReply(org.omg.CORBA.Object self, InputStream is) {
    }

    /**
     * Null is never equivalent. A DynamicStub is unwrapped to its inner stub before its delegate
     * is taken. The same delegate instance counts as equivalent, a delegate of another class does
     * not, and otherwise the two initial IORs are compared, since marshal() returns the initial
     * IOR.
     */
    public final boolean is_equivalent(org.omg.CORBA.Object self, 
                                       org.omg.CORBA.Object other) {
        ClientSubcontract cliSubcontract;
        boolean istrue;

        if (Trc.isLoggable(1024L)) {
            Trc.begin2(1024L, (self == null) ? null :self.getClass(), 
                       (other == null) ? null : other.getClass(), 
                       traceThis, "is_equivalent:1228");
        }

        if (other == null) {
            if (Trc.isLoggable(1024L)) {
                Trc.complete(1024L,  "false", traceThis, "is_equivalent:1232");
            }

            return false;
        }

        ObjectImpl otherObjectImpl;
        if (other instanceof DynamicStub)
            otherObjectImpl = ((DynamicStub)other).getStub();
        else
        	otherObjectImpl = (ObjectImpl)other;

        cliSubcontract = 
            (ClientSubcontract)otherObjectImpl._get_delegate();
    
        if (cliSubcontract == this) {
            if (Trc.isLoggable(1024L)) {
                Trc.complete(1024L,  "true", traceThis, "is_equivalent:1245");
            }
            return true;
        }

        if (!(cliSubcontract instanceof ClientDelegate)) {
            if (Trc.isLoggable(1024L)) {
                Trc.complete(1024L, "false", traceThis, "is_equivalent:1250");
            }

            return false;
        }

        istrue = ior.isEquivalent(cliSubcontract.marshal());
        
        if (Trc.isLoggable(1024L)) 
            Trc.complete(1024L, String.valueOf(istrue), traceThis,
                            "is_equivalent:1256");

        return istrue;
    }
    
    /**
     * Return a hash code value for the object, in the range 0 to max.
     */
    public final int hash(org.omg.CORBA.Object self, int max) {
        // The hash is that of the stringified initial IOR, made non-negative and reduced modulo
        // max+1, with a negative max treated as 0. For example, a hash of -7 with max 4 becomes 7
        // % 5 = 2.
        int x = ior.stringify().hashCode();
        if (max < 0) max = 0;
        if (x < 0)   x = -x;
        return x % (max+1);
    }

    /**
     * References are not counted, so duplicate hands back the same object and release does
     * nothing.
     */
    public final org.omg.CORBA.Object duplicate(org.omg.CORBA.Object self) {
        return self;
    }

    public final void release(org.omg.CORBA.Object self) {
        // do nothing
    }

    public final Request create_request(org.omg.CORBA.Object OBJ, 
                                        Context ctx, 
                                        String operation,
                                        NVList arg_list, 
                                        NamedValue result) { 
        // Builds a DII request with no exception list or context list.
        return new RequestImpl(orb, OBJ, ctx, operation, arg_list, result, 
                               null /*ExceptionList*/, null /*ContextList*/);
    }
    public Request request(org.omg.CORBA.Object self, String operation) { 
        if (Trc.isLoggable(1024L)) 
            Trc.begin2(1024L, (self == null) ? null : self.getClass(),
                              operation, traceThis, "request:1346");
        if (Trc.isLoggable(1024L)) {
           Trc.complete(1024L, traceThis, "request:1349");
        }
        // Builds an empty DII request to which the caller adds arguments.
        return new RequestImpl(orb, self, null /*context*/, operation, null /*arg_list*/, 
                               null /*result*/, null /*ExceptionList*/, null /*ContextList*/);
    }

    public final org.omg.CORBA.ORB orb(org.omg.CORBA.Object self) {
        return orb;
    }

    public final Request create_request(org.omg.CORBA.Object OBJ, 
                                        Context ctx, 
                                        String operation,
                                        NVList arg_list, 
                                        NamedValue result, 
                                        ExceptionList exceptions,
                                        ContextList ctxt_list) { 
          return new RequestImpl(orb, 
                                 OBJ, 
                                 ctx, 
                                 operation, 
                                 arg_list, 
                                 result, 
                                 exceptions, 
                                 ctxt_list);
    }

    /**
     * Sends _interface and returns the object reference read from the reply; a system exception in
     * the reply is thrown. On RemarshalException it calls itself again, and the createRequest
     * inside that call picks up the request that invoke parked for this thread.
     */
    public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self) {
    	ClientRequest request;
    	ClientResponse response;

        if (Trc.isLoggable(1024L)) {
            Trc.begin1(1024L, (self == null) ? null : self.getClass(), traceThis, "get_interface_def:1406");
        }

    	request = createRequest(self, "_interface", false);    
    	try {
    	    response = invoke(request);
    	    if (response.isSystemException()) {
        		throw response.getSystemException();
        	    }

	        if (Trc.isLoggable(1024L)) {
                Trc.complete(1024L, traceThis, "get_interface_def:1419");
	        }

        	    return response.read_Object();
    	} catch (RemarshalException e) {
    	    if (Trc.isLoggable(1024L)) 
                Trc.warn(e.toString(), traceThis, "get_interface_def:1425");
    	    return get_interface_def(self);
    	}
    } 
    
    // return true if this object's IOR is of type typeid, else return false
    protected final boolean is_a_byRepid(org.omg.CORBA.Object self, String repid) {
        // Matches exactly against the IOR's type ID and then the stub's own _ids(). self must be
        // an ObjectImpl, or the cast fails.
        String ids[] = ((ObjectImpl)self)._ids();
            
        // verify the type-id
        if (repid.equals(ior.getTypeId())) 
            return true;

        for (int i=0; i<ids.length; i++) {
            if (repid.equals(ids[i])) {
                return true;
            }
        }                                
        return false;
    }
    
    // Warning: Implemented by calling _is_a() on the destination object
    //          unless the local stubs IDs contain the type.
    //          User _is_a() implementations will not have their implementations 
    //          called.
    
    public boolean is_a(org.omg.CORBA.Object self, String typeid) {

        // Answers locally when the type ID matches the IOR or the stub, and asks the server
        // otherwise.
        if (Trc.isLoggable(512L)) {
            Trc.begin1(512L, typeid, (self == null) ? null : self.getClass(), traceThis, "is_a:1463");
        }

        // check local stub type-ids
        if (is_a_byRepid(self, typeid)) {
            if (Trc.isLoggable(512L)) {
                Trc.complete(512L, "true", traceThis, "is_a:1470");
            }

            return true;
        }

        boolean istrue = is_a_byServer(self, typeid); 
        
        if (Trc.isLoggable(512L)) {
           Trc.complete(512L, String.valueOf(istrue), traceThis, "is_a:1476");
        }

        return istrue;
    }
    
    // Create is a invocation to see whether server allows this type.
    //   Remark: This is necessary to gain support for alias or
    //           derived type support.
    
    protected final boolean is_a_byServer(org.omg.CORBA.Object self, String typeid) {
        // attempt to use the destination cache first
        
        int index = isACache.indexOf(typeid);
        // An index of -1 means no delegate has asked about this ID yet. Because isACache is
        // shared, an ID asked about by another delegate has an index but no entry in this
        // instance's lists, so the server is still called and the index is then appended to this
        // instance's list.
        if (index > -1) {
            // Check for destination info in cache
            int i = 0;
            while (i<numTrues) {
                if (index == isATrues[i]) {
                    if (Trc.isLoggable(16L)) {
                       Trc.info(16L, "cached true", traceThis, "is_a_byServer:1496");
                    }

                    return true;
                }
                i++;
            }
            i = 0;
            while (i<numFalses) {
                if (index == isAFalses[i]) {
                    if (Trc.isLoggable(16L)) {
                        Trc.info(16L, "cached false", traceThis, "is_a_byServer:1504");
                    }

                    return false;
                }
                i++;
            }
        }
        // _is_a carries the type ID as a string argument and returns a boolean.
        ClientRequest request = createRequest(self, "_is_a", false);
        request.write_string(typeid);
        
        try { 
            ClientResponse response = invoke(request);
            if (response.isSystemException()) {
                throw response.getSystemException();
            }

            boolean istrue = response.read_boolean();

            // The index passed is the one looked up before the call, or -1 for a new ID, which
            // addDestStringToCache then adds to the shared list.
            addDestStringToCache(typeid, istrue, index);

            return istrue;

        } catch (RemarshalException e) {
            if (Trc.isLoggable(1024L)) 
                Trc.warn(e.toString(), traceThis, "is_a_byServer:1529");
            // Restarts through is_a, which repeats the local check, the cache lookup and the
            // server call; the request parked for this thread is picked up by createRequest.
            return is_a(self, typeid);
        }
    }
    
    /**
     * For an index of -1 the ID is appended to the shared Vector under its lock, and the new last
     * position becomes the index. A full array grows to n*3/2+1 slots, for example 10 to 16 and
     * then 16 to 25.
     */
    private void addDestStringToCache(String typeid, boolean flag, int index) { 
      if (index == -1) { 
          synchronized (isACache) {
              isACache.addElement(typeid); 
              index = isACache.size() -1; 
          }
      }

      if (flag) { 
          synchronized (syncObjectTrue) {
              if (numTrues == isATrues.length ) {     
                  int[] expandedArray = new int[numTrues*3/2 + 1];     
                  System.arraycopy(isATrues, 0, expandedArray, 0, isATrues.length);     
                  isATrues = expandedArray; 
              }
              isATrues[numTrues++] = index; 
          }
      } else { 
          synchronized (syncObjectFalse) {
              if (numFalses == isAFalses.length ) {     
                  int[] expandedArray = new int[numFalses*3/2 + 1];     
                  System.arraycopy(isAFalses, 0, expandedArray, 0, isAFalses.length);    
                  isAFalses = expandedArray; 
              } 
              isAFalses[numFalses++] = index; 
          }
      } 
    }
    
    /**
     * OBJECT_NOT_EXIST and OBJ_ADAPTER mean true whether they arrive in the reply or are thrown
     * while creating or sending the request; other system exceptions are logged and thrown, and a
     * normal reply supplies the boolean. On RemarshalException the method calls itself again.
     */
    public boolean non_existent(org.omg.CORBA.Object self) {
    	ClientRequest request;
    	ClientResponse response;
    	SystemException e;

        if (Trc.isLoggable(1024L)) {
            Trc.begin1(1024L, (self == null) ? null : self.getClass(), traceThis, "non_existent:1587");
        }

    	try {
    	    request = createRequest(self, "_non_existent", false);
    	    response = invoke(request);
    	    if (response.isSystemException()) {
	            e= response.getSystemException();
                // if on this implementation object does not exist
                // then return TRUE.
    	        if (e instanceof OBJECT_NOT_EXIST) {
                    if (Trc.isLoggable(1024L)) 
                        Trc.warn(e.toString(), traceThis,"non_existent:1600");
        		    return true;
        	    }

		        // spec is not clear as to how this should get exposed.
                if (e instanceof OBJ_ADAPTER) {
                    if (Trc.isLoggable(1024L)) 
                        Trc.warn(e.toString(), traceThis,"non_existent:1606");
		            return true;
		        } else {
		            Trc.ffdc(e, traceThis, "non_existent:1610");
	                throw e;
		        }
		    }

        	boolean istrue = response.read_boolean();

	        if (Trc.isLoggable(1024L)) {
                Trc.complete(1024L, String.valueOf(istrue), traceThis, "non_existent:1617");
	        }

    	    return istrue;
    	} catch (RemarshalException rex) {
    	    if (Trc.isLoggable(1024L)) 
                Trc.warn(rex.toString(), traceThis, "non_existent:1622");
            boolean istrue = non_existent(self);

            if (Trc.isLoggable(1024L)) {
                Trc.complete(1024L, String.valueOf(istrue), traceThis, "non_existent:1627");
            }

            return istrue;
	    } catch (SystemException e2) {
            if (e2 instanceof OBJECT_NOT_EXIST) {
        	    if (Trc.isLoggable(1024L)) 
                Trc.warn(e2.toString(), traceThis, "non_existent:1634");
        	    return true;
            }

             // spec is not clear as to how this should get exposed.
            if (e2 instanceof OBJ_ADAPTER) {
                if (Trc.isLoggable(1024L)) 
                    Trc.warn(e2.toString(), traceThis,"non_existent:1641");
                return true;
            } else {
        	    Trc.ffdc(e2, traceThis, "non_existent:1645");
                throw e2;
            }
	    }
    }

    public OutputStream request(org.omg.CORBA.Object self, String operationName, boolean responseExpected) {

        if (Trc.isLoggable(512L)) {
            Trc.begin1(512L, operationName, (self == null) ? null : self.getClass(), traceThis, "request:1681");
        }

        if (Trc.isLoggable(512L)) {
            Trc.complete(512L, traceThis, "request:1684");
        }

        // Returns the created ClientRequest as the stream the stub marshals its arguments into.
        return (OutputStream)createRequest(self, operationName, !responseExpected);
    }

    /**
     * Always reports remote, so stubs always take the request and invoke path.
     */
    public boolean is_local(org.omg.CORBA.Object self) {
        if (Trc.isLoggable(512L)) {
            Trc.begin1(512L, (self == null) ? null : self.getClass(), traceThis, "is_local:1707");
        }

        if (Trc.isLoggable(512L)) {
            Trc.complete(512L, "false", traceThis, "is_local:1710");
        }

        return false;
    }

    public boolean isClientCallback() {
        return false;
    }
    

    /**
     * The codebase comes from the initial IOR, and the result is null when no IOR is set.
     */
    public final String get_codebase(org.omg.CORBA.Object self) {

        if (Trc.isLoggable(512L)) {
            Trc.begin1(512L, (self == null) ? null : self.getClass(), traceThis, "get_codebase:1738");
        }

        String rv = null;

        if (ior != null) {
            rv = ior.getCodebase();
        }

        if (Trc.isLoggable(512L)) {
            Trc.complete(512L, rv, traceThis, "get_codebase:1747");
        }

        return rv;
    }

    //
    // For debugging
    //
    public final String toString() {
        // Returns the stringified IOR, or null when none is set; traceThis exists because this
        // override replaces the identity form.
        if (ior != null) {
            return ior.stringify();
        }
        return null;
    }
    
    ////////
    // private methods
    ////////
    private final synchronized IOR locate(ClientGIOP clientGIOP, IOR ior) {
        if (needLocateRequest) {
            isDirect = false;
            locatedIOR = clientGIOP.locate(ior, this);
            isDirect = ior.isEquivalent(locatedIOR);
            needLocateRequest = false;
            return locatedIOR;
        }
        return ior;
    }
    
    private final ClientRequest _createRequest(org.omg.CORBA.Object self, 
			IOR ior, String operationName, boolean responseExpected, Request requestImpl) {

        // Makes up to requestRetriesCount+1 attempts. With a count of 2, retryable failures at
        // retries 0 and 1 re-arm the locate, sleep and try again, while any failure at retries 2,
        // or a non-retryable one earlier, is thrown. The INTERNAL after the loop is reached only
        // when the loop never runs, which happens when the count is negative.
        ClientGIOP clientGIOP = orb.getClientGIOP();
        int retries = 0;
        while (retries <= requestRetriesCount) {
            try {
                if (needLocateRequest) {
                    ior = locate(clientGIOP, ior);
                }
                return clientGIOP.createRequest(ior, 
                                                operationName, 
                                                responseExpected,
                                                self, this, requestImpl);
            } catch (RuntimeException ex) {
                // Eat exception and retry if exception is system and completion status was NO 
                if (retries < requestRetriesCount &&
                    exceptionIsRetryable(ex)) {
                    if (Trc.isLoggable(1024L)) {
                        Trc.warn(ex.toString(), traceThis, "_createRequest:1803");
                    }
                    needLocateRequest = (!isDirect) && orb.getLocateRequest();                    
                    if (requestRetriesDelay > 0) {
                        if (Trc.isLoggable(1024L)) {
                            Trc.warn("Sleeping: Delay(" + requestRetriesDelay + ")",
                                       traceThis, "_createRequest:1810");
                        }
                        _CDSleep(requestRetriesDelay);
                    }
                } else {
                    if (Trc.isLoggable(16L)) {
                        Trc.info(16L, ex, traceThis, "_createRequest:1819");
                    }                    
                    throw ex;
                }
            }
            retries += 1;
        }
                                                                             
        INTERNAL internalException =
            new INTERNAL(
                   "Reached unreachable code: requestRetriesCount=" + 
                   requestRetriesCount);
                                                                             
        if (Trc.isLoggable(1024L)) {
            Trc.warn(internalException, traceThis, "_createRequest:1830");
        }
                                                                             
        throw internalException;  
    }

    //--------------------------------------------------------------------
    // _createRequest_WLM()
    //
    // Unless this is a retry, get the next target from the WLM plug-in
    // and tell PICurrent about it.
    //
    // Call ClientGIOP createRequest(). On failure, 
    // handleRemoteException() is called, which may return a new target
    // IOR to retry with, or null. If no request could be created, the
    // last exception is rethrown.
    //
    private final ClientRequest _createRequest_WLM(org.omg.CORBA.Object self, 
                                                   IOR ior, 
                                                   String operationName, 
                                                   boolean responseExpected, 
                                         	       Request requestImpl, boolean isRetry) {
        
        if (Trc.isLoggable(1024L)) { 
            Trc.begin2(1024L, "operation=", operationName, 
                          "targetIOR=", ior.stringify(), CLASS, "_createRequest_WLM:1843");
        }

        SystemException except = null;
        ClientRequest request = null;
        
        ClientGIOP clientGIOP = orb.getClientGIOP();        
        // On a first attempt the plug-in picks the next target, starting from PICurrent's IOR or
        // else locatedIOR, and the choice is stored in PICurrent. On a retry, the IOR that invoke
        // left in PICurrent is used as is. If the result is null, the IOR argument is used.
        IOR currentIOR = piCurrent.getIOR(this);

        if (!isRetry) { 
            if (currentIOR != null) {
                currentIOR = WLMClient.getNextTarget(this, currentIOR);                
            } else {
                currentIOR = WLMClient.getNextTarget(this, locatedIOR);                
            }             
            piCurrent.setIOR(this, currentIOR);
        }        
        
        // If the current target IOR isn't set, use the original target 
        // IOR given to createRequest().
        
        if (currentIOR == null) {
            currentIOR = ior;
        }

        // State transitions to drive invocation sequence.
        int state = REQUEST;
        // A failed REQUEST moves to HANDLE_EXCEPTION with the exception saved; a new IOR from the
        // plug-in, located if needed, goes back to REQUEST, and a null IOR ends the loop. For
        // example, COMM_FAILURE on target A, then the plug-in returns B, then creation on B
        // succeeds and the loop ends at END with a request. If the plug-in itself throws,
        // currentIOR is still null, so the loop ends with that exception saved.
        while (state != END) {
            int currentState = state;
            IOR previousIOR = currentIOR;
            try {
                switch (currentState) {
                    case REQUEST:
                        // Get a request from the ClientGIOP.
                        request = clientGIOP.createRequest(currentIOR, 
                                                           operationName,
                                                           responseExpected, 
                                                           self, this, requestImpl);
                                                        
                        except = null;
                        state = END; // Finished if no exception.
                        break;

                    case HANDLE_EXCEPTION:
                        // Give handleRemoteException a chance to set a new IOR 
                        // as the current target.
                        currentIOR = null;  
                        currentIOR = WLMClient.handleRemoteException(this, previousIOR, except);
                        if (currentIOR != null) {
                            
                            needLocateRequest = (!isDirect) && orb.getLocateRequest();
                            
                            // Make a locate request.
                            if (needLocateRequest) {
                                locatedIOR = locate(clientGIOP, currentIOR);
                                currentIOR = locatedIOR;
                            }
                            piCurrent.setIOR(this, currentIOR);
                            state = REQUEST;
                        } else {
                            // No new target.
                            state = END;    
                        }
                        break;
                    default:
                        break;
                }
            } catch (SystemException e) {
                except = e;

                if (currentState == HANDLE_EXCEPTION && currentIOR == null) {
                    // handleRemoteException failed, so no reason to continue.
                    state = END;
                }
                else {
                    // Ask the plug-in for a new target.
                    state = HANDLE_EXCEPTION;
                }
            }
        }
        
        // The last saved exception is thrown; the private createRequest turns it into a null
        // return and records its cause.
        if (request == null && except != null) {
            // If ClientRequest is invalid, send along the exception.
            throw except; 
        }
        
        // Return valid request.
        
        if (Trc.isLoggable(1024L)) { 
            Trc.complete(1024L, "operation=", operationName, CLASS, "_createRequest_WLM:1916");
        }
        return request;
    }
    
    /**
     * An interrupt only cuts the delay short. It is logged and swallowed, and the thread's
     * interrupt status is not restored.
     */
    private void _CDSleep(int delay) {
        try {
            Thread.sleep(delay);
        } catch(InterruptedException ex) {
            // Eat the exception
            if (Trc.isLoggable(16L)) {
                Trc.info(16L, "Interrupted Sleep", 
                           ex.toString(), traceThis, "_CDSleep:1934");
            }
        }
    }

    // ---------------------------------------------------------------
    // Check whether an exception is retryable 
    // i.e. is a COMM_FAILURE, TRANSIENT or NO_RESOURCES && COMPLETED_NO
    // ---------------------------------------------------------------
    private static boolean exceptionIsRetryable(RuntimeException re){
        // Only COMPLETED_NO qualifies, because the server did not run the operation. For example,
        // a TRANSIENT marked COMPLETED_MAYBE is not retried, since the operation may already have
        // executed.
        return ((re instanceof SystemException &&                                      
                 ((SystemException)re).completed == CompletionStatus.COMPLETED_NO  &&          
                 (re instanceof COMM_FAILURE ||                               
                  re instanceof TRANSIENT ||                                  
                  re instanceof NO_RESOURCES)));
    }    

} // class ClientDelegate
