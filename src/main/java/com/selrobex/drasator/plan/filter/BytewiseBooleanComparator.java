/*
 * Reads one boolean from each reader and orders false before true.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.io.ByteReader;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Datatype;

import java.io.IOException;

import shadow.com.google.common.google.common.primitives.Booleans;

/**
 * Compares serialized boolean values.
 *
 */
class BytewiseBooleanComparator implements BytewiseFixedTypeComparator {

	@Override
	public ValueOrError.Int compare(final ByteReader theLeft, final ByteReader theRight, Datatype theLeftDatatype, Datatype theRightDatatype) throws IOException {
		// The left value is read before the right, and Booleans.compare gives a negative result
		// for false against true.
		return ValueOrError.Int.normalize(Booleans.compare(theLeft.readBoolean(), theRight.readBoolean()));
	}
}
