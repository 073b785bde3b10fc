/*
 * Adds no behaviour to SpillingDiskOutputCollector, so segments and byte counts come out exactly
 * as they do there.
 */
package com.selrobex.memory.structure.impl.aggregator.collector;

import com.selrobex.memory.file.FileWriter;
import com.selrobex.memory.structure.OperationTracker;

import org.apache.commons.lang3.mutable.MutableLong;

/**
 * The spill file collector used when an element too large for memory is merged into the spill
 * file of an aggregator with a functor: the assembler folds, this writes the same segments.
 */
public final class BlobFunctorSpillingDiskOutputCollector extends SpillingDiskOutputCollector {

    /**
     * All three arguments go to the parent constructor, which resolves the tracker.
     */
    public BlobFunctorSpillingDiskOutputCollector(FileWriter theDataWriter, MutableLong theSpilledBytesCount, OperationTracker theOperationTracker) {
        super(theDataWriter, theSpilledBytesCount, theOperationTracker);
    }
}
