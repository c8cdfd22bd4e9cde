package com.ibm.CORBA.iiop;

/**
 * A GIOP service context: its id and data.
 */
public class ServiceContext {

    private final int id;
    private final byte[] data;

    public ServiceContext(int id, byte[] data) {
        this.id = id;
        this.data = data;
    }

    public int getId() { return id; }

    public byte[] getContextData() { return data; }
}
