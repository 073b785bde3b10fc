/*
 * Compares two encoded numeric values of possibly different datatypes read from byte readers. Both
 * datatypes are promoted to a common NumericalTypeGroups group, and the work is handed to that
 * group's bytewise comparator.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.io.ByteReader;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Datatype;

import java.io.IOException;
import java.util.EnumMap;
import java.util.stream.Stream;

import shadow.com.google.common.google.common.collect.Maps;

class MixedNumericComparator implements BytewiseFixedTypeComparator {
	/**
	 * Built once at class load from the bytewise comparator of each group's representative
	 * datatype paired with itself.
	 */
	private static final EnumMap<NumericalTypeGroups, BytewiseFixedTypeComparator> mGroupToComparator = Maps.newEnumMap(NumericalTypeGroups.class);

	static {
		Stream.of(NumericalTypeGroups.values())
			      .forEach(group -> mGroupToComparator.put(group, ByteWisedLiteralComparator.getTypeComparator(group.getDatatype(), group.getDatatype())));
	}

	@Override
	public ValueOrError.Int compare(ByteReader theLeftReader, ByteReader theRightReader, Datatype theLeftDatatype, Datatype theRightDatatype) throws IOException {
		NumericalTypeGroups aLeftGroup = NumericalTypeGroups.forDatatype(theLeftDatatype);
		// If either datatype lacks a numeric group, the result is an error rather than a
		// comparison.
		if (aLeftGroup == null) {
			return ValueOrError.Int.Error;
		}
		NumericalTypeGroups aRightGroup = NumericalTypeGroups.forDatatype(theRightDatatype);
		if (aRightGroup == null) {
			return ValueOrError.Int.Error;
		}
		NumericalTypeGroups aPromotedDataType = aLeftGroup.promote(aRightGroup);
		if (aPromotedDataType == null) {
			return ValueOrError.Int.Error;
		}

		BytewiseFixedTypeComparator aComparator = mGroupToComparator.get(aPromotedDataType);
		// The original datatypes are passed on, not the promoted one: INT and LONG select the
		// LONG_GROUP comparator, which still receives INT and LONG.
		return aComparator.compare(theLeftReader, theRightReader, theLeftDatatype, theRightDatatype);
	}

}
