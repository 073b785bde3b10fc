/*
 * Defines a two-argument filter function that keeps the last characters of a string.
 * internalEvaluate needs a string literal and then an integer literal, converts the second with
 * Literal.intValue and calls StringUtils.right. The result is returned as a literal, and any other
 * argument kinds give ValueOrError.Error. copy, accept and toString mirror the sibling functions.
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

public final class Right extends AbstractFunction implements StringFunction, ReturnsString {
    protected Right() {
        // The 2 covers the input string and the count of characters to keep.
        super(2, new String[]{StringVocabulary.right.toString()});
    }

    private Right(final Right copy) {
        super(copy);
    }

    @Override
    public String getDescription() {
        return "Extracts a specified number of characters from the right side of a string.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... arguments) {
        if (assertStringLiteral(arguments[0]) && assertIntegerLiteral(arguments[1])) {
            String input = ((Literal) arguments[0]).label();
            int length = Literal.intValue((Literal) arguments[1]);

            // e.g. "abcdef" with 2 gives "ef". A length at or beyond the input's size returns the
            // whole string, and a negative length gives an empty string.
            return ValueOrError.General.of(Values.literal(StringUtils.right(input, length)));
        }
        return ValueOrError.Error;
    }

    @Override
    public Right copy() {
        return new Right(this);
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        // The visitor overload is picked by the static type Right.
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return StringVocabulary.right.toString();
    }
}
