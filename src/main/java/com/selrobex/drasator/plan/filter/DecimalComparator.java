/*
 * Orders two decimal literals by comparing their BigDecimal values, so scale is ignored and "2.0"
 * and "2.00" compare equal; a label that fails to parse yields Error.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Literal;

class DecimalComparator implements FixedTypeComparator {
    @Override
    public ValueOrError.Int compare(Literal theLeft, Literal theRight) {
        try {
            return ValueOrError.Int.normalize(Literal.decimalValue(theLeft)
                    .compareTo(Literal.decimalValue(theRight)));
        }
        catch (NumberFormatException e) {
            LOGGER.debug("Error parsing literal as decimal: {}", e.getMessage());

            return ValueOrError.Int.Error;
        }
    }
}
