package com.ibm.CORBA.iiop;

import org.omg.CORBA.SystemException;

/**
 * The reply to a request, read by the stub.
 */
public interface ClientResponse {

    boolean isLocationForward();

    IOR getForwardedIOR();

    boolean isSystemException();

    SystemException getSystemException();

    boolean isUserException();

    /**
     * The repository id of the user exception, left in the stream for its helper.
     */
    String peekUserExceptionId();

    /**
     * The service context with that id, or null.
     */
    ServiceContext getServiceContext(int id);

    ServiceContext[] getServiceContextList();

    int getGIOPMajor();

    int getGIOPMinor();

    boolean read_boolean();

    org.omg.CORBA.Object read_Object();
}
