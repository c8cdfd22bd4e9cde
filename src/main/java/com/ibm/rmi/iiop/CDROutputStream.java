/*
 * Marshals CORBA primitives, strings, object references, TypeCodes and Anys into a growable
 * big-endian byte buffer. Each primitive is aligned to its own size, measured from offset 0 of the
 * buffer. Every write goes through reserve, which pads, grows the array and advances pos; put then
 * stores the value's bytes most significant first. giopMinor, which defaults to 2, selects the
 * wchar and wstring layouts, and subclasses such as ClientRequestImpl set it before writing those.
 * TypeCodes and Anys are marshalled by a separate EncapsOutputStream that is first padded to this
 * buffer's offset modulo 8, so that both align alike; only the engine's bytes after that padding
 * are copied in.
 */
package com.ibm.rmi.iiop;

import com.ibm.rmi.corba.ORB;
import com.sun.corba.ee.impl.encoding.EncapsOutputStream;

import java.util.Arrays;
import java.util.function.Consumer;

import org.omg.CORBA.Any;
import org.omg.CORBA.TypeCode;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_16BE;

/**
 * CDR output, big-endian, aligned from its first octet (the message or encapsulation start).
 * Anys and TypeCodes are written by GlassFish's CDR engine and copied in.
 */
public class CDROutputStream extends org.omg.CORBA_2_3.portable.OutputStream {

    protected final ORB orb;
    /**
     * Starts at 256 octets and is replaced by a larger copy in reserve; only the first pos octets
     * are message content.
     */
    protected byte[] buf = new byte[256];
    /**
     * Next free offset, and so the length written so far; every alignment is computed from it.
     */
    protected int pos;
    /**
     * GIOP minor version of the message being written; below 2, wchar is a fixed two-octet value
     * and wstring is counted in characters.
     */
    protected int giopMinor = 2;

    public CDROutputStream(ORB orb) {
        this.orb = orb;
    }

    /**
     * Aligns to the boundary and makes room for n octets; returns where they go.
     */
    protected int reserve(int boundary, int n) {
        // Pads to the next multiple of boundary: for pos 5 and boundary 4, (4 - 1) % 4 = 3, giving
        // pos 8. When pos is already aligned, the outer modulo makes the padding 0 rather than
        // boundary. Padding octets are skipped, not written.
        pos += (boundary - pos % boundary) % boundary;
        if (pos + n > buf.length) {
            // Grows to at least double the length so that repeated small writes copy rarely, or
            // straight to the needed size when one write is larger: with 256 bytes, pos 250 and n
            // 1000, it grows to 1250.
            buf = Arrays.copyOf(buf, Math.max(2 * buf.length, pos + n));
        }
        pos += n;
        return pos - n;
    }

    /**
     * Keeps only the low n bytes of value, high first, at an n-aligned offset: value 0x0102 with n
     * 2 stores 0x01 then 0x02. Negative shorts and ints are sign-extended to long, but the extra
     * bytes are dropped.
     */
    private void put(long value, int n) {
        int at = reserve(n, n);
        for (int i = 0; i < n; i++) {
            buf[at + i] = (byte) (value >>> 8 * (n - 1 - i));
        }
    }

    /**
     * Writes a sequence of octets.
     */
    public void writeOctets(byte[] b) {
        // A CORBA octet sequence is a ulong count followed by the raw bytes, which need no
        // alignment.
        write_ulong(b.length);
        write_octet_array(b, 0, b.length);
    }

    /**
     * Returns a copy trimmed to pos, so later writes do not change what the caller holds.
     */
    public byte[] toByteArray() { return Arrays.copyOf(buf, pos); }

    private void engine(Consumer<EncapsOutputStream> writer) {
        EncapsOutputStream out = new EncapsOutputStream((com.sun.corba.ee.spi.orb.ORB) org.omg.CORBA.ORB.init());
        // The engine aligns from its own start, so it is first given pos % 8 filler octets. At pos
        // 13 that is 5 octets, so an 8-aligned value the engine places at its offset 8 lands here
        // at 16, which is also 8-aligned.
        int pad = pos % 8;
        out.write_octet_array(new byte[pad], 0, pad);
        writer.accept(out);
        byte[] b = out.toByteArray();
        // Skips the filler octets, which pos already covers here, and appends the rest without
        // alignment so that the offsets stay matched.
        write_octet_array(b, pad, b.length - pad);
    }

