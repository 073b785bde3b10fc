package com.selrobex.drasator.plan.eval.operator.mmcollections;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.memory.structure.TapeIterator;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.NoSuchElementException;

import shadow.com.google.common.google.common.collect.UnmodifiableIterator;

/**
 * A version {@link TapeToSolutionIterator} with resettable underlying iterator
 * @param <I> tape iterator type
 */
class ReusableTapeToSolutionIterator<I extends TapeIterator<?>> extends UnmodifiableIterator<Solution> implements CloseableIterator<Solution> {

    /** Solution IO used to read solutions from the tape */
    private final SolutionIO<?> mIO;

    /** Tape iterator to use */
    private I mIterator;

    /** Next solution */
    private Solution mNext = null;

    /**
     * Make a new iterator
     * @param theIO solution IO
     */
    ReusableTapeToSolutionIterator(SolutionIO<?> theIO) {
        mIO = theIO;
        Disposables.markCreated(this);
    }

    /**
     * Change underlying tape iterator
     * @param theIterator iterator to use
     */
    void setTapeIterator(I theIterator) {
        mIterator = theIterator;
        // Dropping the look-ahead keeps a solution from the previous tape from being returned
        // after retargeting.
        mNext = null;
    }

    @Override
    public final void close() {
        Disposables.markReleased(this);
        // Only the current tape is closed. The object can still be retargeted with
        // setTapeIterator.
        CloseableIterator.closeQuietly(mIterator);
    }

    @Override
    public boolean hasNext() {
        // hasNext reads one element ahead and caches it, so repeated calls do not advance the
        // tape.
        if (mNext != null) {
            return true;
        }

        // setTapeIterator must have been called first; otherwise mIterator is null here.
        if (!mIterator.hasNext()) {
            return false;
        }

        // The cast is unchecked because the IO is held as a wildcard type.
        mNext = (Solution) mIO.getElement(mIterator.next());

        return true;
    }

    @Override
    public Solution next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }

        final Solution aTmp = mNext;
        mNext = null;
        return aTmp;
    }
}
