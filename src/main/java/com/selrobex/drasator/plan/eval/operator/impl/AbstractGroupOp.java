package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.collect.ResettableIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.DistinctSolutionsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.GroupByOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;

/**
 * Common implementation for grouping aggregates.
 */
abstract class AbstractGroupOp<B extends SolutionSequence.ResettableBuilder> extends AbstractUnaryOperator implements GroupByOperator {

    /**
     * Grouping strategy chosen once by the constructor; its groupify output is built lazily on the
     * first pull.
     */
    final GroupifyAlgorithm<Operator> mGroupify;

    /**
     * The variables used in grouping
     */
    final Set<Integer> mGroupVarIndexes;

    /**
     * The (possibly lazy) result of grouping
     */
    private ResettableIterator<Solution> mGroupedSolutionIteration;

    /**
     * Create a new <code>GroupOp</code>
     *
     * @param theContext    the excution context
     * @param theOp         the child operator whose solutions will be grouped
     * @param theGroupVarIndexes the variables in <code>theOp</code> involved in grouping
     * @param theSortType   the sort order of the solutions output by theOp
     */
    /* package protected */ AbstractGroupOp(ExecutionContext theContext,
                                            Operator theOp,
                                            Set<Integer> theGroupVarIndexes,
                                            SortType theSortType,
                                            GroupifyAlgorithm<Operator> theGroupAlgo) {
        super(theContext, theOp, theSortType);
        mGroupVarIndexes = theGroupVarIndexes;
        mGroupify = theGroupAlgo;
    }

    /**
     * Create a new <code>GroupOp</code> for use in distinct solution filtering (e.g. for DISTINCT); in particular, the *entire solution* must be
     * distinct
     *
     * @param theContext  the excution context
     * @param theOp       the child operator whose solutions will be filtered for distinct output
     * @param theFilterFactory
     */
    /* package protected */ AbstractGroupOp(ExecutionContext theContext, Operator theOp, DistinctSolutionsFilterFactory theFilterFactory) {
        super(theContext, theOp, theOp.getSortType());
        // Distinct filtering groups on no variables, so getGroupVars returns an empty set for
        // these operators.
        mGroupVarIndexes = Collections.emptySet();

        // Streaming distinct is only possible when the child is sorted on one key. Otherwise the
        // unsorted algorithm is used, under the same memory tracker and cancellation.
        if (theOp.getSortType().isSimpleSorted()) {
            // If theOp already outputs input sorted on a single var, optimize the grouping - since each solution is distinct
            // iff it differs from its successor in the sort direction, we can compute distinctness lazily, filtering in a
            // streamed fashion
            mGroupify = GroupifyAlgorithms.sortedDistinct(theFilterFactory,
                    theOp.getSortType().getSingleSortKey(), addCanceller(theContext.registerMemoryTracker(this)));
        } else {
            mGroupify = GroupifyAlgorithms.unsortedDistinct(theFilterFactory, addCanceller(theContext.registerMemoryTracker(this)));
        }
    }

    /**
     * Create a new <code>GroupOp</code> for distinct filtering on a single variable; in particular, only the values for the first
     * variable of <code>theOp</code>, which must be its sort key, need to be distinct.
     *
     * Note: that variable should *not* be "null-able"; that is, it should be bound in *every* solution.
     *
     * @param theContext  the excution context
     * @param theOp       the child operator whose solutions will be filtered
     */
    /* package protected */ AbstractGroupOp(ExecutionContext theContext, Operator theOp) {
        super(theContext, theOp, theOp.getSortType());
        mGroupVarIndexes = Collections.emptySet();

        // Takes the first variable in the child's var-set iteration order and relies on it being
        // the sort key. A child with no variables makes next() throw NoSuchElementException.
        int aKey = theOp.getVars().iterator().next();

        // Checked only when assertions are enabled; without them a mismatched key goes unnoticed
        // here.
        assert aKey == theOp.getSortType().getSingleSortKey();

        mGroupify = GroupifyAlgorithms.sortedSingleVarDistinct(aKey, theContext.getSolutionFactory(),
                                                               addCanceller(theContext.registerMemoryTracker(this)));
    }

