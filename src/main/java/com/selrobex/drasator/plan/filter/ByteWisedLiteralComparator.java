/*
 * Compares two literals stored in serialized form. It reads each literal's type tag and datatype
 * from its ByteReader, then hands both readers to a per-datatype BytewiseFixedTypeComparator to
 * read the values. Both datatypes are read before any value, so each reader must start at its
 * literal's datatype information. In extended mode, datatype pairs with no comparator fall back to
 * ordering the inlined values as text, then by datatype IRI.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Datatype;
import com.drasator.stark.XMLDatatypes;

import java.io.IOException;

/**
 * Compares literals that are stored in their serialized (byte-wise) form.
 *
 */
public final class ByteWisedLiteralComparator {

	/**
	 * This is the only instance created here, and it enables the textual fallback in compare.
	 */
	public static ByteWisedLiteralComparator EXTENDED = new ByteWisedLiteralComparator(true);

	private static final BytewiseFixedTypeComparator BIGINT_COMPARATOR = new BytewiseBigIntComparator();

	private static final BytewiseFixedTypeComparator INTEGER_COMPARATOR = new BytewiseIntegerComparator();

	private static final BytewiseFixedTypeComparator LONG_COMPARATOR = new BytewiseLongComparator();

	private static final BytewiseFixedTypeComparator FLOAT_COMPARATOR = new BytewiseFloatComparator();

	private static final BytewiseFixedTypeComparator DOUBLE_COMPARATOR = new BytewiseDoubleComparator();

	private static final BytewiseFixedTypeComparator DECIMAL_COMPARATOR = new BytewiseDecimalComparator();

	private static final BytewiseFixedTypeComparator STRING_COMPARATOR = new BytewiseStringComparator();

	private static final BytewiseFixedTypeComparator LANG_STRING_COMPARATOR = new BytewiseLangStringComparator();

	private static final BytewiseFixedTypeComparator BOOLEAN_COMPARATOR = new BytewiseBooleanComparator();

	private static final BytewiseFixedTypeComparator CALENDAR_COMPARATOR = new BytewiseCalendarComparator();

	private static final BytewiseFixedTypeComparator DURATION_COMPARATOR = new BytewiseDurationComparator();

	private static final MixedNumericComparator MIXED_NUMERIC_COMPARATOR = new MixedNumericComparator();

	/**
	 * When false, compare returns Error for any datatype pair that getTypeComparator has no
	 * comparator for, instead of falling back to text ordering.
	 */
	private final boolean mExtended;

	private ByteWisedLiteralComparator(final boolean isExtended) {
		mExtended = isExtended;
	}

	/**
	 * Tag 8 maps to LANG_STRING and tag 2 to STRING, with nothing further read. Tag 4 is followed
	 * by an int datatype id, which is read here and resolved with Datatype.of. Any other tag
	 * throws IllegalArgumentException, which compare does not catch.
	 */
	private Datatype getDataType(final ByteReader theInput, final byte theType) throws IOException {
		if (theType == 8) {
			return Datatype.LANG_STRING;
		}
		else if (theType == 2) {
			return Datatype.STRING;
		}
		else if (theType == 4) {
			int aDatatypeId = theInput.readInt();
			return Datatype.of(aDatatypeId);
		}
		else {
			throw new IllegalArgumentException("Datatype is not a literal");
		}
	}

	public ValueOrError.Int compare(final ByteReader theLeft, final ByteReader theRight, final byte theLeftType, final byte theRightType) {
		try {
			Datatype aLeftDataType = getDataType(theLeft, theLeftType);
			Datatype aRightDataType = getDataType(theRight, theRightType);

			// For example, two DATE values get the calendar comparator, while an INT and a DOUBLE
			// get the mixed numeric one when XMLDatatypes reports both as numeric.
			BytewiseFixedTypeComparator aComparator = getTypeComparator(aLeftDataType, aRightDataType);
			if (aComparator != null) {
				return aComparator.compare(theLeft, theRight, aLeftDataType, aRightDataType);
			}
			else {
				if (!mExtended) {
					return ValueOrError.Int.Error;
				}

				// No type comparator applies: order on the inlined lexical values, then on the datatype IRIs
				String aLeftString = readInlinedString(theLeft, aLeftDataType);
				String aRightString = readInlinedString(theRight, aRightDataType);
				// A datatype that readInlinedString does not handle yields null, and the pair is
				// then reported as Error.
				if (aLeftString == null || aRightString == null) {
					return ValueOrError.Int.Error;
				}

				// The ordering is on text, not on numbers: lexical "10" sorts before "9" because
				// '1' precedes '9', giving MinusOne. Datatype IRIs only break ties between equal
				// strings.
				int aCmp = aLeftString.compareTo(aRightString);
				if (aCmp == 0) {
					aCmp = aLeftDataType.iri().toString().compareTo(aRightDataType.iri().toString());
				}

				if (aCmp == 0) {
					return ValueOrError.Zero;
				}
				else if (aCmp < 0) {
					return ValueOrError.MinusOne;
				}
				else {
					return ValueOrError.One;
				}
			}
		}
		catch (IOException theE) {
			// Wrapping the call in a throw statement lets the compiler see that this branch does
			// not return normally.
			throw Utilities.rethrow(theE);
		}
	}

