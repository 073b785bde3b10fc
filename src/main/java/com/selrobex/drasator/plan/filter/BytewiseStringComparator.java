/*
 * Compares two serialized string values by reading one string from each reader and comparing them
 * with String.compareTo, then passing the difference to normalize. Both readers advance past their
 * string, and the datatypes are ignored.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.io.ByteReader;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Datatype;

import java.io.IOException;

/**
 * Orders strings stored as bytes by their labels: reads one string from each side.
 */
class BytewiseStringComparator implements BytewiseFixedTypeComparator {

	@Override
	public ValueOrError.Int compare(final ByteReader theLeft, final ByteReader theRight, final Datatype theLeftDatatype, final Datatype theRightDatatype) throws IOException {
		return ValueOrError.Int.normalize(theLeft.readString().compareTo(theRight.readString()));
	}
}
