package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.NaryOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.UnionOperator;

/**
 * <p>Implementation of the N-ary union operator.  If the inputs are sorted and {@link SortType#isSimpleSorted()}, then the union will
 * be sorted by that key.  If it is not sorted, then the union will be implemented as a simple append.</p>
 *
 */
public final class NaryUnionOp extends AbstractNaryOperator implements UnionOperator {

    /**
     * Either a merge ordered by the single sort key or a plain concatenation of the inputs.
     */
    private final SkippingIterator<Solution> mUnionIterator;

    /**
     * Create a new N-ary Union Operator with the given inputs and the sort type that describes how the inputs are sorted
     *
     * @param theExecutionContext the current execution context
     * @param theSortType         the sort order for the result
     * @param inputs              the inputs to the union
     */
    public NaryUnionOp(ExecutionContext theExecutionContext, SortType theSortType, Operator... inputs) {
        super(theExecutionContext, inputs, theSortType);

        // A comparator merge needs a single sort key. Any other sort type falls back to appending
        // the inputs in order, which keeps no global order.
        mUnionIterator = theSortType.isSimpleSorted() ?
                         SkippingIterators.unionAll(new SolutionComparator(theSortType.getSingleSortKey()), inputs) :
                         SkippingIterators.concat(inputs);
    }

    @Override
    public NaryOperator copyForArguments(Operator... theArguments) {
        return new NaryUnionOp(mExecutionContext, mSortType, theArguments);
    }

    @Override
    public void accept(OperatorVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    protected Solution computeNext() {
        return mUnionIterator.hasNext() ? mUnionIterator.next() : endOfData();
    }

    @Override
    protected Solution computeSkipTo(final Solution theSolution) throws OperatorException {
        // Delegating skipTo to the iterator relies on the merged output being sorted. A
        // concatenation is not, so the base behaviour is used instead.
        if (mSortType.isSimpleSorted()) {
            return mUnionIterator.skipTo(theSolution) ? mUnionIterator.next() : endOfData();
        }

        return super.computeSkipTo(theSolution);
    }

    @Override
    protected void performReset() {
        mUnionIterator.reset();
    }
}
