package com.ibm.CORBA.iiop;

/**
 * The client subcontract as the GIOP layer, the WLM plug-in and PICurrent see it: the key of a target.
 */
public interface ClientSubcontract {
}
