/*
 * Exposes the solutions of one operator as a table by re-running that operator on each request,
 * not by storing its rows. When the sort key is bound in a probe solution, contains, lookup and
 * compatibleWith skip the operator to that key and walk only the solutions with that value.
 * Otherwise they scan and filter everything. All of them reset and advance the same operator, so a
 * new request moves the position that earlier iterators read from. The row count is unknown, so
 * size reports Long.MAX_VALUE and couldBeNonEmpty is always true. getBuilderFactory wraps an
 * existing operator as a builder that rejects added solutions.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;

import java.util.function.Predicate;

import javax.annotation.Nonnull;

/**
 * A {@link SolutionTable} backed by a single {@link Operator}.
 *
 * NOTE: The data structure relies on the assumption that there's a single sort variable only!
 *
 */
public final class OpBasedSolutionTable implements SolutionTable {

    private final Operator mOp;
    /**
     * Index of the operator's single sort variable; each probe's value at this index decides
     * between a full scan and a positioned skip.
     */
    private final int mSortKey;

    public OpBasedSolutionTable(Operator theOp) {
        mOp = theOp;
        // claim: the operator has a single sort var
        // otherwise the sort type of the op doesn't match the solutions produced by it
        // IOW: everything goes wrong
        mSortKey = theOp.getSortType().getSingleSortKey();
        assert mSortKey >= 0;
    }

    @Override
    public boolean contains(final Solution theSolution) throws OperatorException {

        // Candidates come from compatibleWith, which already uses the sort-key skip when the key
        // is bound; only exact equals matches count, one is enough, and the filter is closed on
        // return.
        try (CloseableIterator<?> equals = CloseableIterator.filter(compatibleWith(
                theSolution), theNext -> theNext.equals(theSolution))) {
            return equals.hasNext();
        }


    }

    @Override
    public boolean isEmpty() {
        // Resetting restarts the shared operator, so any iteration already in progress begins
        // again from the first solution.
        mOp.reset();
        return !mOp.hasNext();
    }

    @Override
    public boolean couldBeNonEmpty() {
        return true;
    }

    @Override
    public long size() {
        // The operator's output is not counted, so the largest long is reported rather than a real
        // size.
        return Long.MAX_VALUE;
    }

    @Override
    public void close() throws OperatorException {
        mOp.close();
    }

    @Nonnull
    @Override
    public CloseableIterator<Solution> iterator() throws OperatorException {
        // Each new iterator restarts the operator; its close does nothing because the operator
        // belongs to the table and is released by the table's close.
        mOp.reset();
        return new CloseableIterator<Solution>() {
            @Override
            public void close() {
                // ignored
            }

            @Override
            public boolean hasNext() throws OperatorException {
                return mOp.hasNext();
            }

            @Override
            public Solution next() throws OperatorException {
                return mOp.next();
            }
        };
    }

    @Override
    public CloseableIterator<Solution> lookup(Solution theSoln) throws OperatorException {
        long aTargetKeyValue = theSoln.get(mSortKey);
        // A key of 0 is treated as unbound, and a negative key also falls back to compatibleWith,
        // which returns empty for it; e.g. key 0 scans all rows filtered by compatibility, while
        // key -3 yields nothing.
        if (aTargetKeyValue == 0L || aTargetKeyValue < 0) {
            return compatibleWith(theSoln);
        }
        mOp.reset();
        // The probe serves as both skip target and bound; when the operator reports it cannot
        // reach it, the lookup is empty without creating an iterator.
        if (!mOp.skipTo(theSoln, theSoln)) {
            return CloseableIterator.empty();
        }
        // The positioned operator is iterated with the sort key fixed to the probe's value; unlike
        // compatibleWith, no compatibility filter on the other variables is added here.
        SimpleEquiJoinKeyIterator aFixedKeyIteration = new SimpleEquiJoinKeyIterator(mOp, mSortKey);
        aFixedKeyIteration.fixValue(aTargetKeyValue);
        return aFixedKeyIteration;
    }

    @Override
    public CloseableIterator<Solution> compatibleWith(Solution theSoln) throws OperatorException {
        long aTargetKeyValue = theSoln.get(mSortKey);
        // An unbound sort key gives no position to skip to, so every solution is read and filtered
        // by compatibility with the probe.
        if (aTargetKeyValue == 0L) {
            return CloseableIterator.filter(iterator(), isCompatibleWith(theSoln));
        }
        if (aTargetKeyValue < 0) {
            return CloseableIterator.empty();
        }
        mOp.reset();
        if (!mOp.skipTo(theSoln, theSoln)) {
            return CloseableIterator.empty();
        }
        SimpleEquiJoinKeyIterator aFixedKeyIteration = new SimpleEquiJoinKeyIterator(mOp, mSortKey);
        aFixedKeyIteration.fixValue(aTargetKeyValue);
        return CloseableIterator.filter(aFixedKeyIteration, isCompatibleWith(theSoln));
    }

    private Predicate<Solution> isCompatibleWith(Solution theSoln) {
        // Delegates to the probe's own compatibleWith, so each candidate is judged against the
        // probe.
        return theSoln::compatibleWith;
    }

    static SolutionTableBuilderFactory<?> getBuilderFactory(Operator theOp) {
        // The hook is ignored; every build and buildFlyweight wraps the same operator, so the
        // resulting tables share its position, and size is only the operator's estimate.
        return theHook -> new SolutionTableBuilder() {
            @Override
            public void close() throws OperatorException {
                // ignored
            }

            @Override
            public SolutionTable build() throws OperatorException {
                return new OpBasedSolutionTable(theOp);
            }

            @Override
            public void reset() {
                theOp.reset();
            }

            @Override
            public SolutionTable buildFlyweight() {
                return build();
            }

            @Override
            public boolean add(Solution theSolution) throws OperatorException {
                throw new UnsupportedOperationException("This builder does not support manual addition of solutions");
            }

            @Override
            public long size() {
                return theOp.estimatedSize();
            }
        };
    }
}
