package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ClientSubcontract;
import com.ibm.CORBA.iiop.IOR;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * PICurrent of the client: per thread, the target IOR that each subcontract uses.
 */
public class CurrentImpl {

    private final ThreadLocal<Map<ClientSubcontract, IOR>> iors = ThreadLocal.withInitial(WeakHashMap::new);

    public IOR getIOR(ClientSubcontract subcontract) { return iors.get().get(subcontract); }

    public void setIOR(ClientSubcontract subcontract, IOR ior) { iors.get().put(subcontract, ior); }
}
