/*
 * Wraps an OutputStream as an append-only ByteWriter. The writer counts the bytes it passes to the
 * stream and uses that count as both position and length, and it inherits the encoding of numbers
 * and strings from AbstractByteWriter.
 */
package com.selrobex.common.io;

import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;

import com.selrobex.common.io.impl.AbstractByteWriter;

/**
 * Factories of {@link ByteWriter byte writers}.
 */
public final class ByteWriters {

    private ByteWriters() {
        throw new AssertionError();
    }

    /**
     * Returns a writer appending to the stream; its position is the number of bytes written, and it cannot move.
     */
    public static ByteWriter asByteWriter(final OutputStream theStream) {
        return new StreamByteWriter(theStream);
    }

    private static final class StreamByteWriter extends AbstractByteWriter implements Flushable {

        private final OutputStream mStream;

        /**
         * Counts only the bytes written through this writer, not any already in the stream.
         */
        private long mPosition = 0;

        StreamByteWriter(final OutputStream theStream) {
            mStream = theStream;
        }

        @Override
        public void writeByte(final byte theValue) throws IOException {
            // OutputStream.write(int) keeps the low 8 bits, so negative bytes are written
            // unchanged.
            mStream.write(theValue);
            mPosition++;
        }

        @Override
        public void write(final byte[] theData, final int theOffset, final int theLength) throws IOException {
            mStream.write(theData, theOffset, theLength);
            mPosition += theLength;
        }

        @Override
        public long length() {
            return mPosition;
        }

        @Override
        public long getPosition() {
            return mPosition;
        }

        /**
         * Setting the current position is a no-op, so code that seeks to where it already is still
         * works; any other position throws.
         */
        @Override
        public void setPosition(final long thePosition) {
            if (thePosition != mPosition) {
                throw new UnsupportedOperationException("A stream writer cannot move");
            }
        }

        /**
         * Only flushes the stream; nothing here closes it.
         */
        @Override
        public void flush() throws IOException {
            mStream.flush();
        }
    }
}
