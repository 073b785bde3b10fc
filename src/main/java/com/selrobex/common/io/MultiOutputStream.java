/*
 * Sends every byte, byte range and flush to a fixed list of streams, in the order they were given,
 * so each stream receives the same output. The list is built with List.of, which copies the array
 * and refuses null elements.
 */
package com.selrobex.common.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import com.selrobex.common.base.AutoCloser;

/**
 * Writes everything to several output streams.
 */
public final class MultiOutputStream extends OutputStream {

    private final List<OutputStream> mOutputs;

    private MultiOutputStream(final List<OutputStream> theOutputs) {
        mOutputs = theOutputs;
    }

    public static OutputStream create(final OutputStream... theOutputs) {
        return new MultiOutputStream(List.of(theOutputs));
    }

    @Override
    public void write(final int theByte) throws IOException {
        // A stream that throws stops the loop, so the streams after it miss this write.
        for (OutputStream aOut : mOutputs) {
            aOut.write(theByte);
        }
    }

    @Override
    public void write(final byte[] theBytes, final int theOffset, final int theLength) throws IOException {
        for (OutputStream aOut : mOutputs) {
            aOut.write(theBytes, theOffset, theLength);
        }
    }

    @Override
    public void flush() throws IOException {
        for (OutputStream aOut : mOutputs) {
            aOut.flush();
        }
    }

    @Override
    public void close() {
        // Closing is handed to AutoCloser for the whole list, and this close declares no
        // IOException.
        AutoCloser.close(mOutputs);
    }
}
