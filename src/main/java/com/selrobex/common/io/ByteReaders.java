/*
 * Static helpers for ByteReader: draining the remaining bytes into an array, testing whether a
 * reader is used up, a shared empty reader, and adapters reading from an InputStream. The adapter
 * is forward-only: its position counts consumed bytes, setPosition is refused, and length is known
 * only when given at creation.
 */
package com.selrobex.common.io;

import com.selrobex.common.io.impl.AbstractByteReader;
import com.selrobex.common.io.mem.MemoryByteReader;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.primitives.Ints;

public final class ByteReaders {

    /**
     * One shared reader over a zero-length array.
     */
    private static final ByteReader EMPTY_READER = new MemoryByteReader(new byte[0]);

    private ByteReaders() {
        throw new AssertionError();
    }

    public static byte[] toByteArray(ByteReader theReader) throws IOException {
        // Needs a known length; a stream reader made without one throws
        // UnsupportedOperationException here, and more than Integer.MAX_VALUE remaining bytes make
        // checkedCast throw IllegalArgumentException.
        byte [] aArray = new byte[Ints.checkedCast(theReader.length() - theReader.getPosition())];

        int len = theReader.read(aArray);

        // The assertion runs only with assertions enabled.
        assert len == aArray.length;

        return aArray;
    }

    public static ByteReader empty() {
        return EMPTY_READER;
    }

    public static boolean isConsumed(ByteReader theReader) throws IOException {
        // Also needs a known length, so it throws for a stream reader created without one.
        return theReader.getPosition() >= theReader.length();
    }

    public static ByteReader of(InputStream theInputStream) {
        return new InputStreamByteReader(theInputStream);
    }

    public static ByteReader of(InputStream theInputStream, long theLength) {
        return new InputStreamByteReader(theInputStream, theLength);
    }
    
    private static class InputStreamByteReader extends AbstractByteReader {
        /**
         * Unknown length sentinel
         */
        private static final long UNKNOWN = -1;
        
        /**
         * The stream
         */
        private final InputStream mStream;

        /**
         * The position
         */
        private long mPosition;

        /**
         * The length, if known
         */
        private final long mLength;

        private InputStreamByteReader(InputStream theStream) {
            this(theStream, UNKNOWN);
        }

        private InputStreamByteReader(InputStream theStream, long theLength) {
            mPosition = 0;
            Preconditions.checkNotNull(theStream);
            mStream = theStream;
            mLength = theLength;
        }

        @Override
        public long getPosition() throws IOException {
            return mPosition;
        }

        /**
         * @return the length of the data, if known
         * @throws IOException
         * @throws UnsupportedOperationException if the length is unknown
         */
        @Override
        public long length() throws IOException {
            if (mLength == UNKNOWN) {
                throw new UnsupportedOperationException();
            }

            return mLength;
        }

        /**
         * @throws UnsupportedOperationException setting the position is not supported
         */
        @Override
        public void setPosition(long thePosition) throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public byte readByte() throws IOException {
            int aValue = mStream.read();

            // End of stream throws EOFException, and the position advances only after a byte is
            // read.
            if (aValue == -1) {
                throw new EOFException();
            }

            mPosition++;

            return (byte) aValue;
        }

        @Override
        public int read(byte[] theData) throws IOException {
            int aOffset = 0;
            int rlen = theData.length;

            // A zero-length array returns 0 without touching the stream.
            if (rlen == 0) {
                return 0;
            }

            int aRead = mStream.read(theData, aOffset, rlen);
            // End of stream on the first read returns -1 and leaves the position unchanged.
            if (aRead == -1) {
                return -1;
            }
            int len = aRead;
            
            // InputStream.read may return fewer bytes than asked, so reading repeats; an array of
            // 10 filled by reads of 4 then 6 writes at offsets 0 and 4.
            while (len < theData.length) {
                // advance by the bytes of the last read only
                aOffset += aRead;
                rlen -= aRead;
                aRead = mStream.read(theData, aOffset, rlen);
                if (aRead == -1) {
                    // End of stream mid-fill stops the loop, so the count returned can be less
                    // than the array length.
                    break;
                }
                len += aRead;
            }

            mPosition += len;
            
            return len;
        }
    }
}
