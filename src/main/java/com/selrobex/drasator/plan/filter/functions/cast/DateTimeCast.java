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
import com.drasator.stark.vocabs.XSD;

import java.time.Instant;
import java.time.ZoneId;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Casts a given literal value to an <code>xsd:dateTime</code> literal.
 * <p>
 * Casting of a <code>xsd:dateTimeStamp</code> and <code>xsd:date</code> value
 * results in an <code>xsd:dateTime</code> literal with the same calendar value.
 * </p>
 * <p>
 * Any integer value will be considered to represent epoch milliseconds and result in the appropriate
 * <code>xsd:dateTime</code> literal value generated.
 * <p>
 * Casting string values that represent valid date and time values result in the
 * corresponding <code>xsd:dateTime</code> literal value returned.
 * </p>
 * <p>
 * In all other cases error will be raised.
 * </p>
 */
public final class DateTimeCast extends AbstractFunction implements CastFunction {

    public DateTimeCast() {
        super(1, "xsd:dateTime", XSD.DATETIME.toString());
    }

    private DateTimeCast(DateTimeCast theCast) {
        super(theCast);
    }

    @Override
    public String getDescription() {
        return "Casts given literal value to an xsd:dateTime literal.";
    }

    /**
     * Strings are parsed, integers are read as epoch milliseconds, and all other literals pass
     * through unchanged. The datatype switch below then keeps only dateTime, date and
     * dateTimeStamp results.
     */
    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        final Value aValue = theArgs[0];

        if (aValue == null) {
            return ValueOrError.Error;
        }

        final ValueOrError aResultValue;

        if (aValue instanceof Literal) {
            final Literal aLiteral = (Literal) aValue;
            ValueOrError tmpResult = ValueOrError.Error;

            try {
                if (EvalUtil.isStringLiteral(aLiteral)) {
                    tmpResult = EvalUtil.toCalendar(aLiteral.label());
                }
                else if (XMLDatatypes.isIntegerDatatype(aLiteral.datatype())) {
                    // The zone is fixed to UTC so the result doesn't depend on the default zone,
                    // so 0 yields the epoch instant with zone Z.
                    final GregorianCalendar c = GregorianCalendar.from(Instant.ofEpochMilli(Literal.longValue(aLiteral))
                            .atZone(ZoneId.of("UTC")));
                    final XMLGregorianCalendar xmlc = Values.DATATYPE_FACTORY.newXMLGregorianCalendar(c);
                    tmpResult = ValueOrError.Calendar.of(xmlc);
                }
                else {
                    tmpResult = ValueOrError.General.of(aLiteral);
                }
            }
            catch (IllegalArgumentException e) {
                tmpResult = ValueOrError.Error;
            }

            aResultValue = tmpResult;
        }
        else {
            aResultValue = ValueOrError.Error;
        }

        // In case of an error, return early
        if (aResultValue.isError()) {
            return aResultValue;
        }

        final Literal aLiteral = (Literal) aResultValue.value();

        // A parsed string of any other calendar shape, or a non-calendar literal such as a double,
        // ends as Error here.
        switch (aLiteral.datatype()) {
            case DATETIME:
                return aResultValue;

            case DATE:
            case DATETIMESTAMP: {
                // Date and dateTimeStamp values keep their calendar fields and change
                // datatype; a date without time fields gets midnight as its time.
                final XMLGregorianCalendar aCalendar = (XMLGregorianCalendar) Literal.calendarValue(aLiteral).clone();
                if (aCalendar.getHour() == DatatypeConstants.FIELD_UNDEFINED) {
                    aCalendar.setTime(0, 0, 0);
                }

                // We make a new literal here to use datetime as the type
                return ValueOrError.General.of(Values.literal(aCalendar, Datatype.DATETIME));
            }
            default:
                return ValueOrError.Error;
        }
    }

    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public DateTimeCast copy() {
        return new DateTimeCast(this);
    }
}
