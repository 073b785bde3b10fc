/*
 * Reads one spilled element into a heap buffer as soon as init is called. The element is stored as
 * a long length followed by that many bytes, and it is read at the file reader's current position.
 * Later reads are served from the buffer, not the file. Because init consumes the element, the
 * shared reader ends up at the next one, which is what lets elements be read in file order. The
 * recorded address is the file position of the length field, and cloneInput uses it to reread the
 * element.
 */
package com.selrobex.memory.structure.input.impl;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.input.TapeElementInputFactory;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

/**
 * An element input over an element of a spill file (a long length, then the bytes). The element is
 * read into a buffer when the input is set up, which leaves the reader just past it, at the next
 * element.
 */
public final class DiskInput extends BaseTapeElementInput {

    /**
     * The address value that means no file position is recorded; address() returns it after
     * resetAddress.
     */
    private static final long NO_ADDRESS = -1;

    /**
     * The buffer is reused across elements and only ever grows, so successive init calls avoid new
     * allocations once it is big enough.
     */
    private byte[] mBytes = new byte[64];
    private long mAddress = NO_ADDRESS;
    private FileReader mDiskInput;

    public DiskInput(MemoryContext theMemoryContext) {
    }

    /**
     * Reads the element at the reader's position.
     */
    public void init(FileReader theDiskInput, MemoryBlockChain theSpillingMemoryBlockChain) throws IOException {
        mDiskInput = theDiskInput;
        // The position is taken before the length is read, so the address points at the length
        // field, the form that the two-argument createSpillingInput takes.
        mAddress = theDiskInput.getPosition();
        final long aLength = theDiskInput.readLong();
        // The buffer is a Java array, so lengths above Integer.MAX_VALUE, or negative ones, cannot
        // be held and are reported as corrupt data.
        if (aLength < 0 || aLength > Integer.MAX_VALUE) {
            throw new IOException("Corrupt element length " + aLength + " at " + mAddress);
        }
        if (mBytes.length < aLength) {
            // Grows to at least double the old size. With a 64-byte buffer, a 100-byte element
            // gives 128, while a 300-byte element gives 300.
            mBytes = Arrays.copyOf(mBytes, (int) Math.max(aLength, mBytes.length * 2L));
        }
        int aRead = 0;
        // A single read may return fewer bytes than asked, so the loop keeps reading until the
        // whole element is in the buffer. A count of zero or less means the file ended inside the
        // element.
        while (aRead < aLength) {
            final int aCount = theDiskInput.read(mBytes, aRead, (int) aLength - aRead);
            if (aCount <= 0) {
                throw new EOFException("Spill file ends inside an element");
            }
            aRead += aCount;
        }
        mLength = aLength;
        mPosition = 0;
    }

    /**
     * Ends the use of the current element; the reader already stands at the next one.
     */
    public void finish() {
        // Moving to the end makes any further read of this element fail or report end-of-element.
        // The buffer and the reader are left as they are.
        mPosition = mLength;
    }

    /**
     * Reads the element of theLength bytes at theAddress.
     */
    public void clone(FileReader theDiskInput, long theAddress, long theLength, MemoryBlockChain theSpillingMemoryBlockChain) throws IOException {
        // Moves the reader to theAddress and reads the element there. theLength and the chain are
        // not used; the length comes from the file itself.
        theDiskInput.setPosition(theAddress);
        init(theDiskInput, theSpillingMemoryBlockChain);
    }

    /**
     * @return the file address of the element, -1 when there is none
     */
    @Override
    public long address() {
        return mAddress;
    }

    @Override
    public <T extends TapeElementInput> T cloneInput(TapeElementInputFactory<T> theTapeElementInputFactory) {
        // Rebuilds the input from the recorded address, which must not be the NO_ADDRESS value for
        // this to find the element.
        return theTapeElementInputFactory.createSpillingInput(mDiskInput, mAddress);
    }

    public void resetAddress() {
        mAddress = NO_ADDRESS;
    }

    @Override
    protected void copy(long thePosition, byte[] theData, int theOffset, int theLength) {
        System.arraycopy(mBytes, (int) thePosition, theData, theOffset, theLength);
    }
}