	/**
	 * Get the comparator for values of the two datatypes
	 *
	 * @param theLeftDatatype the datatype of the left value
	 * @param theRightDatatype the datatype of the right value
	 * @return the comparator, or null if no comparator applies
	 */
	public static BytewiseFixedTypeComparator getTypeComparator(final Datatype theLeftDatatype, final Datatype theRightDatatype) {
		// Identical datatypes choose a comparator by datatype family. Identical datatypes outside
		// the listed cases, such as UDF, get null.
		if (theLeftDatatype == theRightDatatype) {
			switch (theLeftDatatype) {
				case BOOLEAN:
					return BOOLEAN_COMPARATOR;
				case BYTE:
				case SHORT:
				case INT:
				case UNSIGNED_BYTE:
				case UNSIGNED_SHORT:
				case UNSIGNED_INT:
					return INTEGER_COMPARATOR;
                case INTEGER:
                case POSITIVE_INTEGER:
                case NON_NEGATIVE_INTEGER:
                case NEGATIVE_INTEGER:
                case NON_POSITIVE_INTEGER:
                    return BIGINT_COMPARATOR;
				case LONG:
				case UNSIGNED_LONG:
					return LONG_COMPARATOR;
				case FLOAT:
					return FLOAT_COMPARATOR;
				case DOUBLE:
					return DOUBLE_COMPARATOR;
				case DURATION:
				case DURATION_DAYTIME:
				case DURATION_YEARMONTH:
					return DURATION_COMPARATOR;
				case DATETIME:
				case DATE:
				case TIME:
				case DATETIMESTAMP:
				case GDAY:
				case GMONTH:
				case GMONTHDAY:
				case GYEAR:
				case GYEARMONTH:
					return CALENDAR_COMPARATOR;
				case STRING:
					return STRING_COMPARATOR;
				case LANG_STRING:
					return LANG_STRING_COMPARATOR;
				case DECIMAL:
					return DECIMAL_COMPARATOR;
				default:
					break;
			}
		}
		else {
			// Different datatypes get a comparator only when both are numeric, both are durations,
			// or they are DATE and DATETIME in either order.
			if (XMLDatatypes.isNumericDatatype(theLeftDatatype) && XMLDatatypes.isNumericDatatype(theRightDatatype)) {
				return MIXED_NUMERIC_COMPARATOR;
			}
			else if (XMLDatatypes.isDurationDatatype(theLeftDatatype) && XMLDatatypes.isDurationDatatype(theRightDatatype)) {
				return DURATION_COMPARATOR;
			}
			else if ((theLeftDatatype == Datatype.DATE && theRightDatatype == Datatype.DATETIME)
					 || (theLeftDatatype == Datatype.DATETIME && theRightDatatype == Datatype.DATE)) {
				// Date is not equivalent to DateTime
				return (theLeft, theRight, theLeftType, theRightType) -> DateDateTimeComparison.Error;
			}
		}
		// Reaching here means no comparator applies, for example STRING against INT, and compare
		// then uses its textual fallback or returns Error.
		return null;
	}

	/**
	 * Reads the value as text for the fallback ordering. Boolean and fixed-width numeric values
	 * are read in binary and converted with String.valueOf. The other listed datatypes are read as
	 * stored strings, and unlisted datatypes return null without reading.
	 */
	private String readInlinedString(final ByteReader theInput, final Datatype theDatatype) throws IOException {
		switch (theDatatype) {
			case BOOLEAN:
				return String.valueOf(theInput.readBoolean());
			case BYTE:
			case SHORT:
			case INT:
			case UNSIGNED_BYTE:
			case UNSIGNED_SHORT:
			case UNSIGNED_INT:
				return String.valueOf(theInput.readInt());
			case LONG:
			case UNSIGNED_LONG:
				return String.valueOf(theInput.readLong());
			case FLOAT:
				return String.valueOf(theInput.readFloat());
			case DOUBLE:
				return String.valueOf(theInput.readDouble());
			case DURATION:
			case DURATION_DAYTIME:
			case DURATION_YEARMONTH:
			case DATETIME:
			case DATE:
			case TIME:
			case DATETIMESTAMP:
			case GDAY:
			case GMONTH:
			case GMONTHDAY:
			case GYEAR:
			case GYEARMONTH:
            case INTEGER:
            case POSITIVE_INTEGER:
            case NON_NEGATIVE_INTEGER:
            case NEGATIVE_INTEGER:
            case NON_POSITIVE_INTEGER:
			case DECIMAL:
				return theInput.readString();
			case STRING:
			case LANG_STRING:
			case UDF:
				return theInput.readString();
			default:
				return null;
		}
	}
}