    /**
     * Create a new <code>GroupOp</code> for use in concrete aggregration (e.g. for COUNT, SUM, etc.)
     *
     * @param theContext       the excution context
     * @param theOp            the child operator whose solutions will be used in aggregate computation
     * @param theGroupBuilderFactory the factory for building <code>AggregateBuilder</code>s for
     *                         a group of solutions
     *
     * @param theGroupVarIndexes the indexes of the variables used in grouping
     * @param theSortType      the sort order of the solutions output by theOp
     */
    /* package protected */ AbstractGroupOp(ExecutionContext theContext, Operator theOp,
                                            SolutionSequence.BuilderFactory<B> theGroupBuilderFactory,
                                            Set<Integer> theGroupVarIndexes, SortType theSortType) {
        super(theContext, theOp, theSortType);

        mGroupVarIndexes = theGroupVarIndexes;

        // Optimize grouping
        // In particular, if we're grouping on variables, and we see a single sort key and that
        // sort key is one of the variables being grouped by, we can group in a streamed fashion
        // and avoid creating lists of solution mappings for group

        final SortType opSortType = isSorted(theOp.getSortType(), theGroupVarIndexes)
                                    ? theOp.getSortType()
                                    : SortType.UNSORTED;

        // Streaming grouping needs at least one group variable and a single sort key among them.
        // With empty group vars isSorted can be true, but this check still sends that case to
        // unsortedGroup.
        if (!mGroupVarIndexes.isEmpty() && opSortType.isSimpleSorted()) {
            mGroupify = GroupifyAlgorithms.sortedGroup(theGroupBuilderFactory, opSortType.getSingleSortKey(), 
                                                       addCanceller(theContext.registerMemoryTracker(this)));
        } else {
            mGroupify = GroupifyAlgorithms.unsortedGroup(theGroupBuilderFactory, addCanceller(theContext.registerMemoryTracker(this)));
        }
    }

    /**
     * True when the child has a single sort key that is a group variable, or when there are no
     * group variables. Example: sorted on 3 with group vars {3, 5} gives true; with {5} it gives
     * false.
     */
    private static boolean isSorted(final SortType theSortType, final Collection<Integer> theGroupVarIndexes) {
        return theSortType.isSimpleSorted()
                && (theGroupVarIndexes.contains(theSortType.getSingleSortKey()) || theGroupVarIndexes.isEmpty());
    }

    /**
     * Closes the filter and releases any streaming resources held as a result of running the filter
     *
     * @throws OperatorException
     */
    @Override
    public void close() throws OperatorException {
        // The grouped iteration is null until the first computeNext or computeSkipTo call. It is
        // closed together with the rest through super::close.
        AutoCloser.close(mGroupedSolutionIteration, super::close);
    }

    @Override
    public void closeNonRecursively() throws OperatorException {
        AutoCloser.close(mGroupedSolutionIteration, super::closeNonRecursively);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<Integer> getGroupVars() {
        return mGroupVarIndexes;
    }

    /**
     * Renders a human readable representation of this operator
     *
     * @return A non-empty string
     */
    @Override
    public String toString() {
        return new StringBuilder("Group")
                .append('(')
                .append(render())
                .append(')')
                .toString();
    }

    protected abstract String render();

    @Override
    protected Solution computeNext() throws OperatorException {
        checkCanceled();
        
        // Deferring groupify until the first request means building the operator does not consume
        // the child.
        if (mGroupedSolutionIteration == null) {
            mGroupedSolutionIteration = buildGroups();
        }

        if (mGroupedSolutionIteration.hasNext()) {
            return mGroupedSolutionIteration.next();
        } else {
            return endOfData();
        }
    }

    @Override
    protected Solution computeSkipTo(final Solution theTarget, final Solution theBound) throws OperatorException {
        checkCanceled();
        
        if (mGroupedSolutionIteration == null) {
            mGroupedSolutionIteration = buildGroups();
        }

        // Only a SkippingIterator result can jump ahead. Any other result falls back to the
        // inherited skip.
        if (mGroupedSolutionIteration instanceof SkippingIterator) {
            final SkippingIterator<Solution> aSkippingIt = (SkippingIterator<Solution>) mGroupedSolutionIteration;
            // A false skipTo means nothing remains at or after the target within the bound.
            return aSkippingIt.skipTo(theTarget, theBound) ? aSkippingIt.next() : endOfData();
        }

        return super.computeSkipTo(theTarget, theBound);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    /**
     * Build (and return) grouped solutions using the configured grouping algorithm.
     *
     * @return An iterator over the groups of solutions
     */
    protected ResettableIterator<Solution> buildGroups() throws OperatorException {
        return mGroupify.groupify(mArg);
    }

    /**
     * Resets the child operator and, if already built, the grouped solutions
     *
     * @throws OperatorException
     */
    @Override
    protected void performReset() throws OperatorException {
        // The field is not cleared, so after a reset computeNext reuses the existing grouped
        // iteration rather than calling buildGroups again.
        super.performReset();

        if (mGroupedSolutionIteration != null) {
            mGroupedSolutionIteration.reset();
        }
    }

    /**
     * Returns null before the first solution has been requested.
     */
    @VisibleForTesting
    CloseableIterator<?> getGroupedSolutions() {
        return mGroupedSolutionIteration;
    }
}
