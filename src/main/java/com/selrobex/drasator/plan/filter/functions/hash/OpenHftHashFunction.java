/*
 * Base for filter functions that hash a literal's label with a 64-bit OpenHFT hash and return it
 * as short text. Subclasses supply only the hasher, name and copy; unlike the Guava-based
 * functions, any literal is hashed, not only strings.
 */
package com.selrobex.drasator.plan.filter.functions.hash;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import net.openhft.hashing.LongHashFunction;

import shadow.com.google.common.google.common.io.BaseEncoding;
import shadow.com.google.common.google.common.primitives.Longs;

public abstract class OpenHftHashFunction extends AbstractFunction implements HashFunction {
    /**
     * Base32hex, lowercase, no padding: the 8 hash bytes (64 bits) encode to ceil(64 / 5) = 13
     * characters.
     */
    private static final BaseEncoding BASE_ENCODING = BaseEncoding.base32Hex().omitPadding().lowerCase();

    protected OpenHftHashFunction(final String name) {
        super(1, name);
    }

    protected OpenHftHashFunction(final OpenHftHashFunction theFunc) {
        super(theFunc);
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        if (!assertLiteral(theArgs[0])) {
            return ValueOrError.Error;
        }

        final Literal aLiteral = (Literal) theArgs[0];
        // Longs.toByteArray writes the long big-endian, so the text starts from the hash's most
        // significant byte.
        final byte[] aBytes = Longs.toByteArray(getOpenHftHashFunction().hashChars(aLiteral.label()));
        return ValueOrError.General.of(Values.literal(BASE_ENCODING.encode(aBytes)));
    }

    protected abstract LongHashFunction getOpenHftHashFunction();
}
