/*
 * Turns a Calcite literal back into an RDF value by its SQL type name. Integer types give an
 * integer literal, and DECIMAL gives an integer or a decimal depending on its scale. Floating
 * types are read as a double, temporal types become the XML Schema text of their datatype, and any
 * other type becomes a plain string of its text.
 */
package com.selrobex.drasator.virtual.vega;

import com.drasator.stark.Datatype;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.math.BigDecimal;

import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.util.DateString;
import org.apache.calcite.util.TimeString;
import org.apache.calcite.util.TimestampString;

/**
 * Reads the RDF value of a SQL literal, the inverse of {@link RelUtil#valueToRexLiteral}: text
 * gives a string literal, numbers, booleans, dates, times and timestamps the literal of their
 * XML Schema datatype.
 */
public final class RexLiteralToValue {

	private RexLiteralToValue() {
		throw new AssertionError();
	}

	/**
	 * @return the RDF value of the literal, or null for the NULL literal
	 */
	public static Value rexLiteralToValue(final RexLiteral theLiteral) {
		if (theLiteral.isNull()) {
			return null;
		}
		switch (theLiteral.getType().getSqlTypeName()) {
			case BOOLEAN:
				return Values.literal(theLiteral.getValueAs(Boolean.class));
			case TINYINT:
			case SMALLINT:
			case INTEGER:
			case BIGINT:
				// All integer widths are read through BigDecimal into one integer literal, so
				// BIGINT values keep every digit.
				return Values.literal(theLiteral.getValueAs(BigDecimal.class).toBigIntegerExact());
			case DECIMAL:
				// A scale of zero or less means no fraction. So 42 and 4.2E+1 (scale -1) become
				// the integer 42, while 42.0 (scale 1) stays a decimal.
				final BigDecimal aDecimal = theLiteral.getValueAs(BigDecimal.class);
				// an integral DECIMAL literal (as Calcite types 42) is an integer
				return aDecimal.scale() <= 0 ? Values.literal(aDecimal.toBigIntegerExact()) : Values.literal(aDecimal);
			case REAL:
			case FLOAT:
			case DOUBLE:
				// REAL, FLOAT and DOUBLE are all read as a Java Double and give the same kind of
				// literal.
				return Values.literal(theLiteral.getValueAs(Double.class));
			case DATE:
				return Values.literal(theLiteral.getValueAs(DateString.class).toString(), Datatype.DATE);
			case TIME:
				return Values.literal(theLiteral.getValueAs(TimeString.class).toString(), Datatype.TIME);
			case TIMESTAMP:
				// TimestampString separates date and time with a space, which becomes T for the
				// dateTime form. The local-time-zone type below also gets a trailing Z, reading
				// the value as UTC, as RelUtil's timestampText writes it.
				return Values.literal(theLiteral.getValueAs(TimestampString.class).toString().replace(' ', 'T'), Datatype.DATETIME);
			case TIMESTAMP_WITH_LOCAL_TIME_ZONE:
				return Values.literal(theLiteral.getValueAs(TimestampString.class).toString().replace(' ', 'T') + "Z", Datatype.DATETIMESTAMP);
			default:
				return Values.literal(theLiteral.getValueAs(String.class));
		}
	}
}
