/*
 * Computes the whole-number quotient of two literals and always returns it as an integer-typed
 * literal. internalEvaluate first finds one common datatype for both operands with
 * NumericFunctions.getCommonDatatype, then divides using the arithmetic of that datatype and
 * truncates the quotient to a long. A non-literal argument, an unsupported common datatype, a NaN
 * or infinite floating quotient, and any ArithmeticException or NumberFormatException all become
 * ValueOrError.Error and are not thrown.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

/**
 * <p>Performs integer division of one numeric value by another, returning the quotient without the remainder.<p>
 *
 *
 */
public final class IntegerDivide extends AbstractFunction implements MathFunction {

    /**
     * Create a new function expression
     */
    public IntegerDivide() {
        // Passes a fixed argument count of two and the names this function is listed under to the
        // base class.
        super(2, new String[] {XPathFunctions.integer_divide.toString(),
                              "http://www.w3.org/2003/11/swrlb#integerDivide"});
    }

    /**
     * Create a new function expression
     */
    public IntegerDivide(final Expression theLeft, final Expression theRight) {
        this();
        // The arguments are set only after this() has run the base-class setup, so the base
        // constructor cannot overwrite them.
        mArgs = new Expression[] {theLeft, theRight};
    }

    private IntegerDivide(final IntegerDivide theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Performs integer division of one numeric value by another, returning the quotient without the remainder.";
    }

    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        // Both arguments must pass assertLiteral before the casts below.
        if (!assertLiteral(theArgs[0]) || !assertLiteral(theArgs[1])) {
            return ValueOrError.Error;
        }

        final Literal aLeft = (Literal) theArgs[0];
        final Literal aRight = (Literal) theArgs[1];

        try {
            // Both operands are read in this one datatype, so only one of the branches below
            // applies to them.
            final Datatype aDatatype = NumericFunctions.getCommonDatatype(aLeft.datatype(),
                                                                     aRight.datatype());
            final long aResult;

            if (EvalUtil.isIntegerDatatype(aDatatype)) {
                // Java long division truncates toward zero, so 7 / 2 = 3 and -7 / 2 = -3; a zero
                // divisor throws ArithmeticException, which the catch below turns into Error.
                aResult = Literal.longValue(aLeft) / Literal.longValue(aRight);
            }
            else if (aDatatype == Datatype.DOUBLE) {
                // Floating division by zero does not throw: 1.0 / 0.0 gives Infinity and 0.0 / 0.0
                // gives NaN, so these results are checked and rejected here.
                final double aQuotient = Literal.doubleValue(aLeft) / Literal.doubleValue(aRight);
                if (Double.isNaN(aQuotient) || Double.isInfinite(aQuotient)) {
                    return ValueOrError.Error;
                }
                // The cast truncates toward zero, so 7.5 / 2 = 3.75 becomes 3; by Java's narrowing
                // rules a quotient outside the long range becomes Long.MAX_VALUE or
                // Long.MIN_VALUE.
                aResult = (long) aQuotient;
            }
            else if (aDatatype == Datatype.DECIMAL) {
                // divideToIntegralValue drops the fraction, so 7.5 / 2 gives 3, and it throws
                // ArithmeticException on a zero divisor.
                aResult = Literal.decimalValue(aLeft).divideToIntegralValue(Literal.decimalValue(aRight)).longValue();
            }
            else if (aDatatype == Datatype.FLOAT) {
                // Float arithmetic follows the same rule as the double branch: division by zero
                // gives NaN or infinity, which is rejected.
                final float aQuotient = Literal.floatValue(aLeft) / Literal.floatValue(aRight);
                if (Float.isNaN(aQuotient) || Float.isInfinite(aQuotient)) {
                    return ValueOrError.Error;
                }
                aResult = (long) aQuotient;
            }
            else {
                // A common datatype other than integer, double, decimal or float has no division
                // rule here.
                return ValueOrError.Error;
            }

            // The result is typed integer whichever branch produced it, so 7.5 and 2 give 3 and
            // not 3.0.
            return ValueOrError.General.of(Values.literal(aResult, Datatype.INTEGER));
        }
        catch (ArithmeticException | NumberFormatException theE) {
            return ValueOrError.Error;
        }
    }

    @Override
    public String toString() {
        return "integerDivide";
    }

    @Override
    public String getOpString() {
        // Operator text for this function; it differs from the "/" form to mark integer division.
        return "i/";
    }

    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public IntegerDivide copy() {
        return new IntegerDivide(this);
    }
}
