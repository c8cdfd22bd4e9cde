/*
 * Parses an IOR either from its stringified hex form or from a CDR stream, and keeps each tagged
 * profile's raw octets so that write and stringify can reproduce them unchanged. Only the first
 * TAG_INTERNET_IOP profile is decoded into a Profile. That Profile and its index are the state
 * that writeProfile, isEquivalent, getCodebase and isBootstrap read. The encapsulation helper
 * wraps bytes in a CDR stream and consumes the byte-order octet before any other read, and both
 * the string constructor and Profile depend on that.
 */
package com.ibm.CORBA.iiop;

import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.CDROutputStream;

import java.util.Arrays;
import java.util.HexFormat;

import org.omg.IOP.TAG_INTERNET_IOP;
import org.omg.IOP.TAG_JAVA_CODEBASE;

/**
 * Interoperable Object Reference: the type id and the tagged profiles, the IIOP one parsed.
 */
public class IOR {

    /**
     * isBootstrap compares this with Arrays.equals, so any object key of exactly these four octets
     * marks the bootstrap object.
     */
    private static final byte[] BOOTSTRAP_KEY = {'I', 'N', 'I', 'T'};

    private final String typeId;
    private final int[] tags;
    private final byte[][] profiles;
    /**
     * Stays -1, with profile null, when no profile carries TAG_INTERNET_IOP.
     */
    private int profileIndex = -1;
    private Profile profile;

    /**
     * Parses a stringified IOR: "IOR:" and the hex of an encapsulation.
     */
    public IOR(String str) {
        // substring(4) drops the four-character prefix without checking it. The rest must be valid
        // even-length hex, or HexFormat throws IllegalArgumentException.
        this(encapsulation(HexFormat.of().parseHex(str.substring(4))));
    }

    public IOR(CDRInputStream in) {
        typeId = in.read_string();
        int count = in.read_ulong();
        tags = new int[count];
        profiles = new byte[count][];
        for (int i = 0; i < count; i++) {
            tags[i] = in.read_ulong();
            profiles[i] = in.readOctets();
            // Only the first IIOP profile is parsed; any later one is kept only as raw octets for
            // write.
            if (tags[i] == TAG_INTERNET_IOP.value && profile == null) {
                profileIndex = i;
                profile = new Profile(profiles[i]);
            }
        }
    }

    private static CDRInputStream encapsulation(byte[] data) {
        // The stream has no ORB, so only primitive and string reads are made on it here.
        CDRInputStream in = new CDRInputStream(null, data, data.length);
        // This must come first, because it sets the byte order for every later read. Its octet
        // also counts for alignment: a following read_ulong at pos 1 skips three padding octets.
        in.consumeEndian();
        return in;
    }

    /**
     * Writes the fields in the order the stream constructor reads them, using the saved profile
     * octets, so a parsed IOR round-trips without its profiles being re-encoded.
     */
    public void write(CDROutputStream out) {
        out.write_string(typeId);
        out.write_ulong(tags.length);
        for (int i = 0; i < tags.length; i++) {
            out.write_ulong(tags[i]);
            out.writeOctets(profiles[i]);
        }
    }

    /**
     * Writes the IIOP profile as a TaggedProfile.
     */
    public void writeProfile(CDROutputStream out) {
        out.write_ulong(TAG_INTERNET_IOP.value);
        out.writeOctets(profiles[profileIndex]);
    }

    public String stringify() {
        CDROutputStream out = new CDROutputStream(null);
        // The zero octet is the encapsulation's byte-order flag, which the string constructor
        // reads back through consumeEndian.
        out.write_octet((byte) 0);
        write(out);
        return "IOR:" + HexFormat.of().formatHex(out.toByteArray());
    }

    public String getTypeId() { return typeId; }

    /**
     * The IIOP profile, or null.
     */
    public Profile getProfile() { return profile; }

    /**
     * The index of the IIOP profile among the profiles.
     */
    public int getProfileIndex() { return profileIndex; }

    /**
     * A reference with no profiles at all counts as nil, whatever its type id.
     */
    public boolean isNil() { return tags.length == 0; }

    /**
     * Same endpoint and object key.
     */
    public boolean isEquivalent(IOR other) {
        // If either side lacks an IIOP profile, the whole stringified forms are compared instead;
        // a null other is never equivalent.
        if (other == null || profile == null || other.profile == null) {
            return other != null && stringify().equals(other.stringify());
        }
        // Only host, port and object key count here; type id, GIOP minor, codebase and other
        // profiles are ignored.
        return profile.host.equals(other.profile.host) && profile.port == other.profile.port
            && Arrays.equals(profile.objectKey, other.profile.objectKey);
    }

    /**
     * The TAG_JAVA_CODEBASE component, or null.
     */
    public String getCodebase() { return profile == null ? null : profile.codebase; }

    /**
     * Whether this is the bootstrap object (object key INIT).
     */
    public boolean isBootstrap() { return profile != null && Arrays.equals(BOOTSTRAP_KEY, profile.objectKey); }

    /**
     * The TAG_INTERNET_IOP profile: version, endpoint, object key and codebase.
     */
    public static class Profile {

        private final int minor;
        private final String host;
        private final int port;
        private final byte[] objectKey;
        private String codebase;

        Profile(byte[] data) {
            CDRInputStream in = encapsulation(data);
            // Skips the IIOP major version octet; only the minor is kept.
            in.read_octet();
            minor = in.read_octet();
            host = in.read_string();
            // The mask turns the signed short into the unsigned port: 0xFFFF, read as -1, becomes
            // 65535.
            port = in.read_ushort() & 0xffff;
            objectKey = in.readOctets();
            // Tagged components exist only from IIOP 1.1 on, so for minor 0 the loop runs zero
            // times. Components with other tags are read and discarded.
            for (int n = minor > 0 ? in.read_ulong() : 0; n > 0; n--) {
                int tag = in.read_ulong();
                byte[] component = in.readOctets();
                if (tag == TAG_JAVA_CODEBASE.value) {
                    // The component is an encapsulation with its own byte-order octet, so it gets
                    // a fresh stream. A later codebase component overwrites an earlier one.
                    codebase = encapsulation(component).read_string();
                }
            }
        }

        public int getMinor() { return minor; }

        public String getHost() { return host; }

        public int getPort() { return port; }

        public byte[] getObjectKey() { return objectKey; }
    }
}
