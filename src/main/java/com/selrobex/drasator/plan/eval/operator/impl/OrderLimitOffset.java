/*
 * Drains every solution of the argument and keeps only the best limit + offset of them in order.
 * They go in a bounded sorted array that grows by binary-search insertion and is trimmed after
 * each insert. The sorted list is built on the first computeNext, then replayed through an
 * iterator. A reset drops only the iterator, so replay reuses the cached list without reading the
 * argument again. Up to limit + offset solutions are emitted; the offset rows are not skipped
 * here.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.carrotsearch.hppc.ObjectArrayList;
import com.selrobex.common.hppc.CarrotUtil;
import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.OrderByOperator;
import com.selrobex.drasator.plan.eval.operator.SliceOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionModifier;
import com.selrobex.drasator.plan.eval.operator.util.OrderableSolution;
import com.selrobex.drasator.plan.eval.operator.util.OrderableSolutionComparator;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import shadow.com.google.common.google.common.collect.Iterators;
import shadow.com.google.common.google.common.primitives.Ints;

/**
 * Order the bindings by the specified expressions, keeping only the first limit + offset results.
 */
final class OrderLimitOffset extends AbstractUnaryOperator implements SliceOperator, OrderByOperator, SolutionModifier {

    private final long mLimit;
    private final long mOffset;
    private final List<OrderBy> mOrderBy;
    /**
     * Sorted copies, at most limit + offset of them; built once and kept across resets.
     */
    private ObjectArrayList<OrderableSolution> mResultList;
    /**
     * Replay cursor over the cached list; null means it must be recreated on the next computeNext.
     */
    private Iterator<Solution> mResults;

    OrderLimitOffset(ExecutionContext theIndex, Operator theArg, List<OrderBy> theOrder, long theOffset, long theLimit) {
        super(theIndex, theArg, OrderOp.getSortType(theOrder));
        mLimit = theLimit;
        mOffset = theOffset;
        mOrderBy = theOrder;
    }

    @Override
    public AbstractUnaryOperator copyForArgument(Operator theArg) {
        return new OrderLimitOffset(mExecutionContext, theArg, mOrderBy, mOffset, mLimit);
    }

    @Override
    public void close() throws OperatorException {
        super.close();
    }

    @Override
    public boolean hasLimit() {
        // A limit of -1 stands for no limit.
        return mLimit != -1L;
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        // The cast selects the visitor's OrderByOperator overload, since this class implements
        // several operator interfaces.
        theVisitor.visit((OrderByOperator) this);
    }

    @Override
    public String toString() {
        StringBuilder aBy = new StringBuilder();
        for (OrderBy aOrderBy : mOrderBy) {
            if (aBy.length() > 0) {
                aBy.append(", ");
            }
            // Only ascending terms are wrapped in ASC(...); descending ones are printed bare.
            if (aOrderBy.isAscending()) {
                aBy.append("ASC(");
            }
            aBy.append(aOrderBy.getExpression().toString());
            if (aOrderBy.isAscending()) {
                aBy.append(")");
            }
        }
        return "Order(" + aBy + ", limit="+mLimit + ", offset="+mOffset + ")";
    }

    @Override
    protected Solution computeNext() throws OperatorException {

        // Sorting is deferred to the first request, and the list survives later resets.
        if (mResults == null) {
            if(mResultList == null) {
                mResultList = sortedResults();
            }

            // Unwraps each OrderableSolution back into its Solution for the caller.
            mResults = Iterators.transform(CarrotUtil.iterator(mResultList.iterator()), OrderableSolution::solution);
        }

        if (!mResults.hasNext()) {
            return endOfData();
        }

        return mResults.next();
    }

    private ObjectArrayList<OrderableSolution> sortedResults() throws OperatorException {
        Function<Solution, OrderableSolution> xform = OrderableSolution.transform(mOrderBy);
        // The number of rows worth keeping; e.g. limit 10 and offset 5 keep 15.
        long maxSize = mLimit + mOffset;
        Comparator<OrderableSolution> aComparator = new OrderableSolutionComparator(getMappings(), mOrderBy);
        ObjectArrayList<OrderableSolution> results = new ObjectArrayList<>(0);
        // The backing array is preset to maxSize + 10 slots, which covers the one extra row
        // present before trimming; checkedCast throws if this exceeds the int range, e.g. 15 kept
        // rows give 25 slots.
        results.buffer = new OrderableSolution[Ints.checkedCast(maxSize + 10)];

        while (getArg().hasNext()) {
            Solution aSoln = getArg().next();
            OrderableSolution aOrdSoln = xform.apply(aSoln);
            // Cancellation is checked once per input solution, so a long drain can be stopped.
            checkCanceled();

            if (results.isEmpty()) {
                // The list stores a copy of the transformed solution, never the object returned by
                // xform.
                results.add(aOrdSoln.copy());
            }
            else {
                // The search covers only the occupied prefix [0, size); a non-negative slot means
                // an equal element was found, and a negative result encodes the insertion point
                // decoded by normalizeAfter.
                int slot = ArrayUtil.deferredEqualityBinarySearch((OrderableSolution[]) results.buffer, aOrdSoln, 0, results.size(), aComparator);
                if (slot >= 0) {
                    // A row is inserted only when its position falls within the kept range, so
                    // rows sorting after every kept row are dropped without insertion.
                    if (slot <= maxSize) {
                        results.insert(slot, aOrdSoln.copy());
                    }
                }
                else {
                    int pos = ArrayUtil.normalizeAfter(slot);
                    if (pos < maxSize) {
                        results.insert(pos, aOrdSoln.copy());
                    }
                }

                // After an insert the list can exceed maxSize by one; e.g. maxSize 3 with 3 rows
                // and an insert at position 1 gives 4 rows, and removeRange(3, 4) drops the last.
                if (results.size() > maxSize) {
                    results.removeRange((int)maxSize, results.size());
                }
            }
        }

        return results;
    }


    @Override
    protected void performReset() throws OperatorException {
        // Only the replay cursor is cleared; the cached sorted list stays, so the next computeNext
        // replays it from the start.
        super.performReset();
        mResults = null;
    }

}
