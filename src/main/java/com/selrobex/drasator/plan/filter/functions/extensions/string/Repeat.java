/*
 * Defines a two-argument filter function that joins a string to itself a given number of times.
 * internalEvaluate needs a string literal and then an integer literal. It converts the second with
 * Literal.intValue and hands both to Strings.repeat, wrapping the output as a literal. Mismatched
 * argument kinds yield ValueOrError.Error instead.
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

import shadow.com.google.common.google.common.base.Strings;

public final class Repeat extends AbstractFunction implements StringFunction, ReturnsString {
    protected Repeat() {
        // The 2 registered here matches the string and the count read in internalEvaluate.
        super(2, new String[]{StringVocabulary.repeat.toString()});
    }

    private Repeat(final Repeat copy) {
        super(copy);
    }

    @Override
    public String getDescription() {
        return "Repeats the input string a specified number of times.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... arguments) {
        // Order is fixed, string first and count second; e.g. "ab" with 3 gives "ababab". A
        // negative count is not checked here, so its handling is left to Strings.repeat.
        if (assertStringLiteral(arguments[0]) && assertIntegerLiteral(arguments[1])) {
            String input = ((Literal) arguments[0]).label();
            int count = Literal.intValue((Literal) arguments[1]);

            return ValueOrError.General.of(Values.literal(Strings.repeat(input, count)));
        }
        return ValueOrError.Error;
    }

    @Override
    public Repeat copy() {
        return new Repeat(this);
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        // The visitor overload is picked by the static type Repeat, so each function class needs
        // its own accept.
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return StringVocabulary.repeat.toString();
    }
}
