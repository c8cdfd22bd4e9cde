package com.ibm.rmi.util;

/**
 * The packed ORB version of a peer: major in the high 16 bits, minor in the low 16.
 */
public final class PartnerVersionUtil {

    private static final short ORB11 = Short.MAX_VALUE;

    private PartnerVersionUtil() {
    }

    public static short unpackMajor(int version) { return (short) (version >>> 16); }

    public static short unpackMinor(int version) { return (short) version; }

    /**
     * The major version that marks a CORBA 1.1 peer (it sends a packed version of 0).
     */
    public static short getORB11() { return ORB11; }

    /**
     * Whether a value type is sent again with old repository ids: to a CORBA 1.1 peer.
     */
    public static boolean useOldRepID(short major, short minor) { return major == ORB11; }
}
