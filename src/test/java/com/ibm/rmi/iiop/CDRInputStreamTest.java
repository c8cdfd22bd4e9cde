/*
 * Checks that a CDR input stream honours the byte-order flag, pads to alignment and throws MARSHAL
 * past its end.
 */
package com.ibm.rmi.iiop;

import org.junit.Test;
import org.omg.CORBA.MARSHAL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class CDRInputStreamTest {

    @Test
    public void readsLittleEndianAlignedAndStopsAtTheEnd() {
        // Byte 0 = 1 marks little-endian; one pad byte puts short 7 at offset 2, and string length
        // 3 at offset 4 counts the closing NUL.
        byte[] data = {1, 0, 7, 0, 3, 0, 0, 0, 'h', 'i', 0};
        CDRInputStream in = new CDRInputStream(null, data, data.length);
        in.consumeEndian();
        assertEquals(7, in.read_short());
        assertEquals("hi", in.read_string());
        try {
            in.read_octet();
            fail();
        } catch (MARSHAL e) {
            // past the end
        }
    }
}
