/*
 * Turns a tape iterator of serialized elements into an iterator of solutions, decoding each
 * element through ElementIO. It buffers at most one decoded solution: hasNext decodes ahead and
 * keeps the result, and next hands it out and clears the buffer. reset closes the current tape
 * iterator and gets a new one from the supplier. The constructor calls reset so a tape iterator
 * exists before first use, and Disposables records both creation and close.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.collect.ResettableIterator;
import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.structure.TapeIterator;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.NoSuchElementException;
import java.util.function.Supplier;

import shadow.com.google.common.google.common.collect.UnmodifiableIterator;

class TapeToSolutionIterator<I extends TapeIterator> extends UnmodifiableIterator<Solution> implements ResettableIterator<Solution> {

    private final Supplier<? extends I> mGetIterator;
    final ElementIO<? extends Solution> mIO;
    protected I mIterator;
    private Solution mNext = null;

    TapeToSolutionIterator(Supplier<? extends I> theGetCursor, ElementIO<? extends Solution> theIO) {
        mGetIterator = theGetCursor;
        mIO = theIO;
        reset();
        Disposables.markCreated(this);
    }

    @Override
    public void reset() {
        CloseableIterator.closeQuietly(mIterator);
        mNext = null;
        mIterator = mGetIterator.get();
    }

    @Override
    public void close() {
        Disposables.markReleased(this);
        CloseableIterator.closeQuietly(mIterator);
    }

    @Override
    public boolean hasNext() {
        // Because a solution is buffered here, hasNext can be called repeatedly without consuming
        // further tape elements.
        if (mNext != null) {
            return true;
        }
        if (!mIterator.hasNext()) {
            return false;
        }
        mNext = mIO.getElement((ByteReader) mIterator.next());
        return true;
    }

    @Override
    public Solution next() {
        if (!hasNext())
            throw new NoSuchElementException();
        Solution aTmp = mNext;
        mNext = null;
        return aTmp;
    }
}
