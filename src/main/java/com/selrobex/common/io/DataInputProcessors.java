/*
 * Holds stateless readers of values from a DataInput; the one given here decodes a
 * length-prefixed, Java-serialized object.
 */
package com.selrobex.common.io;

import java.io.DataInput;
import java.io.IOException;
import java.io.Serializable;

/**
 * Readers of values from a {@link DataInput}.
 */
public final class DataInputProcessors {

    private static final DataInputProcessor<Object> SERIALIZABLE = theInput -> {
        // The int prefix gives the byte count; a negative count makes the array allocation throw.
        final byte[] aBytes = new byte[theInput.readInt()];
        // readFully waits until every byte is read, or throws EOFException if the input ends
        // first.
        theInput.readFully(aBytes);
        return ByteStreams2.fromByteArray(aBytes, Object.class);
    };

    private DataInputProcessors() {
        throw new AssertionError();
    }

    /**
     * Reads a value from the input.
     */
    @FunctionalInterface
    public interface DataInputProcessor<T> {
        T processInput(DataInput theInput) throws IOException;
    }

    /**
     * Returns the reader of a {@link Serializable} object written as its length (an int) followed by its serialized
     * bytes ({@link ByteStreams2#toByteArray(Serializable)}).
     */
    public static DataInputProcessor<Object> serializable() {
        return SERIALIZABLE;
    }
}
