package com.ibm.CORBA.iiop;

/**
 * Performance monitoring. The ORB creates the class named by the property com.ibm.CORBA.PMIPlugin.
 */
public interface PMIPlugin {

    /**
     * Reports the milliseconds from the start of marshalling to the reply.
     */
    void postRequestMarshalling(long time);
}
