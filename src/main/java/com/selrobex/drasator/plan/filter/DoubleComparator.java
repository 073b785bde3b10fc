/*
 * Orders two double literals with Doubles.compare, a total order in which NaN sorts above every
 * other value and equals itself, and -0.0 sorts below 0.0; unparseable labels yield Error.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Literal;

import shadow.com.google.common.google.common.primitives.Doubles;

class DoubleComparator implements FixedTypeComparator {
    @Override
    public ValueOrError.Int compare(Literal theLeft, Literal theRight) {
        try {
            return ValueOrError.Int.normalize(Doubles.compare(Literal.doubleValue(theLeft), Literal.doubleValue(theRight)));
        }
        catch (NumberFormatException e) {
            LOGGER.debug("Error parsing literal as double: {}", e.getMessage());

            return ValueOrError.Int.Error;
        }
    }
}
