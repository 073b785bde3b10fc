/*
 * Defines a three-argument filter function that replaces every match of a regular expression in a
 * string. internalEvaluate requires string literals for the input, the pattern and the
 * replacement. It runs RegExUtils.replacePattern and returns the output as a new literal, or
 * ValueOrError.Error if any argument is not a string. Copying, visitor dispatch and the printed
 * name follow the sibling functions.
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

import org.apache.commons.lang3.RegExUtils;

public final class ReplacePattern extends AbstractFunction implements StringFunction, ReturnsString {
    protected ReplacePattern() {
        // Arity 3 covers input, regex and replacement, in that order.
        super(3, new String[]{StringVocabulary.replacePattern.toString()});
    }

    private ReplacePattern(final ReplacePattern copy) {
        super(copy);
    }

    @Override
    public String getDescription() {
        return "Replaces all occurrences of a pattern in a string with a specified replacement.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... arguments) {
        if (assertStringLiteral(arguments[0])
            && assertStringLiteral(arguments[1])
            && assertStringLiteral(arguments[2])
        ) {
            String input = ((Literal) arguments[0]).label();
            String regex = ((Literal) arguments[1]).label();
            String replace = ((Literal) arguments[2]).label();

            // replacePattern compiles the regex with DOTALL, so "." also matches line breaks:
            // "a\nb" with "a.b" and "x" gives "x", whereas ReplaceAll would leave it unchanged. A
            // malformed regex throws rather than returning Error.
            String output = RegExUtils.replacePattern(input, regex, replace);
            return ValueOrError.General.of(Values.literal(output));
        }
        return ValueOrError.Error;
    }

    @Override
    public ReplacePattern copy() {
        return new ReplacePattern(this);
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return StringVocabulary.replacePattern.toString();
    }
}
