/*
 * Orders two float literals with Floats.compare, a total order where NaN sorts above all other
 * values and equals itself, and -0.0f sorts below 0.0f; unparseable labels yield Error.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Literal;

import shadow.com.google.common.google.common.primitives.Floats;

class FloatComparator implements FixedTypeComparator {

    @Override
    public ValueOrError.Int compare(Literal theLeft, Literal theRight) {
        try {
            return ValueOrError.Int.normalize(Floats.compare(Literal.floatValue(theLeft), Literal.floatValue(theRight)));
        }
        catch (NumberFormatException e) {
            LOGGER.debug("Error parsing literal as float: {}", e.getMessage());

            return ValueOrError.Int.Error;
        }
    }
}
