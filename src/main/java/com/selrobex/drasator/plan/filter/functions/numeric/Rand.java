/*
 * Produces a pseudo-random double from the calling thread's ThreadLocalRandom, shaped by up to two
 * numeric arguments. With no argument the result is a raw draw in [0, 1). With one argument the
 * draw is scaled by that maximum. With two arguments the result is interpolated from the first
 * toward the second.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import shadow.com.google.common.google.common.collect.Range;

public final class Rand extends AbstractFunction implements MathFunction {

    public Rand() {
        // Range.closed(0, 2) accepts zero, one or two arguments, matching the cases that
        // internalEvaluate handles.
        super(Range.closed(0, 2), "RAND", LeviathanFunctions.rnd.toString());
    }

    public Rand(final List<Expression> theArgs) {
        this();
        setArgs(theArgs);
    }

    private Rand(final Rand theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Generates a random number (optionally) within a specified range.";
    }

    /**
     * Reported as non-deterministic because two evaluations with the same arguments return
     * different values.
     */
    @Override
    public boolean isDeterministic() {
        return false;
    }

    @Override
    public String toString() {
        return "RAND";
    }

    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        // ThreadLocalRandom gives each thread its own generator, so the single bound instance can
        // be evaluated from several threads without contending on one Random.
        final Random random = ThreadLocalRandom.current();
        switch (theArgs.length) {
            case 0:
                return ValueOrError.General.of(Values.literal(random.nextDouble()));
            case 1: {
                if (!assertNumericLiteral(theArgs[0])) {
                    return ValueOrError.Error;
                }
                final Literal aMax = (Literal) theArgs[0];
                // Example: a maximum of 10 scales the draw into [0, 10).
                return ValueOrError.General.of(Values.literal(random.nextDouble() * Literal.doubleValue(aMax)));
            }
            case 2:
                if (!assertNumericLiteral(theArgs[0]) || !assertNumericLiteral(theArgs[1])) {
                    return ValueOrError.Error;
                }
                final Literal aMin = (Literal) theArgs[0];
                final Literal aMax = (Literal) theArgs[1];
                // Example: with min 5, max 10 and a draw of 0.4, the result is 5 + (10 - 5) × 0.4
                // = 7.0. If max is below min, the span is negative and the result runs downward
                // from min toward max.
                return ValueOrError.General.of(Values.literal(Literal.doubleValue(aMin) + (Literal.doubleValue(aMax) - Literal.doubleValue(aMin)) * random.nextDouble()));
            default:
                return ValueOrError.Error;
        }
    }

    @Override
    public String getOpString() {
        return "RAND";
    }

    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public Rand copy() {
        return new Rand(this);
    }
}
