/*
 * Represents a projection that only keeps a set of variables, each mapped to itself, as one
 * projection expression. The public constructor builds that expression from the variable set. Copy
 * and transform go through the private constructor, and transform recomputes the projected
 * variables from the targets its function returns. Iteration always yields that single expression,
 * matching an arity of 1.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionElement;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.filter.Expressions;

import java.util.Iterator;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterators;

/**
 * Variant of projection that does not affect any changes. (no addition, purely projection)
 */
public class NoOpProjection implements Projection {

    public static final String NAME = "Restriction";

    private final ImmutableSet<Integer> mProjectedVars;
    private final ProjectionExpression mSingleExpression;

    public NoOpProjection(Set<Integer> vars) {
        // An ImmutableSet argument is reused instead of copied.
        mProjectedVars = vars instanceof ImmutableSet ? ((ImmutableSet<Integer>) vars) : ImmutableSet.copyOf(vars);
        // Each element projects variable v under target v, so nothing is renamed or computed;
        // element order follows the iteration order of vars.
        mSingleExpression = new ProjectionExpression(vars.stream().map(v -> new ProjectionElement(Expressions.variable(v), v)).collect(Collectors.toUnmodifiableList()));
    }

    /**
     * Takes the expression and the variable set as given, so callers must keep the two consistent.
     */
    private NoOpProjection(ProjectionExpression expr, ImmutableSet<Integer> vars) {
        mProjectedVars = vars;
        mSingleExpression = expr;
    }

    @Override
    public boolean isMultiplexed() {
        return false;
    }

    @Override
    public ImmutableSet<Integer> getProjectedVariables() {
        return mProjectedVars;
    }

    @Override
    public int size() {
        // Counts distinct projected variables, which can be fewer than the elements after a
        // transform maps two elements to the same target.
        return mProjectedVars.size();
    }

    @Override
    public int arity() {
        return 1;
    }

    @Override
    public Projection copy() {
        // Keeps the current elements and projected variables.
        return new NoOpProjection(mSingleExpression.copy(), mProjectedVars);
    }

    @Override
    public Iterator<ProjectionExpression> iterator() {
        return Iterators.singletonIterator(mSingleExpression);
    }

    @Override
    public NoOpProjection transform(Function<ProjectionElement, ProjectionElement> func) {
        // Projected variables are rebuilt from the transformed targets, so a renaming function
        // changes getProjectedVariables too, and duplicate targets collapse in the set.
        ImmutableSet.Builder<Integer> vars = ImmutableSet.builderWithExpectedSize(mProjectedVars.size());
        // peek adds each target before vars.build runs, because collect consumes the whole stream
        // first.
        ProjectionExpression singleton = new ProjectionExpression(mSingleExpression.stream().map(func)
                                                                                   .peek(pe -> vars.add(pe.getProjectionTarget()))
                                                                                   .collect(ImmutableList.toImmutableList()));
        return new NoOpProjection(singleton, vars.build());
    }

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public String toString() {
        // Prints only the variable set, not the expression.
        return mProjectedVars.toString();
    }
}
