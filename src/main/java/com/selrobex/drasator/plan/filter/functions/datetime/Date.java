/*
 * Builds a date literal from year, month and day integer literals plus an optional string
 * timezone, for the SWRL date builtin. internalEvaluate first checks the kind of each argument. It
 * then creates an XMLGregorianCalendar through the shared factory in Values and wraps it with
 * Values.literal. An argument of the wrong kind yields ValueOrError.Error rather than an
 * exception. The private copy constructor backs copy(), and accept hands this instance to the
 * visitor.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.xml.datatype.XMLGregorianCalendar;

import shadow.com.google.common.google.common.collect.Range;

public final class Date extends AbstractFunction implements DateTimeFunction {

    public Date() {
        // The closed range 3 to 4 goes to the base class with the builtin IRI and matches the
        // optional fourth timezone argument tested for below.
        super(Range.closed(3, 4), "http://www.w3.org/2003/11/swrlb#date");
    }

    public Date(final List<Expression> theArgs) {
        this();
        setArgs(theArgs);
    }

    private Date(final Date theDate) {
        super(theDate);
    }

    @Override
    public String getDescription() {
        return "Create a date literal from given year, month, day an d" +
               "(optional) timezone value.";
    }

    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {

        // All but timezone part are required, must be integer literals according to spec.
        if (!assertIntegerLiteral(theArgs[0]) ||
            !assertIntegerLiteral(theArgs[1]) ||
            !assertIntegerLiteral(theArgs[2])) {
            return ValueOrError.Error;
        }

        // These casts rely on the three integer checks above having all passed.
        final Literal aYear = (Literal) theArgs[0];
        final Literal aMonth = (Literal) theArgs[1];
        final Literal aDay = (Literal) theArgs[2];

        Literal aTZ = null;

        // If timezone is present and if it is string literal, then parse it and add to
        // date.
        if (theArgs.length == 4) {
            if (!assertStringLiteral(theArgs[3])) {
                return ValueOrError.Error;
            }
            aTZ = (Literal) theArgs[3];
        }


        // Integer.MIN_VALUE is the javax.xml.datatype FIELD_UNDEFINED value, so a date built
        // without a timezone argument carries no zone. With a timezone argument, this offset comes
        // from the literal's toString form. TimeZone.getTimeZone falls back to GMT for an ID it
        // does not recognise, which gives 0.
        final int aTZOffset = aTZ == null ?
                              Integer.MIN_VALUE :
                              (int) TimeUnit.MILLISECONDS.toMinutes(TimeZone.getTimeZone(aTZ.toString())
                                                                            .getRawOffset());

        final XMLGregorianCalendar date = Values.DATATYPE_FACTORY.newXMLGregorianCalendarDate(Literal.intValue(aYear), Literal.intValue(aMonth),
                                                                                              Literal.intValue(aDay), aTZOffset);

        if (aTZ != null) {
            // Set the timezone explicitly from the literal's label.
            final String aLabel = aTZ.label();
            // This replaces the offset given to the factory. A label starting with a sign gets a
            // GMT prefix so that it parses as an offset: "+02:00" becomes "GMT+02:00", a raw
            // offset of 7200000 ms, stored as 120 minutes. getRawOffset ignores daylight saving.
            date.setTimezone((int) TimeUnit.MILLISECONDS.toMinutes(TimeZone.getTimeZone(aLabel.startsWith("+") || aLabel.startsWith("-") ?
                                                                                        "GMT" + aLabel :
                                                                                        aLabel)
                                                                           .getRawOffset()));
        }

        return ValueOrError.General.of(Values.literal(date));
    }

    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public Date copy() {
        return new Date(this);
    }
}
