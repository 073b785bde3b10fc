/*
 * Rounds a numeric literal to a given number of decimal places, using round-half-to-even. When
 * only the value is supplied, it rounds to zero places. internalEvaluate checks that each argument
 * present is a numeric literal and rounds the value as a BigDecimal. It then converts the rounded
 * number to the datatype that NumericFunctions.getCommonDatatype derives from the value and the
 * precision. Non-numeric input and conversion failures come back as ValueOrError.Error instead of
 * being thrown.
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

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import shadow.com.google.common.google.common.collect.Range;

/**
 * <p>
 * Rounds its argument to the nearest multiple of 10^-precision. If two such
 * multiples are equally near, the one whose least significant digit is even is
 * returned. Calling it with only the value argument is equivalent to calling it
 * with a precision of 0.
 * </p>
 * 
 * @see XPathFunctions#round_half_to_even
 */
public final class RoundHalfToEven extends AbstractFunction implements MathFunction {
    /**
     * Passes AbstractFunction a closed range of one to two arguments, with the XPath name and the
     * SWRL built-in IRI as the function's identifiers.
     */
    public RoundHalfToEven() {
        super(Range.closed(1,2),
              XPathFunctions.round_half_to_even.toString(),
              "http://www.w3.org/2003/11/swrlb#roundHalfToEven");
    }

    /**
     * Builds the function and attaches its argument expressions through setArgs in one step.
     */
    public RoundHalfToEven(final List<Expression> theArgs) {
        this();

        setArgs(theArgs);
    }
    
    /**
     * Private copy constructor, reached only through copy().
     */
    private RoundHalfToEven(final RoundHalfToEven theExpr) {
        super(theExpr);
    }

    /** {@inheritDoc} */
    @Override
    public String getDescription() {
        return "Rounds a numeric value to the nearest even number when it is halfway between two numbers.";
    }

    /** {@inheritDoc} */
    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        // The precision is checked only when a second argument exists. With one argument the
        // condition reduces to the value check alone.
        if (assertNumericLiteral(theArgs[0]) &&
            (theArgs.length == 2 ? assertNumericLiteral(theArgs[1]) : true)) {

            final Literal aLeft = (Literal) theArgs[0];
            // A missing precision becomes ValueOrError.Int.Zero, so calling it with 2.5 alone
            // behaves like calling it with 2.5 and 0.
            final Literal aRight = (theArgs.length == 2 ? (Literal) theArgs[1] : ValueOrError.Int.Zero.value());

            Datatype aLeftDatatype = aLeft.datatype();
            Datatype aRightDatatype = aRight.datatype();

            try {
                // The output type is chosen from both datatypes, not from the value alone, so the
                // precision argument takes part in picking the result type.
                Datatype aDatatype = NumericFunctions.getCommonDatatype(aLeftDatatype, aRightDatatype);

                Literal aResult = null;

                // HALF_EVEN picks the even neighbour on an exact tie. A decimal 2.5 at scale 0
                // gives 2, 3.5 gives 4, and 2.345 at scale 2 gives 2.34. A negative precision
                // rounds left of the point, so 25 at scale -1 gives 2E+1. stripTrailingZeros drops
                // zeros the scale added, so 1.5 at scale 3 stays 1.5 instead of 1.500.
                BigDecimal aValue = Literal.decimalValue(aLeft).setScale(Literal.intValue(aRight), RoundingMode.HALF_EVEN)
                                                               .stripTrailingZeros();
                
                switch (aDatatype) {
                    case INTEGER:
                        // longValue keeps only the whole part of the rounded decimal.
                        aResult = Values.literal(aValue.longValue(), Datatype.INTEGER);
                        break;
                    case DOUBLE:
                        aResult = Values.literal(aValue.doubleValue());
                        break;
                    case DECIMAL:
                        aResult = Values.literal(aValue);
                        break;
                    case FLOAT:
                        aResult = Values.literal(aValue.floatValue());
                        break;
                }
                return ValueOrError.General.of(aResult);
            }
            catch (ArithmeticException | NumberFormatException e) {
                return ValueOrError.Error;
            }
        }

        return ValueOrError.Error;
    }
    
    @Override
    public String toString() {
        return "roundHalfToEven";
    }

    /** {@inheritDoc} */
    @Override
    public String getOpString() {
        return "roundHalfToEven";
    }

    /** {@inheritDoc} */
    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    /** {@inheritDoc} */
    @Override
    public RoundHalfToEven copy() {
        return new RoundHalfToEven(this);
    }
}
