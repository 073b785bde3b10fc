/*
 * Adapts a DataOutput to an OutputStream by passing single bytes and byte ranges straight through.
 * flush and close keep OutputStream's defaults, which do nothing.
 */
package com.selrobex.common.io;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes to a {@link DataOutput} as an {@link OutputStream}.
 */
public final class OutputStreamDataOutput extends OutputStream {

    private final DataOutput mOutput;

    public OutputStreamDataOutput(final DataOutput theOutput) {
        mOutput = theOutput;
    }

    @Override
    public void write(final int theByte) throws IOException {
        // Like OutputStream, DataOutput.write(int) writes only the low eight bits of the value.
        mOutput.write(theByte);
    }

    @Override
    public void write(final byte[] theBytes, final int theOffset, final int theLength) throws IOException {
        mOutput.write(theBytes, theOffset, theLength);
    }
}
