/*
 * Turns one Serializable object into bytes with ObjectOutputStream and back with
 * ObjectInputStream, checking the class of what is read.
 */
package com.selrobex.common.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Java serialization of objects to and from byte arrays.
 */
public final class ByteStreams2 {

    private ByteStreams2() {
        throw new AssertionError();
    }

    public static byte[] toByteArray(final Serializable theObject) throws IOException {
        final ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
        // Closing the object stream before the array is taken flushes its buffered data; taking
        // the array earlier could give truncated bytes.
        try (ObjectOutputStream aOut = new ObjectOutputStream(aBytes)) {
            aOut.writeObject(theObject);
        }
        return aBytes.toByteArray();
    }

    /**
     * Reads an object serialized by {@link #toByteArray(Serializable)}.
     *
     * @throws IOException if the bytes are not a serialized object of the class
     */
    public static <T> T fromByteArray(final byte[] theBytes, final Class<T> theClass) throws IOException {
        try (ObjectInputStream aIn = new ObjectInputStream(new ByteArrayInputStream(theBytes))) {
            // try-with-resources closes the stream on every path, and an unknown class and a wrong
            // class both surface as an IOException.
            return theClass.cast(aIn.readObject());
        }
        catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException("Cannot read a " + theClass.getName(), e);
        }
    }
}
