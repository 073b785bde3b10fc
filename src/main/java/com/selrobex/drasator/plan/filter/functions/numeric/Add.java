/*
 * Implements binary addition for filter expressions. Two numeric literals are added in a common
 * datatype, and duration or date/time operands are handed to CalendarUtils. Any other combination,
 * or a non-literal argument, ends as ValueOrError.Error instead of an exception. evaluate is
 * overridden to check the argument count and then call internalEvaluate directly.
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

import shadow.com.google.inject.google.inject.Singleton;

/**
 * The add operator
 */
@Singleton
public final class Add extends AbstractFunction implements MathFunction {

    /**
     * Infix symbol returned by getOpString, while toString gives "add".
     */
    public static final String OP = "+";

    public Add() {
        super(2, XPathFunctions.add.toString(), "http://www.w3.org/2003/11/swrlb#add");
    }

    public Add(Expression theLeft, Expression theRight) {
        this();
        // Replaces the argument array with the two operands in order.
        mArgs = new Expression[]{theLeft, theRight};
    }

    private Add(Add theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Adds two or more numeric values together.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... theArgs) {
        // Both operands must be literals for the casts below. They need not be numeric yet,
        // because durations and dates are handled further down.
        if (!assertLiteral(theArgs[0]) || !assertLiteral(theArgs[1])) {
            return ValueOrError.Error;
        }
        Literal aLeft = (Literal) theArgs[0];
        Literal aRight = (Literal) theArgs[1];

        Datatype aLeftDatatype = aLeft.datatype();
        Datatype aRightDatatype = aRight.datatype();

        if (XMLDatatypes.isNumericDatatype(aLeftDatatype) && XMLDatatypes.isNumericDatatype(aRightDatatype)) {
            try {
                Literal aResult = null;

                // NumericFunctions picks one datatype for both operands. Each case reads both
                // literals in that datatype, so the result's datatype follows that choice.
                Datatype aDatatype = NumericFunctions.getCommonDatatype(aLeftDatatype, aRightDatatype);
                switch (aDatatype) {
                    case INTEGER:
                        // For example, 3 + 4 gives INTEGER 7. Long addition wraps past
                        // Long.MAX_VALUE instead of throwing.
                        aResult = Values.literal(Literal.longValue(aLeft) + Literal.longValue(aRight), Datatype.INTEGER);
                        break;
                    case DOUBLE:
                        aResult = Values.literal(Literal.doubleValue(aLeft) + Literal.doubleValue(aRight));
                        break;
                    case DECIMAL:
                        // BigDecimal keeps the sum exact, so 0.1 + 0.2 gives exactly 0.3.
                        aResult = Values.literal(Literal.decimalValue(aLeft).add(Literal.decimalValue(aRight)));
                        break;
                    case FLOAT:
                        aResult = Values.literal(Literal.floatValue(aLeft) + Literal.floatValue(aRight));
                        break;
                }

                return ValueOrError.General.of(aResult);
            } catch (ArithmeticException | NumberFormatException e) {
                return ValueOrError.Error;
            }
        }
        else {
            // Matches on the left datatype first and then the right. In the mixed cases the
            // calendar value goes first and the duration second, whichever side each came from.
            try {
                switch (aLeftDatatype) {
                    case DURATION:
                    case DURATION_DAYTIME:
                    case DURATION_YEARMONTH:
                        switch (aRightDatatype) {
                            case DURATION:
                            case DURATION_DAYTIME:
                            case DURATION_YEARMONTH:
                                return CalendarUtils.addDurations(aLeft, aRight);
                            case DATETIME:
                            case DATETIMESTAMP:
                            case DATE:
                            case TIME:
                                return CalendarUtils.addDurationToCalendar(aRight, aLeft);
                        }
                        // A duration paired with any other datatype breaks out here and reaches
                        // the final Error.
                        break;
                    case DATETIME:
                    case DATETIMESTAMP:
                    case DATE:
                    case TIME:
                        switch (aRightDatatype) {
                            case DURATION:
                            case DURATION_DAYTIME:
                            case DURATION_YEARMONTH:
                                return CalendarUtils.addDurationToCalendar(aLeft, aRight);
                            case DATETIME:
                            case DATETIMESTAMP:
                            case DATE:
                            case TIME:
                                return CalendarUtils.addDurationToCalendar(aRight, aLeft);
                        }
                }
            }
            catch (IllegalArgumentException e) {
                // A CalendarUtils failure raised as IllegalArgumentException becomes Error.
                return ValueOrError.Error;
            }
        }

        // Reached when neither the numeric rule nor a calendar rule matched, for example a string
        // added to a number.
        return ValueOrError.Error;
    }


    @Override
    public ValueOrError evaluate(Value... theValues) {
        // Only the number of values is checked before internalEvaluate runs on them.
        assertRequiredArgs(theValues.length);

        return internalEvaluate(theValues);
    }

    @Override
    public String toString() {
        return "add";
    }

    @Override
    public String getOpString() {
        return OP;
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public Add copy() {
        return new Add(this);
    }

}
