package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.SingletonOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * The {@link Operator} which always extracts the same solution.
 *
 */
public final class SingletonOp extends AbstractOperator implements SingletonOperator {

    /**
     * Whether or not the singleton has been emitted yet
     */
    private boolean hasNext = true;

    /**
     * The single solution mapping which is provided from this operator
     */
    private final Solution mSolution;

    private final boolean isEmpty;

    /**
     * Whether the given solution is empty is fixed here, once. It decides whether computeNext
     * hands out the stored solution itself or a copy, and whether performReset clears it.
     */
    public SingletonOp(final ExecutionContext theExecContext, final Solution theSolution) {
        super(theExecContext, SortType.UNSORTED);

        mSolution = theSolution;
        isEmpty = theSolution.isEmpty();
    }

    /**
     * Create a new singleton operator
     *
     * @param execCxt the execution context
     */
    public SingletonOp(final ExecutionContext execCxt) {
        // Builds the solution over an empty set of variables.
        this(execCxt, execCxt.getSolutionFactory()
                .variables(Set.of()).newSolution());
    }

    @Override
    public String toString() {
        return "Singleton(" + mSolution + ")";
    }

    @Override
    public void accept(final OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        // Only one solution is ever produced per pass. Later calls end the data until performReset
        // sets hasNext back to true.
        if (!hasNext) {
            return endOfData();

        }

        hasNext = false;

        // An empty solution is handed out as is and cleared again on reset;
        // a non-empty one is copied so the stored solution stays unchanged.
        return isEmpty
                ? mSolution
                : mSolution.copy();
    }

    @Override
    public Solution getSolution() {
        return mSolution;
    }

    @Override
    protected void performReset() throws OperatorException {
        hasNext = true;
        if (isEmpty) {
            // This operator is going to produce the same solutions over and over again.
            // Calling "clear" just to set multiplicity to zero
            mSolution.clear();
        }
    }

    @Override
    public Set<Integer> getVars() {
        final var aBuilder = ImmutableSet.<Integer>builder();
        // The variable ids are read from the stored solution's bindings on every call, so the
        // result follows that solution.
        mSolution.forEach(theCursor -> aBuilder.add(theCursor.name));
        return aBuilder.build();
    }
}
