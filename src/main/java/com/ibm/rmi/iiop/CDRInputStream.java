/*
 * Reads CDR primitives directly from a byte array with a position cursor. Each primitive is
 * aligned to its own size, counted from buf[0], in the byte order consumeEndian sets. need checks
 * bounds before each read and throws MARSHAL. For TypeCodes, Anys and values, engine builds a
 * GlassFish EncapsInputStream over the same bytes, moves it to the current position, lets it read,
 * and copies its position back, so both readers share one cursor. The GIOP minor from
 * setGIOPVersion selects the wchar and wstring encodings and is passed on to the engine.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.rmi.corba.ORB;
import com.sun.corba.ee.impl.encoding.EncapsInputStream;
import com.sun.corba.ee.spi.ior.iiop.GIOPVersion;

import java.io.Serializable;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.function.Function;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.TypeCode;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_16;

/**
 * CDR input over a message or an encapsulation, aligned from its first octet, in the byte order it gives.
 * Values, Anys and TypeCodes are read by GlassFish's CDR engine over the same bytes.
 */
public class CDRInputStream extends org.omg.CORBA_2_3.portable.InputStream
    implements com.ibm.CORBA.iiop.CDRInputStream {

    /**
     * Null for the streams IOR creates; only read_Object and orb() use it.
     */
    protected final ORB orb;
    protected final byte[] buf;
    protected final int size;
    /**
     * Offset of the next unread octet. Alignment is computed from it, so it is relative to buf[0].
     */
    protected int pos;
    /**
     * False, meaning big-endian, until consumeEndian reads a nonzero flag octet.
     */
    protected boolean littleEndian;
    /**
     * wchar and wstring use the GIOP 1.2 encoding until setGIOPVersion changes this.
     */
    protected int giopMinor = 2;

    public CDRInputStream(ORB orb, byte[] buf, int size) {
        this.orb = orb;
        this.buf = buf;
        this.size = size;
    }

    public void consumeEndian() { littleEndian = read_boolean(); }

    /**
     * Sets the GIOP version whose wchar and wstring encoding is read.
     */
    public void setGIOPVersion(int major, int minor, boolean encapsulation) { giopMinor = minor; }

    private void need(int n) {
        // A negative n, such as a length field above 2^31−1 read as a signed int, is refused like
        // a read past the end. The end is size, not buf.length.
        if (n < 0 || pos + n > size) {
            throw new MARSHAL("read past the end: " + n + " octets at " + pos, 0, CompletionStatus.COMPLETED_MAYBE);
        }
    }

    private long read(int n) {
        // Padding to the next multiple of n: with pos 5 and n 4, (4 − 1) % 4 = 3 and pos becomes
        // 8; an already aligned pos adds 0.
        pos += (n - pos % n) % n;
        // The check runs after padding, so the padding counts against size too.
        need(n);
        long value = 0;
        for (int i = 0; i < n; i++) {
            // Octet i is shifted by 8·i for little-endian and 8·(n−1−i) for big-endian: big-endian
            // 00 00 01 02 gives 258.
            value |= (buf[pos + i] & 0xffL) << 8 * (littleEndian ? i : n - 1 - i);
        }
        pos += n;
        return value;
    }

    /**
     * Reads a sequence of octets.
     */
    public byte[] readOctets() { return take(read_ulong()); }

    /**
     * Copies n octets and moves pos past them in one expression, with no alignment, since octets
     * need none.
     */
    private byte[] take(int n) {
        need(n);
        return Arrays.copyOfRange(buf, pos, pos += n);
    }

    private <T> T engine(Function<EncapsInputStream, T> reader) {
        // The engine sees the whole buffer up to size, with this stream's byte order and GIOP 1.x
        // minor, but starts at its own position zero.
        EncapsInputStream in = new EncapsInputStream(org.omg.CORBA.ORB.init(), buf, size,
            littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN, GIOPVersion.getInstance((byte) 1, (byte) giopMinor));
        // Reading pos throwaway octets moves the engine to this stream's position, so its
        // alignment, also counted from the buffer start, matches.
        in.read_octet_array(new byte[pos], 0, pos);
        T value = reader.apply(in);
        // Copies the engine's position back, so later primitive reads continue after the value it
        // read.
        pos = in.getPosition();
        return value;
    }

    public boolean read_boolean() { return read(1) != 0; }

    public char read_char() { return (char) read(1); }

    public char read_wchar() {
        // Before GIOP 1.2 a wchar is one two-octet unit. From 1.2 on it is a length octet followed
        // by that many octets, decoded as UTF-16 (big-endian unless a byte-order mark says
        // otherwise), of which only the first char is kept.
        return giopMinor < 2 ? (char) read(2) : new String(take(read_octet()), UTF_16).charAt(0);
    }

    public byte read_octet() { return (byte) read(1); }

    public short read_short() { return (short) read(2); }

    /**
     * Returns the raw bits as a signed short; callers mask with 0xffff for the unsigned value, as
     * IOR does for the port.
     */
    public short read_ushort() { return (short) read(2); }

    public int read_long() { return (int) read(4); }

    public int read_ulong() { return (int) read(4); }

    public long read_longlong() { return read(8); }

    public long read_ulonglong() { return read(8); }

    public float read_float() { return Float.intBitsToFloat(read_long()); }

    public double read_double() { return Double.longBitsToDouble(read_longlong()); }

    public String read_string() {
        byte[] b = readOctets();
        // The CDR length includes a trailing NUL, which is dropped: length 6 gives a
        // five-character string, and length 0 gives an empty string.
        return new String(b, 0, Math.max(b.length - 1, 0), ISO_8859_1);
    }

    public String read_wstring() {
        if (giopMinor >= 2) {
            // From GIOP 1.2 on, a wstring is an octet count with no terminator, so the whole
            // sequence is decoded.
            return new String(readOctets(), UTF_16);
        }
        // Before 1.2 the length counts wchars including a terminating one, which is dropped below.
        char[] c = new char[read_ulong()];
        read_wchar_array(c, 0, c.length);
        return new String(c, 0, Math.max(c.length - 1, 0));
    }

    public void read_boolean_array(boolean[] v, int off, int len) { for (int i = off; i < off + len; i++) v[i] = read_boolean(); }

    public void read_char_array(char[] v, int off, int len) { for (int i = off; i < off + len; i++) v[i] = read_char(); }

    public void read_wchar_array(char[] v, int off, int len) { for (int i = off; i < off + len; i++) v[i] = read_wchar(); }

    /**
     * Goes through take, so it gets the same bounds check and no alignment.
     */
    public void read_octet_array(byte[] v, int off, int len) { System.arraycopy(take(len), 0, v, off, len); }

    public void read_short_array(short[] v, int off, int len) { for (int i = off; i < off + len; i++) v[i] = read_short(); }

    public void read_ushort_array(short[] v, int off, int len) { for (int i = off; i < off + len; i++) v[i] = read_ushort(); }

    public void read_long_array(int[] v, int off, int len) { for (int i = off; i < off + len; i++) v[i] = read_long(); }

    public void read_ulong_array(int[] v, int off, int len) { for (int i = off; i < off + len; i++) v[i] = read_ulong(); }

    public void read_longlong_array(long[] v, int off, int len) { for (int i = off; i < off + len; i++) v[i] = read_longlong(); }

    public void read_ulonglong_array(long[] v, int off, int len) { for (int i = off; i < off + len; i++) v[i] = read_ulonglong(); }

    public void read_float_array(float[] v, int off, int len) { for (int i = off; i < off + len; i++) v[i] = read_float(); }

    public void read_double_array(double[] v, int off, int len) { for (int i = off; i < off + len; i++) v[i] = read_double(); }

    /**
     * Reads an IOR: a reference with a ClientDelegate, or null for a nil one.
     */
    public org.omg.CORBA.Object read_Object() {
        // The IOR is read inline from this stream at the current position; a nil IOR gives null
        // through iorToObject.
        return orb.iorToObject(new IOR(this));
    }

    public TypeCode read_TypeCode() { return engine(EncapsInputStream::read_TypeCode); }

    public Any read_any() { return engine(EncapsInputStream::read_any); }

    public Serializable read_value() { return engine(EncapsInputStream::read_value); }

    public ORB orb() { return orb; }
}
