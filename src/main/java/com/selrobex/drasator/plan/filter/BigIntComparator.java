/*
 * Orders two integer literals by numeric value, returning an Int result, or the Error value
 * instead of throwing. When either side is a BigIntegerLiteral, both sides are compared as
 * BigInteger, so no magnitude is lost. Otherwise both are read as long, which the assertion
 * expects of the literal classes listed in isLongLiteral.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Literal;
import com.drasator.stark.impl.BigIntegerLiteral;
import com.drasator.stark.impl.ByteLiteral;
import com.drasator.stark.impl.GenericIntegerLiteral;
import com.drasator.stark.impl.IntLiteral;
import com.drasator.stark.impl.IntegerLiteral;
import com.drasator.stark.impl.LongIntegerLiteral;
import com.drasator.stark.impl.LongLiteral;
import com.drasator.stark.impl.ShortLiteral;
import com.drasator.stark.impl.TypedLiteral;

import shadow.com.google.common.google.common.primitives.Longs;

/**
 * Compares integer literals by value.
 *
 */
class BigIntComparator implements FixedTypeComparator {
    
    /**
     * Lists the literal classes that the long path is expected to handle. It is checked only
     * inside the assertion, so with assertions disabled any other literal still reaches
     * Literal.longValue.
     */
    private static boolean isLongLiteral(Literal l) {
        return l instanceof ByteLiteral
               || l instanceof ShortLiteral
               || l instanceof IntLiteral
               || l instanceof LongLiteral
               || l instanceof LongIntegerLiteral
               || l instanceof IntegerLiteral
               || l instanceof GenericIntegerLiteral
               || l instanceof TypedLiteral;
        
    }

    private static boolean isBigIntLiteral(Literal l) {
        return l instanceof BigIntegerLiteral;
    }
    
	/**
	 * Compares the two literals as BigInteger values if either of them is a big integer literal, otherwise compares them
	 * as long values. Values that cannot be parsed yield an error.
	 */
	@Override
	public ValueOrError.Int compare(final Literal theLeft, final Literal theRight) {
		try {
            // One BigIntegerLiteral on either side is enough to pick this path, for example a
            // BigIntegerLiteral 2^70 against an IntLiteral 5.
            if (isBigIntLiteral(theLeft) || isBigIntLiteral(theRight)) {
                return ValueOrError.Int.normalize(Literal.integerValue(theLeft).compareTo(Literal.integerValue(theRight)));
            }
            else {
                assert isLongLiteral(theLeft) && isLongLiteral(theRight)
                       : "literal values must be interpretable as longs without precision loss";
                return ValueOrError.Int.normalize(Longs.compare(Literal.longValue(theLeft), Literal.longValue(theRight)));
            }
		}
		catch (NumberFormatException e) {
			// A value that fails to parse yields Error rather than an exception.
			LOGGER.debug("Error parsing literal as BigInteger", e);
			return ValueOrError.Int.Error;
		}
	}
}
