/*
 * Compares two literals by value and turns the outcome into a filter result for a comparison
 * operator. The two-argument compare picks a comparator for the pair of datatypes, promoting mixed
 * numeric types through NumericalTypeGroups. The operator form maps that ordering onto the
 * operator and gives date-versus-dateTime and other errors their own handling. SPEC reports an
 * error for pairs with no comparator, while EXTENDED falls back to ordering by label and then by
 * datatype IRI.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.XMLDatatypes;

import java.util.Comparator;
import java.util.EnumMap;
import java.util.stream.Stream;

import shadow.com.google.common.google.common.collect.Maps;

public final class LiteralComparator {

	/**
	 * Shared instance that orders literals with no type comparator by label and datatype IRI;
	 * asLiteralComparator(true) hands this one out.
	 */
	public static final LiteralComparator EXTENDED = new LiteralComparator(true);

	/**
	 * Shared instance that reports an error for any datatype pair without a type comparator.
	 */
	public static final LiteralComparator SPEC = new LiteralComparator(false);

	/**
	 * Filled once at class load with the comparator of each group's representative datatype, so
	 * BIG_DECIMAL_GROUP maps to DECIMAL_COMPARATOR; getNumericalTypeComparator reads it after
	 * promotion.
	 */
	private static final EnumMap<NumericalTypeGroups, FixedTypeComparator> mGroupToComparator = Maps.newEnumMap(NumericalTypeGroups.class);

	private final boolean mExtended;

	static {
		Stream.of(NumericalTypeGroups.values()).forEach(group -> mGroupToComparator.put(group, getTypeComparator(group.getDatatype())));
	}

	private LiteralComparator(boolean theExtended) {
		mExtended = theExtended;
	}

	public ValueOrError.Boolean compare(Literal theLeft, Literal theRight, Compare.Op theOp) {
		try {
			// forOp yields Zero when the operator holds and One when it does not, so zero means
			// true here; comparing 3 with 5 gives a negative result, which LT turns into Zero.
			ValueOrError.Int aResult = forOp(compare(theLeft, theRight), theOp);
			if (!aResult.isError()) {
				return ValueOrError.Boolean.of(aResult.intValue() == 0);
			}

			// Errors are told apart by identity: only these two sentinel instances get their own
			// handling, and every other error goes to forError.
			if (aResult == DateDateTimeComparison.Error) {

				// a date and a dateTime cannot be ordered, but equality checks are still answered
				// by comparing the literals themselves; any other operator yields false
				switch (theOp) {
					case EQ:
						return ValueOrError.Boolean.of(theLeft.equals(theRight));
					case NE:
						return ValueOrError.Boolean.of(!theLeft.equals(theRight));
					default:
						return ValueOrError.Boolean.False;
				}
			}
			else if (aResult == IndeterminateComparison.Error) {
				// An indeterminate comparison stays an error even for EQ and NE, unlike the
				// forError path.
				return ValueOrError.Boolean.Error;
			}

			return forError(theLeft, theRight, theOp);
		} catch (IllegalArgumentException e) {
			// An IllegalArgumentException raised while comparing is handled the same way as an
			// error result.
			return forError(theLeft, theRight, theOp);
		}
	}

	private ValueOrError.Boolean forError(Literal theLeft, Literal theRight, Compare.Op theOp) {
		// the operands could not be compared by value; only =/!= on identical operands
		// can return something other than an error
		boolean aEq = theLeft.equals(theRight);
		if (aEq) {
			switch (theOp) {
				case EQ:
					return ValueOrError.Boolean.True;
				case NE:
					return ValueOrError.Boolean.False;
				default:
			}
		}
		// otherwise the result is an error
		return ValueOrError.Boolean.Error;
	}

	/**
	 * Encodes whether theOp holds as Zero (true) or One (false) and passes errors through
	 * unchanged; an operator outside the six gives an error.
	 */
	private ValueOrError.Int forOp(ValueOrError.Int theComparisonResult, Compare.Op theOp) {
		if (theComparisonResult.isError()) {
			return theComparisonResult;
		}

		int aResult = theComparisonResult.intValue();

		switch (theOp) {
			case EQ:
				return aResult == 0 ? ValueOrError.Zero : ValueOrError.One;
			case NE:
				return aResult != 0 ? ValueOrError.Zero : ValueOrError.One;
			case GTE:
				return aResult >= 0 ? ValueOrError.Zero : ValueOrError.One;
			case GT:
				return aResult > 0 ? ValueOrError.Zero : ValueOrError.One;
			case LT:
				return aResult < 0 ? ValueOrError.Zero : ValueOrError.One;
			case LTE:
				return aResult <= 0 ? ValueOrError.Zero : ValueOrError.One;
			default:
				return ValueOrError.Int.Error;
		}
	}

	/**
	 * Adapts the two-argument compare into a Comparator over literals by taking its int value.
	 */
	public static Comparator<Literal> asLiteralComparator(boolean theExtended) {
		final LiteralComparator aComparator = theExtended ? EXTENDED : SPEC;

		return (l1, l2) -> aComparator.compare(l1, l2).intValue();
	}

	/**
	 * Uses a type comparator when one exists for the pair of datatypes; otherwise the outcome
	 * depends on whether this is the EXTENDED or SPEC instance.
	 */
	public ValueOrError.Int compare(Literal theLeft, Literal theRight) {
		Datatype aLeftBuiltIn = theLeft.datatype();
		Datatype aRightBuiltIn = theRight.datatype();

		FixedTypeComparator aComparator = getTypeComparator(aLeftBuiltIn, aRightBuiltIn);
		if (aComparator != null) {
			return aComparator.compare(theLeft, theRight);
		}
		else if (!mExtended) {
			return ValueOrError.Int.Error;
		}

		// fall back to comparing the labels, then the datatype IRIs
		int aCmp = theLeft.label().compareTo(theRight.label());
		// Labels are compared as strings, so labels "10" and "9" give MinusOne; the IRI only
		// breaks ties between equal labels.
		if (aCmp == 0) {
			aCmp = theLeft.datatypeIRI().toString().compareTo(theRight.datatypeIRI().toString());
		}

		// Normalized to -1, 0 or 1 because String.compareTo can return any magnitude.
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

	/**
	 * Maps one datatype to a shared comparator, with related types sharing one, for example SHORT
	 * and BYTE use INTEGER_COMPARATOR; unlisted datatypes give null, which callers treat as not
	 * comparable.
	 */
	public static FixedTypeComparator getTypeComparator(Datatype theDatatype) {
		switch (theDatatype) {
			case BOOLEAN:
				return FixedTypeComparators.BOOLEAN_COMPARATOR;
			case INT:
			case SHORT:
			case BYTE:
			case UNSIGNED_BYTE:
			case UNSIGNED_SHORT:
				return FixedTypeComparators.INTEGER_COMPARATOR;
			case LONG:
			case UNSIGNED_INT:
			case UNSIGNED_LONG:
				return FixedTypeComparators.LONG_COMPARATOR;
			case DATE:
			case TIME:
			case DATETIME:
			case DATETIMESTAMP:
			case GMONTH:
			case GMONTHDAY:
			case GYEARMONTH:
			case GYEAR:
			case GDAY:
				return FixedTypeComparators.CALENDAR_COMPARATOR;
			case DURATION:
			case DURATION_DAYTIME:
			case DURATION_YEARMONTH:
				return FixedTypeComparators.DURATION_COMPARATOR;
			case FLOAT:
				return FixedTypeComparators.FLOAT_COMPARATOR;
			case INTEGER:
			case NON_POSITIVE_INTEGER:
			case NEGATIVE_INTEGER:
			case NON_NEGATIVE_INTEGER:
			case POSITIVE_INTEGER:
				return FixedTypeComparators.BIGINT_COMPARATOR;
			case DECIMAL:
				return FixedTypeComparators.DECIMAL_COMPARATOR;
			case DOUBLE:
				return FixedTypeComparators.DOUBLE_COMPARATOR;
			case STRING:
				return FixedTypeComparators.STRING_COMPARATOR;
			case LANG_STRING:
				return FixedTypeComparators.LANG_STRING_COMPARATOR;
			default:
				return null;
		}
	}

	/**
	 * Same types use the single-type mapping, two numeric types are promoted to a common group,
	 * any two durations share DURATION_COMPARATOR, and DATE with DATETIME gets a comparator that
	 * always returns the DateDateTimeComparison sentinel; other pairs give null.
	 */
	private static FixedTypeComparator getTypeComparator(Datatype theLeftDatatype, Datatype theRightDatatype) {
		if (theLeftDatatype == theRightDatatype) {
			return getTypeComparator(theLeftDatatype);
		}
		else if (XMLDatatypes.isNumericDatatype(theLeftDatatype) && XMLDatatypes.isNumericDatatype(theRightDatatype)) {
			return getNumericalTypeComparator(theLeftDatatype, theRightDatatype);
		}
		else if (XMLDatatypes.isDurationDatatype(theLeftDatatype) && XMLDatatypes.isDurationDatatype(theRightDatatype)) {
			return FixedTypeComparators.DURATION_COMPARATOR;
		}
		else if ((theLeftDatatype == Datatype.DATE && theRightDatatype == Datatype.DATETIME) || (theLeftDatatype == Datatype.DATETIME && theRightDatatype == Datatype.DATE)) {
			return (theLeft, theRight) -> DateDateTimeComparison.Error;
		}

		return null;
	}

	/**
	 * INT and DECIMAL, for example, promote to BIG_DECIMAL_GROUP, so DECIMAL_COMPARATOR is used.
	 */
	static FixedTypeComparator getNumericalTypeComparator(Datatype theLeftDatatype, Datatype theRightDatatype) {
		final NumericalTypeGroups aLeft = NumericalTypeGroups.forDatatype(theLeftDatatype);
		final NumericalTypeGroups aRight = NumericalTypeGroups.forDatatype(theRightDatatype);

		// A datatype that forDatatype does not map yields no comparator.
		if (aLeft == null || aRight == null) {
			return null;
		}

		final NumericalTypeGroups aCommon = aLeft.promote(aRight);

		return aCommon != null ? mGroupToComparator.get(aCommon) : null;
	}
}
