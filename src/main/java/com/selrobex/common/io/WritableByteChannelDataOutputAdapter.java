/*
 * Adapts a DataOutput to a WritableByteChannel. Each write drains the buffer completely into the
 * output and reports every remaining byte as written.
 */
package com.selrobex.common.io;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

/**
 * Writes to a {@link DataOutput} as a {@link WritableByteChannel}.
 */
public final class WritableByteChannelDataOutputAdapter implements WritableByteChannel {

    private final DataOutput mOutput;

    private boolean mOpen = true;

    public WritableByteChannelDataOutputAdapter(final DataOutput theOutput) {
        mOutput = theOutput;
    }

    @Override
    public int write(final ByteBuffer theBuffer) throws IOException {
        final int aLength = theBuffer.remaining();
        // An array-backed buffer is written straight from its array, starting at arrayOffset plus
        // position, so no copy is made.
        if (theBuffer.hasArray()) {
            mOutput.write(theBuffer.array(), theBuffer.arrayOffset() + theBuffer.position(), aLength);
            // The array write does not consume the buffer, so the position is moved to the limit
            // by hand to show that everything was written.
            theBuffer.position(theBuffer.limit());
        }
        else {
            // Direct buffers and read-only buffers have no accessible array, so their bytes are
            // copied; get advances the position itself.
            final byte[] aBytes = new byte[aLength];
            theBuffer.get(aBytes);
            mOutput.write(aBytes);
        }
        return aLength;
    }

    @Override
    public boolean isOpen() {
        return mOpen;
    }

    @Override
    public void close() {
        // Only the flag is cleared; the DataOutput itself is not closed.
        mOpen = false;
    }
}
