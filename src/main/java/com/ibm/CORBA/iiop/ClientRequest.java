package com.ibm.CORBA.iiop;

/**
 * A request being marshalled by a stub, then sent.
 */
public interface ClientRequest {

    /**
     * Sends the request and returns its reply, or null for a one-way request.
     */
    ClientResponse invoke();

    /**
     * Sends the same arguments again, to another target.
     */
    void reInvoke(IOR ior);

    boolean isOneWay();

    int getRetryCount();

    void setRetryCount(int count);

    void incRetryCount();

    IOR getRetryIOR();

    void setRetryIOR(IOR ior);

    long getMarshalStartTime();

    void setMarshalStartTime(long time);

    void write_string(String value);
}
