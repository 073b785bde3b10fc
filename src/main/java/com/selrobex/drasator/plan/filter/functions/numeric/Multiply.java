/*
 * Multiplies two literals and handles two cases. When both are numeric, they are read in a common
 * datatype from NumericFunctions.getCommonDatatype and multiplied with that datatype's arithmetic.
 * When one is a day-time or year-month duration and the other is numeric, the work goes to
 * CalendarUtils.multiplyDuration, which always receives the duration first. evaluate is overridden
 * to check only the argument count before it calls internalEvaluate, and any other pair of
 * datatypes gives ValueOrError.Error.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.selrobex.drasator.plan.filter.functions.datetime.CalendarUtils;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.XMLDatatypes;

/**
 * <p>Multiplies two numeric values.<p>
 *
 *
 */
public final class Multiply extends AbstractFunction implements MathFunction {

    /**
     * The string representation
     */
    public static final String OP = "*";

    /**
     * Create a new function expression
     */
    public Multiply() {
        // Fixed at two arguments and registered under the XPath multiply name and a SWRL built-in
        // name.
        super(2, new String[] {XPathFunctions.multiply.toString(),
                              "http://www.w3.org/2003/11/swrlb#multiply"});
    }

    /**
     * Create a new function expression
     */
    public Multiply(final Expression theLeft, final Expression theRight) {
        this();
        // The arguments are set after this() so the base-class setup runs first.
        mArgs = new Expression[] {theLeft, theRight};
    }

    public Multiply(final Multiply theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Multiplies two numeric values.";
    }

    @Override
    public ValueOrError evaluate(final Value... theValues) {
        // This override checks only the argument count before handing the values straight to
        // internalEvaluate, which does its own checks that the arguments are literals.
        if (!assertRequiredArgs(theValues.length)) {
            return ValueOrError.Error;
        }

        return internalEvaluate(theValues);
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

        // The numeric path is tried first; the duration cases apply only when one side is not
        // numeric.
        if (XMLDatatypes.isNumericDatatype(aLeftDatatype) && XMLDatatypes.isNumericDatatype(aRightDatatype)) {

            try {

                final Datatype aDatatype = NumericFunctions.getCommonDatatype(aLeftDatatype, aRightDatatype);
                Literal aResult = null;
                switch (aDatatype) {
                    case INTEGER:
                        // In the integer case both operands are read as longs and the product is
                        // typed integer.
                        aResult = Values.literal(Literal.longValue(aLeft) * Literal.longValue(aRight), Datatype.INTEGER);
                        break;
                    case DOUBLE:
                        aResult = Values.literal(Literal.doubleValue(aLeft) * Literal.doubleValue(aRight));
                        break;
                    case DECIMAL:
                        // BigDecimal.multiply is exact and adds the scales, so 1.5 × 2.25 gives
                        // 3.375.
                        aResult = Values.literal(Literal.decimalValue(aLeft).multiply(Literal.decimalValue(aRight)));
                        break;
                    case FLOAT:
                        aResult = Values.literal(Literal.floatValue(aLeft) * Literal.floatValue(aRight));
                        break;
                    default:
                        break;
                }
                return ValueOrError.General.of(aResult);
            }
            catch (ArithmeticException | NumberFormatException theE) {
                // Operands that cannot be parsed in the common datatype give Error here.
                return ValueOrError.Error;
            }
        }
        else if ((aLeftDatatype == Datatype.DURATION_DAYTIME || aLeftDatatype == Datatype.DURATION_YEARMONTH) && XMLDatatypes.isNumericDatatype(aRightDatatype)) {
            return CalendarUtils.multiplyDuration(aLeft, aRight);
        }
        else if ((aRightDatatype == Datatype.DURATION_DAYTIME || aRightDatatype == Datatype.DURATION_YEARMONTH) && XMLDatatypes.isNumericDatatype(aLeftDatatype)) {
            // The operands are swapped so multiplyDuration always gets the duration first; 2 × P1D
            // and P1D × 2 both become multiplyDuration(P1D, 2).
            return CalendarUtils.multiplyDuration(aRight, aLeft);
        }
        else {
            // Any other pair, such as two durations or a string and a number, has no product here.
            return ValueOrError.Error;
        }
    }

    @Override
    public String toString() {
        // Printed name of the function, separate from the "*" operator text that getOpString
        // returns.
        return "multiply";
    }

    @Override
    public String getOpString() {
        return OP;
    }

	@Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

	@Override
    public Multiply copy() {
        return new Multiply(this);
    }
}
