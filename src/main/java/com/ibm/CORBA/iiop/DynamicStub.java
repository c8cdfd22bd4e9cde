package com.ibm.CORBA.iiop;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * An object reference that stands for a stub.
 */
public interface DynamicStub {

    ObjectImpl getStub();
}