    /**
     * Reads back a copy of the bytes written so far, with pos given as the readable size.
     */
    public org.omg.CORBA.portable.InputStream create_input_stream() { return new CDRInputStream(orb, toByteArray(), pos); }

    public void write_boolean(boolean v) { put(v ? 1 : 0, 1); }

    public void write_char(char v) { put(v, 1); }

    public void write_wchar(char v) {
        // Before GIOP 1.2 a wchar is an aligned two-octet value; from 1.2 on it is a length octet
        // of 2 followed by the two UTF-16 big-endian octets, unaligned.
        if (giopMinor < 2) {
            put(v, 2);
        } else {
            put(2, 1);
            write_octet_array(new byte[] {(byte) (v >> 8), (byte) v}, 0, 2);
        }
    }

    public void write_octet(byte v) { put(v, 1); }

    public void write_short(short v) { put(v, 2); }

    public void write_ushort(short v) { put(v, 2); }

    public void write_long(int v) { put(v, 4); }

    public void write_ulong(int v) { put(v, 4); }

    public void write_longlong(long v) { put(v, 8); }

    public void write_ulonglong(long v) { put(v, 8); }

    public void write_float(float v) { put(Float.floatToIntBits(v), 4); }

    public void write_double(double v) { put(Double.doubleToLongBits(v), 8); }

    /**
     * The length counts the terminating NUL: "ab" is written as ulong 3, then 'a', 'b', 0.
     * Characters outside ISO 8859-1 are replaced by '?' in the encoding.
     */
    public void write_string(String v) { writeOctets((v + '\0').getBytes(ISO_8859_1)); }

    public void write_wstring(String v) {
        // A GIOP 1.2 wstring is an octet count and UTF-16BE bytes with no terminator, so "ab" is
        // ulong 4 and four octets. Earlier versions count characters plus a NUL and write each one
        // as a two-octet wchar.
        if (giopMinor >= 2) {
            writeOctets(v.getBytes(UTF_16BE));
        } else {
            write_ulong(v.length() + 1);
            write_wchar_array((v + '\0').toCharArray(), 0, v.length() + 1);
        }
    }

    public void write_boolean_array(boolean[] v, int off, int len) { for (int i = off; i < off + len; i++) write_boolean(v[i]); }

    public void write_char_array(char[] v, int off, int len) { for (int i = off; i < off + len; i++) write_char(v[i]); }

    public void write_wchar_array(char[] v, int off, int len) { for (int i = off; i < off + len; i++) write_wchar(v[i]); }

    /**
     * Octets need no alignment, so reserve(1, len) only grows the buffer and returns where the
     * copy starts.
     */
    public void write_octet_array(byte[] v, int off, int len) { System.arraycopy(v, off, buf, reserve(1, len), len); }

    public void write_short_array(short[] v, int off, int len) { for (int i = off; i < off + len; i++) write_short(v[i]); }

    public void write_ushort_array(short[] v, int off, int len) { for (int i = off; i < off + len; i++) write_ushort(v[i]); }

    public void write_long_array(int[] v, int off, int len) { for (int i = off; i < off + len; i++) write_long(v[i]); }

    public void write_ulong_array(int[] v, int off, int len) { for (int i = off; i < off + len; i++) write_ulong(v[i]); }

    public void write_longlong_array(long[] v, int off, int len) { for (int i = off; i < off + len; i++) write_longlong(v[i]); }

    public void write_ulonglong_array(long[] v, int off, int len) { for (int i = off; i < off + len; i++) write_ulonglong(v[i]); }

    public void write_float_array(float[] v, int off, int len) { for (int i = off; i < off + len; i++) write_float(v[i]); }

    public void write_double_array(double[] v, int off, int len) { for (int i = off; i < off + len; i++) write_double(v[i]); }

    /**
     * Writes the reference's IOR; a nil IOR for null.
     */
    public void write_Object(org.omg.CORBA.Object v) {
        // A nil reference is written as an IOR with an empty type id and a profile count of 0.
        if (v == null) {
            write_string("");
            write_ulong(0);
        } else {
            // The ORB maps the reference to its IOR, which then marshals itself into this stream.
            orb.objectToIOR(v).write(this);
        }
    }

    public void write_TypeCode(TypeCode v) { engine(out -> out.write_TypeCode(v)); }

    public void write_any(Any v) { engine(out -> out.write_any(v)); }

    public ORB orb() { return orb; }
}
