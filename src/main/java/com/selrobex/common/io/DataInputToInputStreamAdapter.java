/*
 * Lets code that works on an InputStream read a DataInput one byte at a time.
 */
package com.selrobex.common.io;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a {@link DataInput} as an {@link InputStream}.
 */
public final class DataInputToInputStreamAdapter extends InputStream {

    private final DataInput mInput;

    private DataInputToInputStreamAdapter(final DataInput theInput) {
        mInput = theInput;
    }

    public static InputStream create(final DataInput theInput) {
        // An input that is already an InputStream, such as a DataInputStream, is returned as it
        // is.
        return theInput instanceof InputStream ? (InputStream) theInput : new DataInputToInputStreamAdapter(theInput);
    }

    @Override
    public int read() throws IOException {
        try {
            // readUnsignedByte gives 0 to 255, and the end of input becomes -1, as
            // InputStream.read requires.
            return mInput.readUnsignedByte();
        }
        catch (EOFException e) {
            return -1;
        }
    }
}
