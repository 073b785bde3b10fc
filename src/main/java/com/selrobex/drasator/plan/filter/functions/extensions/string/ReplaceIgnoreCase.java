/*
 * Defines a three-argument filter function that replaces every case-insensitive occurrence of a
 * plain substring. internalEvaluate requires three string literals, the input, search and
 * replacement, and hands their labels to StringUtils.replaceIgnoreCase. The output is returned as
 * a new literal, or ValueOrError.Error if any argument is not a string. copy and accept support
 * cloning and visitor traversal.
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

public final class ReplaceIgnoreCase extends AbstractFunction implements StringFunction, ReturnsString {
    protected ReplaceIgnoreCase() {
        // The 3 matches the three labels read in internalEvaluate.
        super(3, new String[]{StringVocabulary.replaceIgnoreCase.toString()});
    }

    private ReplaceIgnoreCase(final ReplaceIgnoreCase copy) {
        super(copy);
    }

    @Override
    public String getDescription() {
        return "Replaces all occurrences of a specified substring with another substring in the input string, ignoring case.";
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

            // Matching is literal text, not a regex, and covers every occurrence regardless of
            // case; e.g. "aBcABC" with "abc" and "x" gives "xx". An empty search leaves the input
            // unchanged.
            return ValueOrError.General.of(Values.literal(StringUtils.replaceIgnoreCase(input, search, replace)));
        }
        return ValueOrError.Error;
    }

    @Override
    public ReplaceIgnoreCase copy() {
        return new ReplaceIgnoreCase(this);
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * Prints the same vocabulary name registered in the constructor, so printed expressions name
     * the function consistently.
     */
    @Override
    public String toString() {
        return StringVocabulary.replaceIgnoreCase.toString();
    }
}
