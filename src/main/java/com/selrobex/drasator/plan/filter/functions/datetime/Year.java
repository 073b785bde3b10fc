/*
 * Implements a one-argument filter function that takes the year from a calendar literal or the
 * number of whole years in a duration literal. The literal's datatype chooses the path: date
 * types, gYearMonth and gYear are parsed as calendars. Year-month durations are converted through
 * months, and day-time durations always give zero. Anything else gives the error value.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.selrobex.drasator.util.DurationUtils;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.List;

import javax.xml.datatype.Duration;

/**
 * SPARQL Year Function
 */
public final class Year extends AbstractFunction implements DateTimeFunction {


    public Year() {
        // Arity is one; besides "YEAR", the XPath year-from-dateTime, year-from-date and
        // years-from-duration IRIs are passed to the superclass as further names.
        super(1, "YEAR", XPathFunctions.year_from_dateTime.toString(), XPathFunctions.year_from_date.toString(), XPathFunctions.years_from_duration.toString());
    }

    public Year(final List<Expression> theArgs) {
        this();

        setArgs(theArgs);
    }

    private Year(final Year theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Extracts the year from a calendar literal or converts a duration literal into number of years.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... theArgs) {
        // Any literal passes this check; the datatype branches below decide which ones give a
        // result.
        if (!assertLiteral(theArgs[0])) {
            return ValueOrError.Error;
        }

        Literal aLiteral = (Literal) theArgs[0];
        Datatype aDatatype = aLiteral.datatype();

        // gYearMonth and gYear are accepted here alongside the types DateTimeFunction.isDateType
        // recognises, because they also carry a year.
        if (DateTimeFunction.isDateType(aDatatype) || aDatatype.equals(Datatype.GYEARMONTH) || aDatatype.equals(Datatype.GYEAR)) {
            try {
                // A malformed lexical value throws IllegalArgumentException, which is swallowed so
                // control falls through to the error return.
                int aYear = Literal.xmlCalendarValue(aLiteral).getYear();
                return ValueOrError.Int.of(aYear);
            } catch (IllegalArgumentException e) {
                // nop - we will generate an error for the illegal literal
            }
        }
        else if (aDatatype == Datatype.DURATION_YEARMONTH) {
            final Duration aDuration = CalendarUtils.assertDurationLiteral(aLiteral);
            long aMonths = DurationUtils.toMonths(aDuration);
            // Long division truncates toward zero, so 30 months give 2 years and the remaining 6
            // months are dropped.
            long aYears = aMonths / 12L;
            return ValueOrError.General.of(Values.literal(aYears, Datatype.INTEGER));
        }
        else if (aDatatype == Datatype.DURATION_DAYTIME) {
            // A day-time duration has no year component, so it yields zero rather than an error.
            return ValueOrError.Zero;
        }

        // Reached for other datatypes and for calendar literals that failed to parse.
        return ValueOrError.Error;
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public Year copy() {
        return new Year(this);
    }
}
