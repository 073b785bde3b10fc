/*
 * Bundles one or more ProjectionExpressions into a Projection, where arity is the number of
 * expressions and more than one makes it multiplexed. The distinct target variables of all
 * expressions are computed once at construction and cached, so size() counts variables, not
 * expressions. copy and transform build new instances and hand their variable set straight to the
 * private constructor. Equality and hashing look only at the expression list.
 */
package com.selrobex.drasator.plan;

import java.util.Iterator;
import java.util.function.Function;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterables;

/**
 * An immutable and backwards compatible implementation of a projection expression.
 * 
 */
final class ProjectionImpl implements Projection {

    private final ImmutableList<ProjectionExpression> mProjections;

    /**
     * Distinct targets across every expression, in first-seen order; e.g. expressions [1->1, 2->2]
     * and [3->1] give {1, 2}.
     */
    private final ImmutableSet<Integer> mProjectedVars;

    /**
     * @param theProjection The projection expression to wrap. A projection expression are the multiplexed projections applied.
     */
    public ProjectionImpl(ProjectionExpression theProjection) {
        // A single expression gives arity 1, so the projection is not multiplexed.
        this(ImmutableList.of(theProjection));
    }

    /**
     * @param theProjections The projection expressions to wrap. A projection expression are the multiplexed projections applied.
     */
    public ProjectionImpl(Iterable<ProjectionExpression> theProjections) {
        this(ImmutableList.copyOf(theProjections));
    }

    /**
     * @param theProjections The projection expressions to wrap. A projection expression are the multiplexed projections applied.
     */
    public ProjectionImpl(ImmutableList<ProjectionExpression> theProjections) {
        // Concatenates each expression's targets and collapses duplicates into a set.
        this(theProjections, ImmutableSet.copyOf(Iterables.concat(Iterables.transform(theProjections, ProjectionExpression::getProjectedVariables))));
    }

    private ProjectionImpl(ImmutableList<ProjectionExpression> theProjections, ImmutableSet<Integer> theProjectedVars) {
        mProjections = theProjections;
        mProjectedVars = theProjectedVars;
    }

    @Override
    public boolean isMultiplexed() {
        return mProjections.size() > 1;
    }

    @Override
    public ProjectionImpl copy() {
        ImmutableList.Builder<ProjectionExpression> aBuilder = ImmutableList.builder();
        for(ProjectionExpression aExpr : mProjections) {
            aBuilder.add(aExpr.copy());
        }
        // Copied elements keep their targets, so the cached set is reused instead of recomputed.
        return new ProjectionImpl(aBuilder.build(), mProjectedVars);
    }

    @Override
    public Projection transform(Function<ProjectionElement, ProjectionElement> func) {
        ImmutableSet.Builder<Integer> targetVars = ImmutableSet.builder();
        // func maps every element of every expression in order, and peek records each mapped
        // element's target as the stream is consumed.
        ImmutableList<ProjectionExpression> exprs = mProjections.stream()
                .map(expr -> new ProjectionExpression(expr.stream()
                                .map(func)
                                .peek(pe -> targetVars.add(pe.getProjectionTarget()))
                                .collect(ImmutableList.toImmutableList())))
                .collect(ImmutableList.toImmutableList());

        // The target set is built only after both collects finish, so it holds the target of every
        // mapped element.
        return new ProjectionImpl(exprs, targetVars.build());
    }

    @Override
    public int size() {
        // Counts distinct projected variables; arity() counts expressions instead.
        return mProjectedVars.size();
    }

    @Override
    public int arity() {
        // E.g. two expressions give arity 2 even if they project the same variables.
        return mProjections.size();
    }

    @Override
    public Iterator<ProjectionExpression> iterator() {
        return mProjections.iterator();
    }

    @Override
    public int hashCode() {
        // Only the expression list is hashed; mProjectedVars follows from it.
        return Objects.hashCode(mProjections);
    }

    @Override
    public String toString() {
        // Each expression is bracketed, e.g. two expressions render as "[a, b], [c]".
        return "[" + Joiner.on("], [").join(mProjections) + "]";
    }

    @Override
    public ImmutableSet<Integer> getProjectedVariables() {
        return mProjectedVars;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == null) {
            return false;
        }
        else if(obj == this) {
            return true;
        }
        else if(obj instanceof ProjectionImpl) {
            return mProjections.equals(((ProjectionImpl)obj).mProjections);
        }
        else {
            return false;
        }
    }
}
