package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.collect.ResettableIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.IteratorOperator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.errorprone.annotations.MustBeClosed;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Operator that returns solutions taken from an iterator, or from a list snapshot that supports
 * skipping.
 */
public class IteratorOp extends AbstractOperator implements IteratorOperator {

    /* Can be -1 if unknown */
    private final int mSize;
    Iterator<Solution> mIter;

    private final Set<Integer> mVarIDs;

    /*
     * Indicates that the Solutions before being returned by the Operator need to be copied,
     * for example if it keeps references to previous Solutions.
     */
    private final boolean mCopy;
    
    @MustBeClosed
    public IteratorOp(ExecutionContext theCxt, Iterator<Solution> theSolutions, Set<Integer> theVars) {
        this(theCxt, theSolutions, SortType.UNSORTED, theVars);
    }

    @MustBeClosed
    public IteratorOp(ExecutionContext theCxt, Iterator<Solution> theSolutions, SortType theSortType, Set<Integer> theVars) {
        super(theCxt, theSortType);
        // The size of an arbitrary iterator is unknown, so it is recorded as -1.
        this.mSize = -1;
        this.mIter = theSolutions;
        this.mCopy = false;
        this.mVarIDs = theVars;
    }

    public IteratorOp(ExecutionContext theCxt, List<? extends Solution> theSolutions,
                      Set<Integer> theVarIDs, SortType theSortType, boolean theCopy) {
        super(theCxt, theSortType);

        this.mSize = theSolutions.size();
        // The list is copied into an array, so later changes to the list are not seen. The
        // iterator is ordered by comparator(), which lets computeSkipTo work.
        this.mIter = SkippingIterators.forArray(theSolutions.toArray(new Solution[mSize]), comparator());
        this.mVarIDs = theVarIDs;
        this.mCopy = theCopy;
    }

    @Override
    public boolean setsMultiplicity() {
        return true;
    }

    @Override
    public void close() throws OperatorException {
        // The iterator is closed only when it is a CloseableIterator. The superclass close is
        // registered as well.
        AutoCloser.close(
            this.mIter instanceof CloseableIterator ? () -> ((CloseableIterator<?>) this.mIter).close() : () -> {},
            () -> super.close()
        );
    }

    @Override
    public Set<Integer> getVars() {
        return this.mVarIDs;
    }
    
    @Override
    public Set<Integer> getBoundVars() {
    	return getVars();
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        checkCanceled();

        if (!this.mIter.hasNext()) {
            return endOfData();
        }
        else {
        	Solution aSoln = this.mIter.next();
            // Copying lets callers keep a returned solution even if the source reuses or
            // references earlier solutions.
            return this.mCopy ? aSoln.copy() : aSoln;
        }
    }

    @Override
    protected Solution computeSkipTo(Solution theTarget) throws OperatorException {
        // Assumes the iterator is a SkippingIterator. This is always true for the list
        // constructor; for the other constructors the caller must pass one, or a
        // ClassCastException follows.
        return ((SkippingIterator<Solution>) this.mIter).skipTo(theTarget) ? this.mIter.next() : endOfData();
    }

    @Override
    public int getSize() {
        return this.mSize;
    }

    @Override
    protected void performReset() throws OperatorException {
        // Reset works only for a ResettableIterator; for anything else it throws
        // UnsupportedOperationException.
        if (mIter instanceof ResettableIterator) {
            ((ResettableIterator<?>) this.mIter).reset();
        } else {
            throw new UnsupportedOperationException("This operator does not support reset");
        }
    }
}
