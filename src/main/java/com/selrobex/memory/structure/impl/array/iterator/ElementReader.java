/*
 * Holds one element's bytes in a growable array that is reused for each element. prepare sizes the
 * array and rewinds the reader, copy serves reads from it, and cloneInput copies the bytes out for
 * a caller that keeps the element.
 */
package com.selrobex.memory.structure.impl.array.iterator;

import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.input.TapeElementInputFactory;
import com.selrobex.memory.structure.input.impl.BaseTapeElementInput;

import java.util.Arrays;

/**
 * Reader of one element's bytes, copied out of memory or the spill file.
 */
final class ElementReader extends BaseTapeElementInput {

    private byte[] mBytes = new byte[64];

    /**
     * @return a buffer of at least theLength bytes that the element is copied into
     */
    byte[] prepare(int theLength) {
        if (mBytes.length < theLength) {
            // Grows to at least double the size, so a run of slightly larger elements does not
            // copy each time: a 100-byte element with 64 bytes held gives 128.
            mBytes = Arrays.copyOf(mBytes, Math.max(theLength, mBytes.length * 2));
        }
        mLength = theLength;
        mPosition = 0;
        return mBytes;
    }

    @Override
    protected void copy(long thePosition, byte[] theData, int theOffset, int theLength) {
        System.arraycopy(mBytes, (int) thePosition, theData, theOffset, theLength);
    }

    /**
     * The copy reads its own bytes, so it stays valid when this reader moves on.
     */
    @Override
    public <T extends TapeElementInput> T cloneInput(TapeElementInputFactory<T> theTapeElementInputFactory) {
        final ElementReader aCopy = new ElementReader();
        System.arraycopy(mBytes, 0, aCopy.prepare((int) mLength), 0, (int) mLength);
        return theTapeElementInputFactory.createByteReaderInput(aCopy);
    }
}
