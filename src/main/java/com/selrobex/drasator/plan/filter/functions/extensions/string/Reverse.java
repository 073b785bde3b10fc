/*
 * Defines a one-argument filter function that reverses the characters of a string.
 * internalEvaluate accepts a single string literal, reverses its label with StringUtils.reverse
 * and wraps the result as a literal. Any other argument yields ValueOrError.Error. copy, accept
 * and toString follow the pattern shared with the sibling functions.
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

public final class Reverse extends AbstractFunction implements StringFunction, ReturnsString {
    protected Reverse() {
        // Arity 1, as internalEvaluate reads only arguments[0].
        super(1, new String[]{StringVocabulary.reverse.toString()});
    }

    private Reverse(final Reverse copy) {
        super(copy);
    }

    @Override
    public String getDescription() {
        return "Reverses the order of elements in the given string.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... arguments) {
        // The single check guards the cast below; e.g. "abc" becomes "cba", and an empty label
        // stays empty.
        if (assertStringLiteral(arguments[0])) {
            String input = ((Literal) arguments[0]).label();

            return ValueOrError.General.of(Values.literal(StringUtils.reverse(input)));
        }
        return ValueOrError.Error;
    }

    @Override
    public Reverse copy() {
        return new Reverse(this);
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        // The visitor overload is picked by the static type Reverse.
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return StringVocabulary.reverse.toString();
    }
}
