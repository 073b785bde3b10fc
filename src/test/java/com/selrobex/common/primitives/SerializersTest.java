/*
 * Runs Serializers.main with standard output captured, and checks the byte layout of the
 * little-endian long serializer.
 */
package com.selrobex.common.primitives;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

public class SerializersTest {

    @Test
    public void mainRoundTripsALittleEndianLong() throws Exception {
        final PrintStream aOut = System.out;
        final ByteArrayOutputStream aBuffer = new ByteArrayOutputStream();
        // Standard output is swapped only for the call and is restored in the finally block, even
        // if main throws.
        System.setOut(new PrintStream(aBuffer, true, StandardCharsets.UTF_8));
        try {
            Serializers.main();
        }
        finally {
            System.setOut(aOut);
        }
        assertEquals("384", aBuffer.toString(StandardCharsets.UTF_8).trim());
        // 384 is 0x180, so the low byte 0x80 comes first, then 0x01, then six zero bytes.
        assertArrayEquals(new byte[] { (byte) 0x80, 1, 0, 0, 0, 0, 0, 0 }, Serializers.LITTLE_LONG.serialize(384L));
    }
}
