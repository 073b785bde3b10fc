/*
 * Implements the xsd:date cast. A source calendar comes either from parsing a string label, which
 * must itself denote a date, or from a date, dateTime or dateTimeStamp literal. Its date part and
 * timezone are then copied into a new calendar. Parse failures, unsupported datatypes and
 * calendars of other schema types all end in ValueOrError.Error.
 */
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

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

public class XsdDateCast extends AbstractFunction implements CastFunction {
	
	public XsdDateCast() {
		super(1, "http://www.w3.org/2001/XMLSchema#date");
	}
	
	private XsdDateCast(XsdDateCast theSource) {
		super(theSource);
	}
	
	@Override
	public String getDescription() {
		return "Casts given literal value to an xsd:date literal.";
	}
	
	@Override
	protected ValueOrError internalEvaluate(Value... theArgs) {
		Value aValue = theArgs[0];
		if (aValue == null) {
			return ValueOrError.Error;
		}
		ValueOrError aResultValue = ValueOrError.Error;
		if (aValue instanceof Literal) {
			Literal aLiteral = (Literal) aValue;
			Datatype aDatatype = aLiteral.datatype();
			XMLGregorianCalendar aSourceCal;
			try {
				if (EvalUtil.isStringDatatype(aDatatype)) {
							aSourceCal = XMLDatatypes.parseCalendar(aLiteral.label());
							// A string must parse to a calendar whose schema type is date, so text
							// holding a dateTime or a time is rejected here.
							if (!aSourceCal.getXMLSchemaType().getLocalPart().equals("date")) {
								return ValueOrError.Error;
							}
						}
						else
							if (aDatatype == Datatype.DATE || aDatatype == Datatype.DATETIME || aDatatype == Datatype.DATETIMESTAMP) {
								aSourceCal = Literal.calendarValue(aLiteral);
							}
							else {
								return ValueOrError.Error;
							}
			} catch (IllegalArgumentException ex) {
				// Indicates a parsing problem. This can happen even if the prefix of the datatype is xsd
				return ValueOrError.Error;
			}
			// The schema type follows from which calendar fields are set; only the dateTime, date,
			// gYear and gYearMonth shapes pass.
			QName qname = aSourceCal.getXMLSchemaType();
			if (!DatatypeConstants.DATETIME.equals(qname) && !DatatypeConstants.DATE.equals(qname)
					&& !DatatypeConstants.GYEAR.equals(qname) && !DatatypeConstants.GYEARMONTH.equals(qname)) {
				return ValueOrError.Error;
			}
			// Integer.MIN_VALUE is DatatypeConstants.FIELD_UNDEFINED, so hour, minute, second and
			// fraction stay unset while year, month, day and timezone are copied; a dateTime with
			// hour 10 thus becomes a date with the same day and offset and no time.
			XMLGregorianCalendar aTargetCal =
					Values.DATATYPE_FACTORY.newXMLGregorianCalendar(aSourceCal.getYear(), aSourceCal.getMonth(), aSourceCal.getDay(),
							Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, aSourceCal.getTimezone());
			aResultValue = ValueOrError.General.of(Values.literal(aTargetCal, Datatype.DATE));
		}
		return aResultValue;
	}
	
	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}
	
	@Override
	public XsdDateCast copy() {
		return new XsdDateCast(this);
	}
}
