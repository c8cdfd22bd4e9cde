package com.ibm.CORBA.iiop;

/**
 * A CDR input stream over an encapsulation.
 */
public interface CDRInputStream {

    /**
     * Reads the byte-order octet that starts an encapsulation.
     */
    void consumeEndian();

    short read_ushort();

    int read_ulong();

    java.io.Serializable read_value();
}
