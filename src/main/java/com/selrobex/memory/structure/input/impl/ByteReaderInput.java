/*
 * Gives element-input reads over the whole of a ByteReader. The reader's length becomes the
 * element length, and each copy repositions the reader before reading, so the reader's own
 * position is never relied on between calls.
 */
package com.selrobex.memory.structure.input.impl;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.input.TapeElementInputFactory;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

/**
 * An element input over all the bytes of a reader.
 */
public final class ByteReaderInput extends BaseTapeElementInput {

    private ByteReader mReader;

    public void init(ByteReader theReader) {
        mReader = theReader;
        try {
            mLength = theReader.length();
            // Rewinds the reader to its first byte before any read; an IOException from length or
            // setPosition is rethrown through Utilities.rethrow.
            theReader.setPosition(0);
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
        mPosition = 0;
    }

    @Override
    protected void copy(long thePosition, byte[] theData, int theOffset, int theLength) {
        try {
            // Each copy sets the reader's position first, so positional and sequential reads of
            // this input stay correct even if the reader was moved elsewhere in between.
            mReader.setPosition(thePosition);
            mReader.read(theData, theOffset, theLength);
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        mReader = null;
    }

    @Override
    public <T extends TapeElementInput> T cloneInput(TapeElementInputFactory<T> theTapeElementInputFactory) {
        return theTapeElementInputFactory.createByteReaderInput(mReader);
    }
}
