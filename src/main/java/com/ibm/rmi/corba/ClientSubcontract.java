package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.IOR;

/**
 * The delegate of a stub whose target is reached by IIOP.
 */
public abstract class ClientSubcontract extends org.omg.CORBA_2_3.portable.Delegate {

    /**
     * The IOR of the target.
     */
    public abstract IOR marshal();
}
