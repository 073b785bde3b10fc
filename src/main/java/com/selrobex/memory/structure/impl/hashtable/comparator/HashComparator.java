/*
 * Turns element addresses in the data chain into inputs and passes them to the current Comparator,
 * so the tape can order and match keys by address. Each side has its own input factory and its own
 * reusable view. Both uniqueness modes start true, so no tail is left out until a mode is changed.
 * The data chain is fetched from the supplier on every call, so a replaced chain is seen at once.
 */
package com.selrobex.memory.structure.impl.hashtable.comparator;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.impl.hashtable.input.DefaultHashTableTapeElementInput;
import com.selrobex.memory.structure.input.impl.ByteReaderInput;
import com.selrobex.memory.structure.input.impl.DefaultTapeElementInputFactory;
import com.selrobex.memory.util.Utilities;

import java.util.function.Supplier;

/**
 * Compares the elements a hash table holds in memory, given by their address in the data chain,
 * with other such elements or with a reader, through the table's comparator. The left element
 * carries a tail unless the left uniqueness mode is on, the right one unless the right uniqueness
 * mode is on.
 */
public final class HashComparator {

    private final MemoryContext mMemoryContext;
    private final Supplier<MemoryBlockChain> mDataMemoryBlockChainSupplier;
    /**
     * One factory per side, so the left and right inputs can live at the same time during a
     * compare.
     */
    private final DefaultTapeElementInputFactory mLeftFactory;
    private final DefaultTapeElementInputFactory mRightFactory;
    private final DefaultHashTableTapeElementInput mLeft = new DefaultHashTableTapeElementInput();
    private final DefaultHashTableTapeElementInput mRight = new DefaultHashTableTapeElementInput();
    private final ByteReaderInput mReaderInput = new ByteReaderInput();
    private Comparator mComparator;
    /**
     * Both modes start true, which means tails are not cut off.
     */
    private boolean mUniquenessMode = true;
    private boolean mRightUniquenessMode = true;

    public HashComparator(MemoryContext theMemoryContext, Supplier<MemoryBlockChain> theDataMemoryBlockChainSupplier, Comparator theComparator) {
        mMemoryContext = theMemoryContext;
        mDataMemoryBlockChainSupplier = theDataMemoryBlockChainSupplier;
        mComparator = theComparator;
        mLeftFactory = new DefaultTapeElementInputFactory(theMemoryContext);
        mRightFactory = new DefaultTapeElementInputFactory(theMemoryContext);
    }

    public Comparator getComparator() {
        return mComparator;
    }

    public void setComparator(Comparator theComparator) {
        mComparator = theComparator;
    }

    public boolean getUniquenessMode() {
        return mUniquenessMode;
    }

    /**
     * Sets the mode of both sides.
     */
    public void setUniquenessMode(boolean theUniquenessMode) {
        // To give the right side a different mode, call setRightUniquenessMode after this, since
        // this resets the right side too.
        mUniquenessMode = theUniquenessMode;
        mRightUniquenessMode = theUniquenessMode;
    }

    /**
     * Sets the mode of the right side only.
     */
    public void setRightUniquenessMode(boolean theUniquenessMode) {
        mRightUniquenessMode = theUniquenessMode;
    }

    /**
     * @return an input over the element at theAddress of the data chain, tail left out as the mode says
     */
    public DefaultHashTableTapeElementInput element(DefaultTapeElementInputFactory theFactory, DefaultHashTableTapeElementInput theView, long theAddress,
                                                    boolean theUniquenessMode) {
        // The address is split through Utilities into an offset inside a block, using the block
        // size mask, and a block index, using the block size bit position.
        theView.setDelegate(theFactory.createMemoryInput(mDataMemoryBlockChainSupplier.get(),
                                                         Utilities.getOffset(theAddress, mMemoryContext.getBlockSizeMask()),
                                                         Utilities.getIndex(theAddress, mMemoryContext.getBlockSizeBitPosition())));
        theView.setUniquenessMode(theUniquenessMode);
        return theView;
    }

    public int compare(long theLeftAddress, long theRightAddress) {
        // The same mLeft and mRight views are repointed on each call, so an input from one compare
        // is valid only until the next.
        return mComparator.compare(element(mLeftFactory, mLeft, theLeftAddress, mUniquenessMode),
                                   element(mRightFactory, mRight, theRightAddress, mRightUniquenessMode));
    }

    /**
     * Compares the element at theLeftAddress with all the reader's bytes.
     */
    public int compare(long theLeftAddress, ByteReader theRight) {
        // The reader is wrapped whole, with no tail handling. Only the left element follows the
        // uniqueness mode.
        mReaderInput.init(theRight);
        return mComparator.compare(element(mLeftFactory, mLeft, theLeftAddress, mUniquenessMode), mReaderInput);
    }
}
