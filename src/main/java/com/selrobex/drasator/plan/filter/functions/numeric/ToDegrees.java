/*
 * Converts an angle in radians, given as one numeric literal, to degrees and returns a double
 * literal. The function answers to MathML, Drasator, tag IRI and Leviathan identifiers. A
 * non-numeric argument, or an ArithmeticException or NumberFormatException during evaluation,
 * yields ValueOrError.Error.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.selrobex.drasator.plan.filter.functions.DrasatorFunctions;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

/**
 * <p>From MathML:</p>
 * A qualifier that converts angle measurements from radians to degrees.
 */
public final class ToDegrees extends AbstractFunction implements MathFunction {

    public ToDegrees() {
        // Passes AbstractFunction an argument count of one, followed by the four identifiers.
        super(1,
              MathVocabulary.degrees.toString(),
              DrasatorFunctions.toDegrees.toString(),
              "tag:drasator:api:toDegrees",
              LeviathanFunctions.radians_to_degrees.toString());
    }

    private ToDegrees(final ToDegrees theExpr) {
        super(theExpr);
    }

    /** {@inheritDoc} */
    @Override
    public String getDescription() {
        return "Converts an angle from radians to degrees.";
    }

    /** {@inheritDoc} */
    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        try {
            // Guards the Literal cast below.
            if (!(assertNumericLiteral(theArgs[0]))) {
                return ValueOrError.Error;
            }

            Literal aArg = (Literal) theArgs[0];

            // Math.toDegrees scales by 180 over pi: Math.PI gives 180.0, and 1 gives about
            // 57.2958. No range reduction is applied, so angles past a full turn give values above
            // 360.
            return ValueOrError.General.of(Values.literal(Math.toDegrees(Literal.doubleValue(aArg))));
        }
        catch (ArithmeticException | NumberFormatException e) {
            // Exceptions raised by the conversion helpers become Error instead of propagating.
            return ValueOrError.Error;
        }
    }

    /** {@inheritDoc} */
    @Override
    public String getOpString() {
        // The operator text is the camel-case name "toDegrees".
        return "toDegrees";
    }

    /** {@inheritDoc} */
    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    /** {@inheritDoc} */
    @Override
    public ToDegrees copy() {
        return new ToDegrees(this);
    }
}
