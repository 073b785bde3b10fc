/*
 * Provides the shared state for projection operators: the projection, one output solution sized to
 * the projected variables, and whether the argument sets multiplicity; subclasses fill solutions
 * through project().
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.ProjectionOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;

import java.util.Collection;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.ImmutableSet;

abstract class AbstractProjectionOp extends AbstractUnaryOperator implements ProjectionOperator {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractProjectionOp.class);

    protected final Projection mProjection;
    
    protected Solution mSolution;
    
    protected Solution mArgSolution;
    
    protected final boolean mMult;

    AbstractProjectionOp(final ExecutionContext theIndex, final Operator theArg,
                                final Projection theProj,
                                final SortType theSortType) {
        super(theIndex, theArg, theSortType);

        // The solution factory is picked by whether the argument may produce lazy values, so the
        // output solution can carry them.
        SolutionFactory<?> factory = getExecutionContext().getSolutionFactory(mayGenerateLazyValues());

        if (LOGGER.isTraceEnabled())
            LOGGER.trace("Projection uses {}", factory.getClass().getSimpleName());

        // Multiplicity is read from the argument once and kept, since the projection passes it
        // through unchanged.
        mMult = theArg.setsMultiplicity();
        mProjection = theProj;
        // One output solution over only the projected variables is built up front for reuse.
        mSolution = factory.variables(mProjection.getProjectedVariables(), theArg.setsMultiplicity()).newSolution();
    }

    @Override
    public Projection getProjection() {
        return mProjection;
    }

    @Override
    public Set<Integer> getVars() {
        return mProjection.getProjectedVariables();
    }

    @Override
    public Set<Integer> getBoundVars() {
        // Unlike getVars(), which hands out the projection's own set, this returns an immutable
        // copy.
        return ImmutableSet.copyOf(mProjection.getProjectedVariables());
    }

    /**
     * Take the given argument and perform the projection for the operator
     *
     * @param theArg the argument of the operator
     * @param theReuse the solutions to store the value of the projection in
     */
    abstract void project(Solution theArg, Collection<Solution> theReuse);
}
