package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.drasator.plan.eval.operator.mmcollections.SolutionIO;

import java.util.Set;

/**
 * Interface describing methods for generating and initializing new {@link Solution} instances.
 */
public interface SolutionFactory<S extends Solution> {

    /**
     * Non-reflexive shorthand. Left and right sides are not declared the same, so reflexive
     * optimizations are not requested.
     */
    default SolutionFactory<S> variables(Set<Integer> theVars) {
        return variables(theVars, false);
    }

    /**
     * Prepares this factory to create {@link Solution}s over the given variables
     *
     * @param theVars      the set of variable names
     * @param theReflexive whether the left and right hand side of the solutions are the same. This can
     *                     allow for possible optimizations by the specific {@link SolutionFactory} implementation.
     * @return this factory primed to produce solutions across the given variables
     */
    SolutionFactory<S> variables(Set<Integer> theVars, boolean theReflexive);

    SolutionFactory<S> variables(int theVar);

    S newSolution();

    SolutionJoiner createSolutionJoiner(Set<Integer> theJoinedVariables, Set<Integer> theOutputVariables);

    SolutionExtender createSolutionExtender(Set<Integer> theUsedVariables);

    int[] getVariables();

    SolutionIO<Solution> getSolutionIO();
}
