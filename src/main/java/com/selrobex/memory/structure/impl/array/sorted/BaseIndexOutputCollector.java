/*
 * Wraps another collector so that every collected element also gets a slot in an index file,
 * written before the element is passed on. The slot begins with the element's address in the data
 * file. That address is a running count kept in mAddress, which reset sets back to 0 when a new
 * data file begins.
 */
package com.selrobex.memory.structure.impl.array.sorted;

import com.selrobex.memory.file.FileWriter;
import com.selrobex.memory.structure.ConventionalOutputCollector;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.util.SpillingUtil;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

/**
 * Collects the elements of a sorted array into its data file through the base collector and, for
 * each, writes an index slot to the index file: first the element's address in the data file.
 * Addresses count from the last {@link #reset()}, when the data file starts.
 */
public abstract class BaseIndexOutputCollector implements ConventionalOutputCollector<TapeElementInput> {

    protected final ConventionalOutputCollector<TapeElementInput> mBaseCollector;
    protected final FileWriter mIndexWriter;
    protected final OperationTracker mOperationTracker;
    /**
     * Data file address of the next element to be collected.
     */
    private long mAddress;

    protected BaseIndexOutputCollector(ConventionalOutputCollector<TapeElementInput> theBaseCollector, FileWriter theIndexWriter,
                                       OperationTracker theOperationTracker) {
        mBaseCollector = theBaseCollector;
        mIndexWriter = theIndexWriter;
        mOperationTracker = SpillingUtil.resolveTracker(theOperationTracker);
    }

    /**
     * Writes the index slot of the element.
     */
    public void collectIndex(TapeElementInput theTapeElementInput) throws IOException {
        mIndexWriter.writeLong(mAddress);
        // Steps past a length long and the element's bytes, the layout the base collector is taken
        // to write: elements of 20 and 5 bytes get addresses 0 and 28, and the next one starts at
        // 41.
        mAddress += Long.BYTES + theTapeElementInput.getElementLength();
    }

    @Override
    public void collect(TapeElementInput theTapeElementInput) {
        // The index slot is written first. An IOException from it is rethrown through
        // Utilities.rethrow because collect cannot declare it, and the element then does not reach
        // the base collector.
        try {
            collectIndex(theTapeElementInput);
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
        mBaseCollector.collect(theTapeElementInput);
    }

    /**
     * Starts a new data file: the next element's address is 0.
     */
    public void reset() {
        mAddress = 0;
    }
}
