/*
 * Computes the remainder of dividing the first literal by the second.
 * NumericFunctions.getCommonDatatype picks one datatype for both operands, and the switch applies
 * the remainder operation of that datatype. A non-literal argument and any ArithmeticException or
 * NumberFormatException give ValueOrError.Error.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

/**
 * <p>Returns the remainder of a division operation between two numbers.</p>
 *
 *
 */
public final class Mod extends AbstractFunction implements MathFunction {

    /**
     * Create a new function expression
     */
    public Mod() {
        // Fixed at two arguments and registered under a single SWRL built-in name.
        super(2, new String[] {"http://www.w3.org/2003/11/swrlb#mod"});
    }

    /**
     * Create a new function expression
     */
    public Mod(final Expression theLeft, final Expression theRight) {
        this();
        // The arguments are set after this() so the base-class setup runs first.
        mArgs = new Expression[] {theLeft, theRight};
    }

    private Mod(final Mod theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Returns the remainder of a division operation between two numbers.";
    }

	@Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        if (!assertLiteral(theArgs[0]) || !assertLiteral(theArgs[1])) {
            return ValueOrError.Error;
        }

        final Literal aLeft = (Literal) theArgs[0];
        final Literal aRight = (Literal) theArgs[1];

        final Datatype aLeftDatatype = aLeft.datatype();
        final Datatype aRightDatatype = aRight.datatype();
        try {
            // Both operands are read in this one common datatype in whichever case below applies.
            final Datatype aDatatype = NumericFunctions.getCommonDatatype(aLeftDatatype, aRightDatatype);
            Literal aResult = null;
            switch (aDatatype) {
                case INTEGER:
                    // Java's % takes the sign of the dividend: -7 % 3 is -1 and 7 % -3 is 1; a
                    // zero divisor throws ArithmeticException and becomes Error.
                    aResult = Values.literal(Literal.longValue(aLeft) % Literal.longValue(aRight), Datatype.INTEGER);
                    break;
                case DOUBLE:

                    // A double remainder by zero does not throw; it gives NaN, which is returned
                    // as a literal.
                    aResult = Values.literal(Literal.doubleValue(aLeft) % Literal.doubleValue(aRight));
                    break;
                case DECIMAL:
                    // BigDecimal.remainder also takes the sign of the dividend, so 7.5 rem 2 is
                    // 1.5, and it throws ArithmeticException on a zero divisor.
                    aResult = Values.literal(Literal.decimalValue(aLeft).remainder(Literal.decimalValue(aRight)));
                    break;
                case FLOAT:

                    // As with doubles, a float remainder by zero gives NaN and not an exception.
                    aResult = Values.literal(Literal.floatValue(aLeft) % Literal.floatValue(aRight));
                    break;
                default:
                    break;
            }
            return ValueOrError.General.of(aResult);
        }
        catch (ArithmeticException | NumberFormatException theE) {
            return ValueOrError.Error;
        }
    }

	@Override
    public String getOpString() {
        // Operator text used to show this function.
        return "%";
    }

	@Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

	@Override
    public Mod copy() {
        return new Mod(this);
    }
}
