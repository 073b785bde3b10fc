package com.selrobex.drasator.plan;

import com.selrobex.common.base.Copyable;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.plan.filter.expr.Variable;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * An expression describing the output from a projection operation
 *
 */
public interface Projection extends Iterable<ProjectionExpression>, Copyable<Projection> {

    /**
     * Returns whether this instance is multiplexed, i.e. consists of multiple ProjectionExpression elements.
     * @return
     */
    boolean isMultiplexed();

    /**
     * Get the projected variables
     *
     * @return the variable list
     */
    ImmutableSet<Integer> getProjectedVariables();

    /**
     * Get the number of variables output from this projection (the arity)
     *
     * @return the number of variables
     */
    int size();

    /**
     * Get the arity number of variables output from this projection.
     *
     * @return the number of variables
     */
    int arity();

    /**
     * A display name for this instance
     *
     * @return
     */
    default String name() {
        // Implementations may override this to display a different name.
        return "Projection";
    }

    /**
     * Transform the elements of this projection with the given function
     *
     * @return
     */
    Projection transform(Function<ProjectionElement, ProjectionElement> theFunction);

    /**
     * Get the projected variable names from the variable information
     *
     * @param theVarInfo the variable information
     * @return
     */
    default List<String> getProjectedVariableNames(PlanVarInfo theVarInfo) {
        // Names follow the iteration order of the projected variable set. The returned list cannot
        // be modified.
        return getProjectedVariables().stream()
                                      .map(theVarInfo::getName)
                                      .collect(Collectors.toUnmodifiableList());
    }

    /**
     * Get the variables from this projection which correspond to variables
     * on the plan
     *
     * @return
     */
    static Set<Integer> getSourceVariables(Projection projection) {
        // Every expression is flattened into its elements. Only elements whose source is a
        // Variable are kept, so constants and computed terms are dropped. Repeated variables
        // collapse, so sources 1, 1 and a constant give {1}.
        return Streams.stream(projection)
                      .flatMap(Streams::stream)
                      .map(ProjectionElement::getProjectionSource)
                      .filter(theElem -> theElem instanceof Variable)
                      .map(theElem -> ((Variable)theElem))
                      .map(Variable::getName)
                      .collect(ImmutableSet.toImmutableSet());
    }

    /**
     * Create a new projection onto the variables listed in order by the input
     *
     * @param theVars the variables
     * @return
     */
    static Projection project(int... theVars) {
        // All the variables go into a single projection expression, in the order given.
        return project(ProjectionExpression.of(theVars));
    }

    /**
     * Create a new projection onto the variables listed in order by the input
     *
     * @param theVars
     * @return
     */
    static Projection project(Collection<Integer> theVars) {
        return project(ProjectionExpression.of(theVars));
    }

    /**
     * Create an expression representing a projection from the given elements
     *
     * @param theExpr the expression
     * @return the projection expression
     */
    static Projection project(ProjectionExpression theExpr) {
        // All factory methods build a ProjectionImpl, whether from one expression or from several.
        return new ProjectionImpl(theExpr);
    }

    /**
     * Create an expression representing a projection from the given elements
     *
     * @param theExprs the expressions
     * @return the projection expression
     */
    static Projection project(Iterable<ProjectionExpression> theExprs) {
        return new ProjectionImpl(theExprs);
    }
}
