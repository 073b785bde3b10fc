/*
 * Adapts a ByteWriter to the OutputStream API so that stream-based code can write to it. flush and
 * close keep OutputStream's defaults, which never reach the writer.
 */
package com.selrobex.common.io.impl;

import java.io.IOException;
import java.io.OutputStream;

import com.selrobex.common.io.ByteWriter;

/**
 * Writes to a {@link ByteWriter} as an {@link OutputStream}.
 */
public final class ByteWriterOutputStream extends OutputStream {

    private final ByteWriter mWriter;

    public ByteWriterOutputStream(final ByteWriter theWriter) {
        mWriter = theWriter;
    }

    @Override
    public void write(final int theByte) throws IOException {
        // Only the low 8 bits are kept, as OutputStream requires: 0x1FF writes the byte 0xFF.
        mWriter.writeByte((byte) theByte);
    }

    @Override
    public void write(final byte[] theBytes, final int theOffset, final int theLength) throws IOException {
        mWriter.write(theBytes, theOffset, theLength);
    }
}
