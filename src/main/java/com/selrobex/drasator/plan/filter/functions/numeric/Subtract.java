/*
 * Subtracts the second literal from the first, choosing the operation by datatype. When both are
 * numeric, the difference is computed in their common numeric type. Otherwise the left datatype
 * decides. A calendar value minus a duration, or minus a calendar value of the same datatype, is
 * handed to CalendarUtils. A duration on the left always goes to duration subtraction. Any other
 * left type yields ValueOrError.Error. A calendar paired with an unrelated right operand falls
 * through to duration subtraction after the switch.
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
 * <p>
 * Returns $arg1 minus $arg2.
 * <ul>
 * <li>Numeric operands are subtracted in their common numeric datatype.
 * <li>A duration, or a calendar value of the same datatype, can be subtracted
 * from a date, time or dateTime value.
 * <li>Other operands are handed to the duration subtraction.
 * </ul>
 * </p>
 * 
 * @see XPathFunctions#subtract
 */
public final class Subtract extends AbstractFunction implements MathFunction {
    /**
     * The symbol returned by getOpString, while toString gives the word "subtract".
     */
    public static final String OP = "-";

    public Subtract() {
        // Passes AbstractFunction an argument count of two, with the XPath name and the SWRL
        // built-in IRI.
        super(2,
              XPathFunctions.subtract.toString(),
              "http://www.w3.org/2003/11/swrlb#subtract");

    }

    public Subtract(final Expression theLeft, final Expression theRight) {
        this();

        // Stores both operands directly in mArgs, left first, since evaluation reads index 0 as
        // the minuend.
        mArgs = new Expression[]{theLeft, theRight};
    }

    /**
     * Public copy constructor, also used by copy().
     */
    public Subtract(final Subtract theExpr) {
        super(theExpr);
    }

    /** {@inheritDoc} */
    @Override
    public String getDescription() {
        return "Subtracts one numeric value from another, returning the difference.";
    }

    /** {@inheritDoc} */
    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        // Both operands only need to be literals here, so dates and durations pass and are routed
        // further down.
        if (!(assertLiteral(theArgs[0])) || !(assertLiteral(theArgs[1]))) {
            return ValueOrError.Error;
        }

        final Literal aLeft = (Literal) theArgs[0];
        final Literal aRight = (Literal) theArgs[1];

        Datatype aLeftDatatype = aLeft.datatype();
        Datatype aRightDatatype = aRight.datatype();

        // Both datatypes must be numeric. A number paired with a date goes to the else branch,
        // where a numeric left side hits default and returns Error.
        if (XMLDatatypes.isNumericDatatype(aLeftDatatype) &&
            XMLDatatypes.isNumericDatatype(aRightDatatype)) {
            try {
                Datatype aDatatype = NumericFunctions.getCommonDatatype(aLeftDatatype, aRightDatatype);

                Literal aResult = null;

                switch (aDatatype) {
                    case INTEGER:
                        // Plain long subtraction: 7 minus 10 gives -3.
                        aResult = Values.literal(Literal.longValue(aLeft) - Literal.longValue(aRight), Datatype.INTEGER);
                        break;
                    case DOUBLE:
                        // Binary floating point: 0.3 minus 0.1 gives 0.19999999999999998.
                        aResult = Values.literal(Literal.doubleValue(aLeft) - Literal.doubleValue(aRight));
                        break;
                    case DECIMAL:
                        // BigDecimal subtraction is exact: 0.3 minus 0.1 gives 0.2.
                        aResult = Values.literal(Literal.decimalValue(aLeft).subtract(Literal.decimalValue(aRight)));
                        break;
                    case FLOAT:
                        aResult = Values.literal(Literal.floatValue(aLeft) - Literal.floatValue(aRight));
                        break;
                }
                return ValueOrError.General.of(aResult);
            }
            catch (ArithmeticException | NumberFormatException e) {
                // Exceptions raised by the conversion helpers become Error instead of propagating.
                return ValueOrError.Error;
            }
        }
        else {
            switch (aLeftDatatype) {
                case DATE:
                case TIME:
                case DATETIME:
                case DATETIMESTAMP:
                    // Any of the three duration datatypes on the right selects duration
                    // subtraction from the calendar value.
                    if (aRightDatatype == Datatype.DURATION_DAYTIME ||
                        aRightDatatype == Datatype.DURATION_YEARMONTH ||
                        aRightDatatype == Datatype.DURATION) {
                        return CalendarUtils.subtractDurationFromCalendar(aLeft, aRight);
                    }
                    else if (aRightDatatype == aLeftDatatype) {
                        return CalendarUtils.subtractCalendars(aLeft, aRight);
                    }
                    break;
                case DURATION_DAYTIME:
                case DURATION_YEARMONTH:
                case DURATION:
                    // The right operand's datatype is not checked in this case, and CalendarUtils
                    // receives it as is.
                    return CalendarUtils.subtractDurations(aLeft, aRight);
                default:
                    return ValueOrError.Error;
            }
        }

        // Reached only through the break above: a calendar on the left with neither a duration nor
        // a matching calendar on the right.
        return CalendarUtils.subtractDurations(aLeft, aRight);
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return "subtract";
    }

    /** {@inheritDoc} */
    @Override
    public String getOpString() {
        return OP;
    }

    /** {@inheritDoc} */
    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    /** {@inheritDoc} */
    @Override
    public Subtract copy() {
        return new Subtract(this);
    }
}
