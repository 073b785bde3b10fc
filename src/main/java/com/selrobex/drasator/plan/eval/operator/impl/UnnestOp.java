/*
 * Expands each input solution from the argument into one output per element of the array that the
 * source expression yields, binding the element to the target variable and, when an index variable
 * is set, its 1-based position. `computeNext` pulls a new input row only after the current row's
 * elements are used up. It extends that row, runs `unnest` to build the element iterator, and then
 * `setVars` writes one element per call. `mCurrSolution` and `mCurrIterator` carry this per-row
 * state between calls, and the same solution object is overwritten and returned again for each
 * element of a row.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.Pair;
import com.selrobex.common.rdf.model.ArrayLiteral;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionExtender;
import com.selrobex.drasator.plan.eval.operator.UnnestOperator;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.drasator.stark.Values;

import java.util.Collections;
import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Sets;

public class UnnestOp extends AbstractUnaryOperator implements UnnestOperator {
    private final int mTargetVar;
    private final Expression mSource;
    /**
     * A negative value means no index variable is bound.
     */
    private final int mIndexVar;

    private final SolutionExtender mExtender;
    private Solution mCurrSolution;
    /**
     * Starts empty so that the first `computeNext` call pulls a row from the argument.
     */
    private IndexedIterator mCurrIterator = IndexedIterator.of();

    protected UnnestOp(ExecutionContext theIndex, Operator theArg, int targetVar, Expression source, int indexVar) {
        // The argument's sort type is kept because output rows stay in the argument's row order,
        // each row expanded in place.
        super(theIndex, theArg, theArg.getSortType());
        mTargetVar = targetVar;
        mSource = source;
        mIndexVar = indexVar;

        // the extended solutions support lazy values if this operator may generate them
        mExtender = mExecutionContext.getSolutionFactory(mayGenerateLazyValues()).createSolutionExtender(getVars());
    }

    @Override
    public AbstractUnaryOperator copyForArgument(Operator theArg) {
        return new UnnestOp(mExecutionContext, theArg, mTargetVar, mSource, mIndexVar);
    }

    /**
     * Jumps the argument forward and restarts expansion from the first element of the row it lands
     * on. Any elements left from the previous row are dropped.
     */
    @Override
    protected Solution computeSkipTo(Solution theSoln, Solution theBound) throws OperatorException {
        if (!mArg.skipTo(theSoln, theBound)) {
            return endOfData();
        }
        final Solution aSoln = mArg.next();
        mCurrSolution = mExtender.extend(aSoln);
        mCurrIterator = unnest();
        // This is safe without `hasNext` because `unnest` never returns an empty iterator.
        setVars(mCurrIterator.next());
        return mCurrSolution;
    }

    private void setVars(final Pair<Long, Integer> thePair) {
        mCurrSolution.set(mTargetVar, thePair.first);
        if (mIndexVar >= 0) {
            // The position is 0-based, so one is added. For a three-element array the index
            // variable gets literals 1, 2 and 3, each added to the mapping dictionary to obtain an
            // ID.
            mCurrSolution.set(mIndexVar, mExecutionContext.getMappings().add(Values.literal(thePair.second + 1)));
        }
    }

    @Override
    protected Solution computeNext() {
        if (!mCurrIterator.hasNext()) {
            if (!mArg.hasNext()) {
                return endOfData();
            }

            mCurrSolution = mExtender.extend(mArg.next());
            mCurrIterator = unnest();
        }

        // Runs on every output, including outputs that reuse an already pulled row, so long arrays
        // still respond to cancellation.
        checkCanceled();

        setVars(mCurrIterator.next());
        return mCurrSolution;
    }

    /**
     * Every path returns at least one element, so each input row produces at least one output.
     */
    private IndexedIterator unnest() {
        // Expressions are evaluated against a ValueSolution, so the current solution is wrapped in one.
        ValueSolution valSoln = new ValueSolution();
        valSoln.set(mCurrSolution, mExecutionContext.getMappings());
        ValueOrError arrayToUnnest = mSource.evaluate(valSoln);

        // An evaluation error yields a single unbound value instead of an error.
        if (arrayToUnnest.isError()) {
            return IndexedIterator.of(0L);
        }

        if (AbstractFunction.assertArrayLiteral(arrayToUnnest.value())) {
            long[] vals = ((ArrayLiteral)arrayToUnnest.value()).getValues();
            if (vals.length > 0) {
                return IndexedIterator.of(vals);
            }
            else {
                // an empty array also yields a single unbound value
                return IndexedIterator.of(0L);
            }
        } else {
            // A scalar value is wrapped in an iterator of one element.
            return IndexedIterator.of(mExecutionContext.getMappings().add(arrayToUnnest.value()));
        }
    }

    @Override
    public int getTargetVar() {
        return mTargetVar;
    }

    @Override
    public Expression getSource() {
        return mSource;
    }

    @Override
    public int getIndexVar() {
        return mIndexVar;
    }

    @Override
    public Set<Integer> getBoundVars() {
        if (mIndexVar >= 0) {
            return ImmutableSet.of(mTargetVar, mIndexVar);
        }
        else {
            return Collections.singleton(mTargetVar);
        }
    }

    @Override
    public Set<Integer> getVars() {
        // Guava's `Sets.union` returns a view over both sets instead of a copy.
        return Sets.union(mArg.getVars(), getBoundVars());
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder("Unnest(");
        builder.append(mSource).append(" AS ").append(mTargetVar);
        if (mIndexVar >= 0) {
            builder.append(", array_index AS ").append(mIndexVar);
        }
        builder.append(')');
        return builder.toString();
    }

    /**
     * `next` does no bounds check, so callers must check `hasNext` first or know the array is
     * non-empty. Otherwise it throws `ArrayIndexOutOfBoundsException`.
     */
    private static class IndexedIterator {
        private final long[] mElements;
        private int mPos;

        public IndexedIterator(long[] theElements) {
            mElements = theElements;
            mPos = 0;
        }

        public boolean hasNext() {
            return mPos < mElements.length;
        }

        public Pair<Long, Integer> next() {
            final int pos = mPos++;
            return Pair.create(mElements[pos], pos);
        }

        static IndexedIterator of(long... theElements) {
            return new IndexedIterator(theElements);
        }
    }
}
