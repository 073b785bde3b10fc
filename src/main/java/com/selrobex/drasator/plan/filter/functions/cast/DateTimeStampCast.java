package com.selrobex.drasator.plan.filter.functions.cast;

import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.XMLDatatypes;
import com.drasator.stark.impl.CalendarLiteral;
import com.drasator.stark.vocabs.XSD;

import java.time.Instant;
import java.time.ZoneId;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Casts a given literal value to an <code>xsd:dateTimeStamp</code> literal.
 * <p>
 * Casting of a <code>xsd:date</code>, <code>xsd:dateTime</code> and <code>xsd:dateTimeStamp</code> value
 * that has a year, month, day and timezone results in an <code>xsd:dateTimeStamp</code> literal,
 * with missing time fields set to zero.
 * </p>
 * <p>
 * Any integer value will be considered to represent epoch milliseconds and result in the appropriate
 * <code>xsd:dateTimeStamp</code> literal value generated.
 * <p>
 * Casting string values that represent valid date and time values result in the
 * corresponding <code>xsd:dateTimeStamp</code> literal value returned.
 * </p>
 * <p>
 * In all other cases error will be raised.
 * </p>
 */
public final class DateTimeStampCast extends AbstractFunction implements CastFunction {

    public DateTimeStampCast() {
        super(1, "xsd:dateTimeStamp", XSD.DATETIMESTAMP.toString());
    }

    private DateTimeStampCast(DateTimeStampCast theCast) {
        super(theCast);
    }

    @Override
    public String getDescription() {
        return "Casts given literal value to an xsd:dateTimeStamp literal.";
    }

    /**
     * Except on the integer path, every result must have year, month, day and timezone. Literals
     * of any other datatype stay Error.
     */
    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        final Value aValue = theArgs[0];

        if (aValue == null) {
            return ValueOrError.Error;
        }

        ValueOrError aResultValue = ValueOrError.Error;

        if (aValue instanceof Literal) {
            final Literal aLiteral = (Literal) aValue;

            try {
                if (EvalUtil.isStringLiteral(aLiteral)) {
                    ValueOrError.Calendar tmpResult = EvalUtil.toCalendar(aLiteral.label());

                    if (!tmpResult.isError()) {
                        aResultValue = castCalendarToDateTimeStamp(tmpResult.rawValue());
                    }
                }
                else if (XMLDatatypes.isIntegerDatatype(aLiteral.datatype())) {
                    // UTC guarantees the timezone that dateTimeStamp requires, so epoch millis 0
                    // gives midnight with zone Z.
                    final GregorianCalendar c = GregorianCalendar.from(Instant.ofEpochMilli(Literal.longValue(aLiteral))
                            .atZone(ZoneId.of("UTC")));
                    final XMLGregorianCalendar xmlc = Values.DATATYPE_FACTORY.newXMLGregorianCalendar(c);
                    aResultValue = ValueOrError.General.of(Values.literal(xmlc, Datatype.DATETIMESTAMP));
                }
                else if (aLiteral.datatype() == Datatype.DATE || aLiteral.datatype() == Datatype.DATETIME || aLiteral.datatype() == Datatype.DATETIMESTAMP) {

                    // A CalendarLiteral hands over a copy of its calendar, and other literals of
                    // these datatypes are reparsed from their label.
                    if (aLiteral instanceof CalendarLiteral) {
                        aResultValue = castCalendarToDateTimeStamp((XMLGregorianCalendar) ((CalendarLiteral) aLiteral).unwrap().clone());
                    }
                    else {
                        final ValueOrError.Calendar calendar = EvalUtil.toCalendar(aLiteral.label());

                        if (!calendar.isError()) {
                            aResultValue = castCalendarToDateTimeStamp(calendar.rawValue());
                        }
                    }
                }
            }
            catch (IllegalArgumentException e) {
                aResultValue = ValueOrError.Error;
            }
        }

        return aResultValue;
    }

    /**
     * Needs a full date plus timezone, so a string with no zone fails. Missing hour, minute and
     * second are set to 0 on the given calendar itself, e.g. a date with zone +02:00 becomes
     * midnight in +02:00.
     */
    private ValueOrError castCalendarToDateTimeStamp(XMLGregorianCalendar xmlc) {
        if (xmlc.getYear() == DatatypeConstants.FIELD_UNDEFINED
                || xmlc.getMonth() == DatatypeConstants.FIELD_UNDEFINED
                || xmlc.getDay() == DatatypeConstants.FIELD_UNDEFINED
                || xmlc.getTimezone() == DatatypeConstants.FIELD_UNDEFINED) {
            return ValueOrError.Error;
        }

        if (xmlc.getHour() == DatatypeConstants.FIELD_UNDEFINED)
            xmlc.setHour(0);
        if (xmlc.getMinute() == DatatypeConstants.FIELD_UNDEFINED)
            xmlc.setMinute(0);
        if (xmlc.getSecond() == DatatypeConstants.FIELD_UNDEFINED)
            xmlc.setSecond(0);

        final CalendarLiteral calendarLiteral = new CalendarLiteral(xmlc, Datatype.DATETIMESTAMP);

        return ValueOrError.General.of(calendarLiteral);
    }

    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public DateTimeStampCast copy() {
        return new DateTimeStampCast(this);
    }
}
