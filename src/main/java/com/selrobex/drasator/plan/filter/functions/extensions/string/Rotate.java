/*
 * Defines a two-argument filter function that cyclically shifts the characters of a string.
 * internalEvaluate reads a string literal and an integer shift, converts the shift with
 * Literal.intValue and delegates to StringUtils.rotate. The result is returned as a new literal,
 * and any other argument kinds produce ValueOrError.Error. copy, accept and toString follow the
 * sibling functions.
 */
package com.selrobex.drasator.plan.filter.functions.extensions.string;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.ReturnsString;
import com.selrobex.drasator.plan.filter.functions.string.StringFunction;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import org.apache.commons.lang3.StringUtils;

public final class Rotate extends AbstractFunction implements StringFunction, ReturnsString {
    protected Rotate() {
        // The 2 covers the input string and the shift amount.
        super(2, new String[]{StringVocabulary.rotate.toString()});
    }

    private Rotate(final Rotate copy) {
        super(copy);
    }

    @Override
    public String getDescription() {
        return "Rotates the elements of a list or characters in a string by a specified number of positions.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... arguments) {
        if (assertStringLiteral(arguments[0]) && assertIntegerLiteral(arguments[1])) {
            String input = ((Literal) arguments[0]).label();
            int shift = Literal.intValue((Literal) arguments[1]);

            // A positive shift moves characters to the right and a negative one to the left, and
            // the shift is taken modulo the length. E.g. "abcde" with 7 acts as 2 and gives
            // "deabc", and with -1 it gives "bcdea".
            return ValueOrError.General.of(Values.literal(StringUtils.rotate(input, shift)));
        }
        return ValueOrError.Error;
    }

    @Override
    public Rotate copy() {
        return new Rotate(this);
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        // The visitor overload is picked by the static type Rotate.
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return StringVocabulary.rotate.toString();
    }
}
