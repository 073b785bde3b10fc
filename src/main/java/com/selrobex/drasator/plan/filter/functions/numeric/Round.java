/*
 * Rounds a numeric literal to a given number of decimal places, defaulting to zero, by adding half
 * a unit in the last kept place and then flooring. Integer-typed inputs come back as INTEGER with
 * their value unchanged. DOUBLE, FLOAT and DECIMAL inputs are rounded through BigDecimal and
 * returned in their own type. Failed conversions and negative precisions end in Error through the
 * catch.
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

import java.math.BigDecimal;
import java.math.RoundingMode;

import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Range;

public final class Round extends AbstractFunction implements MathFunction {

    /**
     * Built from a string so it is exactly 0.5 with scale 1, a scale the setScale call below can
     * widen without any rounding.
     */
    private static final BigDecimal HALF = new BigDecimal("0.5");

    public Round() {
        super(Range.closed(1, 2), "ROUND", XPathFunctions.round.toString(), "http://www.w3.org/2003/11/swrlb#round");
    }

    public Round(final Expression theArg) {
        this();
        setArgs(Lists.newArrayList(theArg));
    }

    private Round(final Round theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Rounds a number to the nearest integer or to a specified number of decimal places.";
    }

    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        try {
            if (!assertNumericLiteral(theArgs[0])) {
                return ValueOrError.Error;
            }
            int precision = 0;
            // The optional second argument must be an integer literal. It is validated even when
            // the first value is an integer, although it then has no effect.
            if (theArgs.length == 2) {
                if (!assertIntegerLiteral(theArgs[1])) {
                    return ValueOrError.Error;
                }
                precision = Literal.intValue((Literal) theArgs[1]);
            }
            final Literal aArg = (Literal) theArgs[0];
            final Datatype aDatatype = aArg.datatype();
            final Value aResult;
            if (EvalUtil.isIntegerDatatype(aDatatype)) {
                // Example: ROUND(7, 2) gives 7 as INTEGER.
                aResult = Values.literal(Literal.longValue(aArg), Datatype.INTEGER);
            }
            else {
                switch (aDatatype) {
                    case DOUBLE:
                    case FLOAT:
                    case DECIMAL:
                        // Builds 0.5 × 10^-precision exactly. For precision 2, 0.500 divided by
                        // 100 at scale 3 gives 0.005. A negative precision makes setScale under
                        // UNNECESSARY drop the 5 of 0.5, which throws ArithmeticException and so
                        // returns Error.
                        final BigDecimal toAdd = HALF.setScale(precision + 1, RoundingMode.UNNECESSARY).divide(new BigDecimal(Math.pow(10, precision)), RoundingMode.UNNECESSARY);
                        // Adding the half and then flooring rounds halves toward positive
                        // infinity. At precision 2, 1.235 becomes 1.240 and then 1.24. At
                        // precision 0, 2.5 becomes 3.0 and then 3, and -2.5 becomes -2.0 and then
                        // -2.
                        final BigDecimal val = Literal.decimalValue(aArg).add(toAdd).setScale(precision, RoundingMode.FLOOR);
                        switch (aDatatype) {
                            case DOUBLE:
                                aResult = Values.literal(val.doubleValue());
                                break;
                            case FLOAT:
                                aResult = Values.literal(val.floatValue());
                                break;
                            default:
                                aResult = Values.literal(val);
                                break;
                        }
                        break;
                    default:
                        // Any other numeric datatype is read as a long and tagged DECIMAL, so the
                        // precision plays no part.
                        aResult = Values.literal(Literal.longValue(aArg), Datatype.DECIMAL);
                        break;
                }
            }
            return ValueOrError.General.of(aResult);
        }
        catch (ArithmeticException | NumberFormatException e) {
            return ValueOrError.Error;
        }
    }

    @Override
    public String getOpString() {
        return "ROUND";
    }

    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public Round copy() {
        return new Round(this);
    }
}
