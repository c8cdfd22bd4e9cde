package com.ibm.CORBA.iiop;

import org.omg.CORBA.SystemException;

/**
 * Workload management: chooses the target of each request and the one to fail over to.
 * The ORB creates the class named by the property com.ibm.CORBA.WLMPlugin.
 */
public interface WLMPlugin {

    /**
     * Takes on a reference; false leaves it to the ORB alone.
     */
    boolean initialize(ClientSubcontract subcontract, IOR ior);

    /**
     * The target of the next request, given the current one.
     */
    IOR getNextTarget(ClientSubcontract subcontract, IOR ior);

    /**
     * The target to try after the exception, or null to give up.
     */
    IOR handleRemoteException(ClientSubcontract subcontract, IOR ior, SystemException exception);

    /**
     * Called when a request is done, with the target that answered.
     */
    void postInvoke(ClientSubcontract subcontract, IOR ior);
}
