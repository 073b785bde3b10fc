/*
 * Orders string literals by label, breaking ties on the language tag when both carry one; a plain
 * literal against a language-tagged one cannot be ordered and yields Error.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Literal;

class LangStringComparator implements FixedTypeComparator {
    @Override
    public ValueOrError.Int compare(Literal theLeft, Literal theRight) {
        if (theLeft.lang().isPresent()) {
            if (theRight.lang().isPresent()) {
                int aResult = theLeft.label().compareTo(theRight.label());

                // For example "chat"@en against "chat"@fr has equal labels, so "en" is compared
                // with "fr" and the result is negative.
                return ValueOrError.Int.normalize(aResult == 0 ? theLeft.lang().get().compareTo(theRight.lang().get()) : aResult);
            }
        }
        else if (!theRight.lang().isPresent()){
            return ValueOrError.Int.normalize(theLeft.label().compareTo(theRight.label()));
        }

        // if either is a language literal but both aren't, we have an error
        return ValueOrError.Int.Error;
    }
}
