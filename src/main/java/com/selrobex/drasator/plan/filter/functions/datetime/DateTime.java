/*
 * Builds a dateTime literal from integer year, month, day, hour and minute, a decimal second and
 * an optional string timezone. The fields are set one by one on an empty XMLGregorianCalendar from
 * the shared factory, and the timezone is applied from the literal's label. Any fractional part of
 * the second is split off and set separately before the calendar is wrapped as a literal.
 * Arguments of the wrong kind produce ValueOrError.Error.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.math.BigDecimal;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.xml.datatype.XMLGregorianCalendar;

import shadow.com.google.common.google.common.collect.Range;

public final class DateTime extends AbstractFunction implements DateTimeFunction {

    public DateTime() {
        // Six required arguments plus the optional timezone, which matches the length test for 7
        // below.
        super(Range.closed(6, 7), "http://www.w3.org/2003/11/swrlb#dateTime");
    }

    public DateTime(final List<Expression> theArgs) {
        this();
        setArgs(theArgs);
    }

    private DateTime(final DateTime theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Create a date-time literal from given year, month, day, hour, minute," +
               " second and (optional) timezone value.";
    }

    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {

        // All but timezone part are required, must be integer literals according to spec.
        if (!assertIntegerLiteral(theArgs[0]) ||
            !assertIntegerLiteral(theArgs[1]) ||
            !assertIntegerLiteral(theArgs[2]) ||
            !assertIntegerLiteral(theArgs[3]) ||
            !assertIntegerLiteral(theArgs[4]) ||
            !assertDecimalLiteral(theArgs[5])) {
            return ValueOrError.Error;
        }

        final Literal aYear = (Literal) theArgs[0];
        final Literal aMonth = (Literal) theArgs[1];
        final Literal aDay = (Literal) theArgs[2];
        final Literal aHour = (Literal) theArgs[3];
        final Literal aMinute = (Literal) theArgs[4];
        final Literal aSecond = (Literal) theArgs[5];
        Literal aTZ = null;

        // If timezone is present and if it is string literal, then parse it and add to
        // date.
        if (theArgs.length == 7) {
            if (!assertStringLiteral(theArgs[6])) {
                return ValueOrError.Error;
            }
            aTZ = (Literal) theArgs[6];
        }

        final BigDecimal aSecondValue = Literal.decimalValue(aSecond);

        final XMLGregorianCalendar date = Values.DATATYPE_FACTORY.newXMLGregorianCalendar();
        // The year goes in as the BigInteger from integerValue, so years beyond int range are not
        // narrowed; the other fields use int values.
        date.setYear(Literal.integerValue(aYear));
        date.setMonth(Literal.intValue(aMonth));
        date.setDay(Literal.intValue(aDay));
        date.setHour(Literal.intValue(aHour));
        date.setMinute(Literal.intValue(aMinute));
        // intValue truncates toward zero: a second of 12.75 stores 12 here, and the remainder is
        // restored as a fractional second further down.
        date.setSecond(aSecondValue.intValue());

        // If there is timezone, set it as well
        if (aTZ != null) {
            // If it does not use a timezone ID, then add GMT prefix. For example, if it is
            // -5:00, we add GMT-5:00 before parsing it.
            String aTZValue = aTZ.label();
            if (aTZValue.startsWith("+") || aTZValue.startsWith("-")) {
                aTZValue = "GMT" + aTZValue;
            }
            // getRawOffset is in milliseconds while XMLGregorianCalendar stores minutes, hence the
            // conversion: GMT-5:00 gives -18000000 ms, stored as -300. An ID that TimeZone does
            // not recognise resolves to GMT, with offset 0.
            date.setTimezone((int) TimeUnit.MILLISECONDS
                             .toMinutes(TimeZone.getTimeZone(aTZValue).getRawOffset()));
        }

        // Set fractional seconds
        final BigDecimal difference = aSecondValue.subtract(new BigDecimal(date.getSecond()));
        if (difference.compareTo(BigDecimal.ZERO) != 0) {
            date.setFractionalSecond(difference);
        }

        return ValueOrError.General.of(Values.literal(date));
    }

    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public DateTime copy() {
        return new DateTime(this);
    }
}
