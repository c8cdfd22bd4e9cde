package com.ibm.CORBA.iiop;

import com.ibm.rmi.iiop.Connection;

/**
 * An input stream that arrived on an IIOP connection.
 */
public interface IIOPInputStream {

    Connection getConnection();
}
