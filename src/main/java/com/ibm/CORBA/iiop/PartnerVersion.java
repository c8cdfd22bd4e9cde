package com.ibm.CORBA.iiop;

/**
 * The ORB version of the peer, as its service context tells it.
 */
public interface PartnerVersion {

    short getPartnerMajor();

    short getPartnerMinor();
}
