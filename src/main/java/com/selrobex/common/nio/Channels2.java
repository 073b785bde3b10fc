/*
 * Keeps calling a channel until the buffer has no bytes left, since one write call may write only
 * part of them. After either method the buffer's position equals its limit.
 */
package com.selrobex.common.nio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Writes that write the whole buffer, looping over the partial writes of a channel.
 */
public final class Channels2 {

    private Channels2() {
        throw new AssertionError();
    }

    /**
     * Writes all the remaining bytes of the buffer at the current position of the channel.
     */
    public static void writeFully(final WritableByteChannel theChannel, final ByteBuffer theBuffer) throws IOException {
        while (theBuffer.hasRemaining()) {
            // Each call advances both the buffer's position and the channel's position by the
            // bytes written.
            theChannel.write(theBuffer);
        }
    }

    /**
     * Writes all the remaining bytes of the buffer at the given position of the file, leaving the position of the
     * channel unchanged.
     */
    public static void writeFullyAtPosition(final FileChannel theChannel, final ByteBuffer theBuffer, final long thePosition) throws IOException {
        long aPosition = thePosition;
        while (theBuffer.hasRemaining()) {
            // Positional writes do not move the channel, so the offset is advanced here by each
            // returned count.
            aPosition += theChannel.write(theBuffer, aPosition);
        }
    }
}
