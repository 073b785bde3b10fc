/*
 * Implements the xsd:time cast in the same way as the date cast. A string label must parse to a
 * time, while time, dateTime and dateTimeStamp literals supply their calendar directly. The hour,
 * minute, second, millisecond and timezone are then copied into a calendar with no date fields;
 * anything else yields ValueOrError.Error.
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

public class XsdTimeCast extends AbstractFunction implements CastFunction {
	
	public XsdTimeCast() {
		super(1, "http://www.w3.org/2001/XMLSchema#time");
	}
	
	private XsdTimeCast(XsdTimeCast theSource) {
		super(theSource);
	}
	
	@Override
	public String getDescription() {
		return "Casts given literal value to an xsd:time literal.";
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
							// Only text whose parsed schema type is time is accepted, so a date or
							// dateTime string gives Error.
							if (!aSourceCal.getXMLSchemaType().getLocalPart().equals("time")) {
								return ValueOrError.Error;
							}
						}
						else
							if (aDatatype == Datatype.TIME || aDatatype == Datatype.DATETIME || aDatatype == Datatype.DATETIMESTAMP) {
								aSourceCal = Literal.calendarValue(aLiteral);
							}
							else {
								return ValueOrError.Error;
							}
			} catch (IllegalArgumentException ex) {
				// Indicates a parsing problem. This can happen even if the prefix of the datatype is xsd
				return ValueOrError.Error;
			}
			// Limits the source calendar to the dateTime or time shapes, which are the ones
			// carrying the clock fields copied below.
			QName qname = aSourceCal.getXMLSchemaType();
			if (!DatatypeConstants.DATETIME.equals(qname) && !DatatypeConstants.TIME.equals(qname)) {
				return ValueOrError.Error;
			}
			// Year, month and day are set to FIELD_UNDEFINED (Integer.MIN_VALUE), so a dateTime
			// with hour 10 and minute 30 becomes a time 10:30 with the same seconds and timezone
			// and no date.
			XMLGregorianCalendar aTargetCal =
					Values.DATATYPE_FACTORY.newXMLGregorianCalendar(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE,
							aSourceCal.getHour(), aSourceCal.getMinute(), aSourceCal.getSecond(), aSourceCal.getMillisecond(),
							aSourceCal.getTimezone());
			aResultValue = ValueOrError.General.of(Values.literal(aTargetCal, Datatype.TIME));
		}
		return aResultValue;
	}
	
	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}
	
	@Override
	public XsdTimeCast copy() {
		return new XsdTimeCast(this);
	}
}
