/*
 * Checks that a Count whose argument is replaced inlines a value computed from the new argument,
 * not from the type-error expression it was built with.
 */
package com.selrobex.drasator.plan.aggregates;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drasator.stark.Datatype;
import com.drasator.stark.Values;
import com.selrobex.drasator.plan.eval.operator.impl.LeanSolutionFactory;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ValueSolution;

import org.junit.jupiter.api.Test;

public class CountTest {

    @Test
    public void inlinedCountEvaluatesTheReplacedArgument() {
        final Count aCount = new Count(false, Expressions.typeError());
        // The new argument is str of the constant 1, which evaluates without error even on an
        // empty solution, so the expected inlined literal is the integer 1.
        aCount.replaceArg(aCount.getArg(), Expressions.str(Expressions.constant(Values.literal(1))));

        final ValueSolution aSolution = new ValueSolution(new LeanSolutionFactory().newSolution(), null);
        assertEquals(Values.literal(1L, Datatype.INTEGER), aCount.getLiteralToInline(aSolution).value());
    }
}
