/*
 * Builds an xsd:dayTimeDuration literal from day, hour, minute and second literals plus an
 * optional boolean sign. Zero components are dropped before the factory call, so only non-zero
 * parts appear in the result. A number-format failure during conversion is turned into
 * ValueOrError.Error instead of propagating.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;

import shadow.com.google.common.google.common.collect.Range;

public final class DayTimeDuration extends AbstractFunction implements DateTimeFunction {

    DayTimeDuration() {
        super(Range.closed(4, 5), Values.iri("http://www.w3.org/2003/11/swrlb#dayTimeDuration").toString());
    }

    public DayTimeDuration(final List<Expression> theArgs) {
        this();
        setArgs(theArgs);
    }
    
    private DayTimeDuration(final DayTimeDuration theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Creates a dayTimeDuration literal from given day, hour, minute, second.";
    }

    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        // Return error if given inputs don't have correct types.
        if (!assertLiteral(theArgs[0]) ||
            !assertLiteral(theArgs[1]) ||
            !assertLiteral(theArgs[2]) ||
            !assertLiteral(theArgs[3])) {
            return ValueOrError.Error;
        }

        final Literal aDaysLit = (Literal) theArgs[0];
        final Literal aHourslit = (Literal) theArgs[1];
        final Literal aMinLit = (Literal) theArgs[2];
        final Literal aSecLit = (Literal) theArgs[3];

        // Default is positive value
        boolean isPositive = theArgs.length < 5;

        if (!isPositive && assertTypedLiteral(theArgs[4], Datatype.BOOLEAN)) {
            isPositive = Literal.booleanValue((Literal) theArgs[4]);
        }

        try {

            // Construct xsd:dayTimeDuration from given values. nullifyZero removes
            // components with value 0, so values like PT2S are produced; if all are
            // zero, days is set to zero.

            BigInteger days = nullifyZero(Literal.integerValue(aDaysLit));
            BigInteger hours = nullifyZero(Literal.integerValue(aHourslit));
            BigInteger minutes = nullifyZero(Literal.integerValue(aMinLit));
            BigDecimal seconds = nullifyZero(Literal.decimalValue(aSecLit));

            if (days == null &&
                hours == null &&
                minutes == null &&
                seconds == null) {
                // DatatypeFactory.newDuration rejects a call in which every field is null, so one
                // zero field must remain. All-zero input therefore gives P0D, while 0, 0, 0, 2
                // gives PT2S.
                days = BigInteger.ZERO;
            }

            final DatatypeFactory aFactory = Values.DATATYPE_FACTORY;
            // Years and months are passed as null, so the result holds only day-time fields.
            final Duration theDuration = aFactory.newDuration(isPositive, null, null, days,
                                                              hours, minutes, seconds);

            return ValueOrError.General.of(Values.literal(theDuration,
                                                          Datatype.DURATION_DAYTIME));
        }
        // Catch invalid number format exceptions and return error
        catch (final NumberFormatException e) {
            return ValueOrError.Error;
        }
    }

    private BigInteger nullifyZero(final BigInteger theInteger) {
        return theInteger.equals(BigInteger.ZERO) ? null : theInteger;
    }

    private BigDecimal nullifyZero(final BigDecimal theDecimal) {
        // BigDecimal.equals compares scale as well as value, so only a zero with scale 0 becomes
        // null. A seconds literal such as 0.0 is kept and written into the duration.
        return theDecimal.equals(BigDecimal.ZERO) ? null : theDecimal;
    }

    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public DayTimeDuration copy() {
        return new DayTimeDuration(this);
    }
}
