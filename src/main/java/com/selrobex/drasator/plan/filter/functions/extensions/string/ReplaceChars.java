/*
 * Defines a three-argument filter function that translates individual characters of a string.
 * internalEvaluate takes three string literals, the input, the characters to find and their
 * replacements. It passes the labels to StringUtils.replaceChars and wraps the output as a
 * literal. Any non-string argument returns ValueOrError.Error, and toString reports the registered
 * vocabulary name.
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

public final class ReplaceChars extends AbstractFunction implements StringFunction, ReturnsString {
    protected ReplaceChars() {
        // Arity 3 matches the input, search and replace labels read in internalEvaluate.
        super(3, new String[]{StringVocabulary.replaceChars.toString()});
    }

    private ReplaceChars(final ReplaceChars copy) {
        super(copy);
    }

    @Override
    public String getDescription() {
        return "Replaces all occurrences of specified characters with other characters in the input string.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... arguments) {
        if (assertStringLiteral(arguments[0])
            && assertStringLiteral(arguments[1])
            && assertStringLiteral(arguments[2])
        ) {
            String input = ((Literal) arguments[0]).label();
            String search = ((Literal) arguments[1]).label();
            String replace = ((Literal) arguments[2]).label();

            // Characters are mapped by position: the n-th character of search becomes the n-th
            // character of replace, and search characters with no partner are deleted. E.g.
            // "hello" with "lo" and "L" gives "heLL", since l becomes L and o is dropped.
            return ValueOrError.General.of(Values.literal(StringUtils.replaceChars(input, search, replace)));
        }
        return ValueOrError.Error;
    }

    @Override
    public ReplaceChars copy() {
        return new ReplaceChars(this);
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return StringVocabulary.replaceChars.toString();
    }
}
