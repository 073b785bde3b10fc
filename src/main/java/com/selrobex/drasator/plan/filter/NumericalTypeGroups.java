/*
 * Groups numeric datatypes into five promotion levels so that two mixed numeric values can be
 * compared in one common type. The declaration order is the widening order: promote picks the
 * later of the two groups. The exception is INTEGER_GROUP with DOUBLE_GROUP, which goes to
 * BIG_DECIMAL_GROUP in either order.
 */
package com.selrobex.drasator.plan.filter;

import com.drasator.stark.Datatype;

enum NumericalTypeGroups {
	INT_GROUP(Datatype.INT),
	LONG_GROUP(Datatype.LONG),
	INTEGER_GROUP(Datatype.INTEGER) {
		NumericalTypeGroups promote(NumericalTypeGroups theGroup) {
			if (theGroup == DOUBLE_GROUP) {
				return BIG_DECIMAL_GROUP;
			}
			return super.promote(theGroup);
		}
	},
	DOUBLE_GROUP(Datatype.DOUBLE) {
		NumericalTypeGroups promote(NumericalTypeGroups theGroup) {
			if (theGroup == INTEGER_GROUP) {
				return BIG_DECIMAL_GROUP;
			}
			return super.promote(theGroup);
		}
	},
	BIG_DECIMAL_GROUP(Datatype.DECIMAL);

	final Datatype mDatatype;
	/**
	 * Cached because values() returns a new array on each call; promote indexes it by ordinal.
	 */
	private static final NumericalTypeGroups[] GROUPS = NumericalTypeGroups.values();

	NumericalTypeGroups(Datatype theDatatype) {
		mDatatype = theDatatype;
	}

	/**
	 * Datatypes not listed here, including non-numeric ones, map to null.
	 */
	static NumericalTypeGroups forDatatype(Datatype theDatatype) {
		switch (theDatatype) {
			case INT:
			case SHORT:
			case BYTE:
			case UNSIGNED_INT:
			case UNSIGNED_BYTE:
			case UNSIGNED_SHORT:
				return INT_GROUP;
			case LONG:
			case UNSIGNED_LONG:
				return LONG_GROUP;
			case FLOAT:
			case DOUBLE:
				return DOUBLE_GROUP;
			case INTEGER:
			case NON_POSITIVE_INTEGER:
			case NEGATIVE_INTEGER:
			case NON_NEGATIVE_INTEGER:
			case POSITIVE_INTEGER:
				return INTEGER_GROUP;
			case DECIMAL:
				return BIG_DECIMAL_GROUP;
			default:
				return null;
		}
	}

	/**
	 * INT_GROUP with LONG_GROUP yields LONG_GROUP, and any group with BIG_DECIMAL_GROUP yields
	 * BIG_DECIMAL_GROUP; a null argument throws NullPointerException.
	 */
	NumericalTypeGroups promote(NumericalTypeGroups theGroup) {
		return GROUPS[Math.max(ordinal(), theGroup.ordinal())];
	}

	Datatype getDatatype() {
		return mDatatype;
	}
}
