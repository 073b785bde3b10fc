package com.selrobex.drasator.plan.filter;

import com.selrobex.common.io.ByteReader;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Datatype;

import java.io.IOException;

/**
 * Compares two serialized literal values of known datatypes.
 *
 */
interface BytewiseFixedTypeComparator {
    /**
     * Reads one value from each reader and compares them.
     *
     * @param theLeft the reader of the left value
     * @param theRight the reader of the right value
     * @param theLeftDatatype the datatype of the left value
     * @param theRightDatatype the datatype of the right value
     * @return the comparison result, or an error if the values cannot be compared
     */
    ValueOrError.Int compare(final ByteReader theLeft, final ByteReader theRight, Datatype theLeftDatatype, Datatype theRightDatatype) throws IOException;
}
