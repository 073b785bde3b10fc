/*
 * Holds a solution sequence as an array of tape-stored bytes, decoding it back into solutions on
 * iteration through the element IO. Close disposes of the array and clears the field, so any later
 * call to iterator, isEmpty or size fails the assertData check. The nested Builder relies on
 * AbstractBuilder to create the array lazily on the first added solution, then appends each
 * solution's bytes to it.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections;

import com.selrobex.common.collect.ResettableIterator;
import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.Array;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;

abstract class AbstractMMSolutionSequence<T extends Array> implements SolutionSequence {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractMMSolutionSequence.class);

    final ElementIO<Solution> mSolutionIO;

    T mDataArray;

    AbstractMMSolutionSequence(final T theDataArray,
                               final ElementIO<Solution> theSolutionIO) {
        LOGGER.debug("Creating a sequence {}", getClass());
        mDataArray = theDataArray;
        mSolutionIO = theSolutionIO;
    }

    // ITERATOR INTERFACE

    @Override
    public ResettableIterator<Solution> iterator() {
        assertData();
        // Passes a supplier of tape iterators rather than a single iterator, so the returned
        // iterator can ask for a new tape iterator when needed.
        return new TapeToSolutionIterator<>(mDataArray::getTapeIterator, mSolutionIO);
    }

    // SEQUENCE INTERFACE

    @Override
    public boolean isEmpty() {
        assertData();
        return mDataArray.getLength() == 0;
    }

    @Override
    public long size() {
        assertData();
        return mDataArray.getLength();
    }

    // OPERATOR INTERFACE

    @Override
    public void close() throws OperatorException {
        if (mDataArray != null) {
            LOGGER.debug("Disposing of sequence {}", getClass());
            mDataArray.dispose();
            // Clearing the field makes a second close do nothing and makes assertData reject
            // further use.
            mDataArray = null;
        }
    }

    void assertData() {
        Preconditions.checkArgument(mDataArray != null, "Sequence data has been disposed of");
    }

    // BUILDER

    static abstract class Builder<T extends Array> extends AbstractBuilder<T> {

        Builder(final SolutionIO<Solution> theSolutionIO,
                final int theSpillingBufferSize,
                final MemoryContext theMemoryContext,
                final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                final OperationTracker theTracker) {
            super(theSolutionIO, theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theTracker);
        }

        // BUILDER INTERFACE

        @Override
        void disposeSequence() {
            if (mSequence != null) {
                LOGGER.trace("Disposing of sequence {}", getClass());
                mSequence.dispose();
            }
        }

        @Override
        void add(final ByteReader theSolution) throws IOException {
            // Relies on AbstractBuilder.add(Solution) calling checkSequence first; called any
            // other way before the first solution, mSequence is still null.
            mSequence.append(theSolution);
        }

        @Override
        public long size() {
            // Reports the array's own length instead of the mSize counter in AbstractBuilder, and
            // 0 while no solution has been added, since the array does not exist until then.
            return mSequence == null ? 0 : mSequence.getLength();
        }
    }
}
