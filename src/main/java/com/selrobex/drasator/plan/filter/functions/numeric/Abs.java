/*
 * Returns the absolute value of one numeric literal and keeps its datatype for the four datatypes
 * the switch names. The Expression constructor builds a node with its argument already set.
 * internalEvaluate chooses the arithmetic from the argument's datatype and turns read failures
 * into Error.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

public final class Abs extends AbstractFunction implements MathFunction {

    /**
     * Passed to the base class as one of the function's identifiers, next to the XPath and SWRL
     * built-in IRIs.
     */
    public static final String NAME = "ABS";

    public Abs() {
        super(1, NAME, XPathFunctions.abs.toString(), "http://www.w3.org/2003/11/swrlb#abs");
    }

    public Abs(Expression theArg) {
        this();
        // Replaces the argument array left by the no-argument constructor with the single given
        // argument.
        mArgs = new Expression[]{theArg};
    }

    private Abs(Abs theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Returns the absolute value of a number.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... theArgs) {
        try {
            if (!assertNumericLiteral(theArgs[0])) {
                return ValueOrError.Error;
            }
            Literal aArg = (Literal) theArgs[0];

            Literal aResult;
            // Each case reads the literal in its own representation. INTEGER -5 gives INTEGER 5,
            // DOUBLE -2.5 gives 2.5, and a DECIMAL stays exact through BigDecimal.abs.
            switch (aArg.datatype()) {
                case INTEGER:
                    aResult = Values.literal(Math.abs(Literal.longValue(aArg)), Datatype.INTEGER);
                    break;
                case DOUBLE:
                    aResult = Values.literal(Math.abs(Literal.doubleValue(aArg)));
                    break;
                case DECIMAL:
                    aResult = Values.literal(Literal.decimalValue(aArg).abs());
                    break;
                case FLOAT:
                    aResult = Values.literal(Math.abs(Literal.floatValue(aArg)));
                    break;
                default:
                    // Any other numeric datatype is read as a long, and the result is labelled
                    // DECIMAL.
                    aResult = Values.literal(Math.abs(Literal.longValue(aArg)), Datatype.DECIMAL);
            }

            return ValueOrError.General.of(aResult);
        } catch (ArithmeticException | NumberFormatException e) {
            return ValueOrError.Error;
        }
    }

    @Override
    public String getOpString() {
        return toString();
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    public Abs copy() {
        return new Abs(this);
    }
}
