/*
 * Adapts a ByteReader to an InputStream, returning bytes one at a time from the reader's current
 * position.
 */
package com.selrobex.common.io.impl;

import com.selrobex.common.io.ByteReader;

import java.io.IOException;
import java.io.InputStream;

import shadow.com.google.common.google.common.primitives.Ints;

public final class ByteReaderInputStream extends InputStream {

    private final ByteReader mReader;

    public ByteReaderInputStream(ByteReader theReader) {
        mReader = theReader;
    }

    @Override
    public int read() throws IOException {
        if (mReader.getPosition() == mReader.length()) {
            return -1;
        }

        // Converted as unsigned so a byte 0xFF returns 255 rather than -1, which a caller would
        // read as end of stream.
        return Byte.toUnsignedInt(mReader.readByte());
    }

    @Override
    public int available() throws IOException {
        return Ints.saturatedCast(mReader.length() - mReader.getPosition());
    }
}
