/*
 * Checks that a joined solution's multiplicity is the product of its inputs' multiplicities, and
 * that a later join by the same joiner does not carry over the earlier product.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import com.selrobex.drasator.plan.eval.operator.Solution;

import org.junit.jupiter.api.Test;

public class GenericSolutionJoinerTest {

    /**
     * Builds a solution over the single variable theVar, bound to theValue, with multiplicity
     * theMult.
     */
    private static Solution solution(final LeanSolutionFactory theFactory, final int theVar, final long theValue, final long theMult) {
        final Solution aSolution = theFactory.variables(Set.of(theVar), true).newSolution();
        aSolution.set(theVar, theValue);
        aSolution.setMultiplicity(theMult);
        return aSolution;
    }

    @Test
    public void joinOfSingleSolutionsAfterAMultipliedJoinHasMultiplicityOne() {
        final LeanSolutionFactory aFactory = new LeanSolutionFactory(Set.of(1, 2), true);
        final GenericSolutionJoiner aJoiner = new GenericSolutionJoiner(aFactory, Set.of(1), Set.of(2));

        // 2 × 3 gives 6; the next join of two solutions of multiplicity 1 must give 1, not a value
        // left from the first join.
        assertEquals(6, aJoiner.join(solution(aFactory, 1, 10, 2), solution(aFactory, 2, 20, 3)).getMultiplicity());
        assertEquals(1, aJoiner.join(solution(aFactory, 1, 11, 1), solution(aFactory, 2, 21, 1)).getMultiplicity());
    }
}
