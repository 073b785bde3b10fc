/*
 * Defines a three-argument filter function that rewrites only the first regular-expression match
 * in a string. internalEvaluate first confirms that every argument is a string literal. It then
 * reads the input, pattern and replacement labels and delegates to RegExUtils.replaceFirst,
 * returning the result as a literal. Visitor dispatch, copying and the printed name work as in the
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

import org.apache.commons.lang3.RegExUtils;

public final class ReplaceFirst extends AbstractFunction implements StringFunction, ReturnsString {
    protected ReplaceFirst() {
        super(3, new String[]{StringVocabulary.replaceFirst.toString()});
    }

    private ReplaceFirst(final ReplaceFirst copy) {
        super(copy);
    }

    @Override
    public String getDescription() {
        return "Replaces the first occurrence of a specified substring with another substring in the input string.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... arguments) {
        // Every argument is checked before any is cast, returning Error at the first non-string,
        // so the casts below only run after all checks have passed.
        for (Value arg : arguments) {
            if (!assertStringLiteral(arg)) {
                return ValueOrError.Error;
            }
        }
        String input = ((Literal) arguments[0]).label();
        String search = ((Literal) arguments[1]).label();
        String replace = ((Literal) arguments[2]).label();

        // The search is a regex and only its first match changes; e.g. "a1b2" with "[0-9]" and "#"
        // gives "a#b2".
        return ValueOrError.General.of(Values.literal(RegExUtils.replaceFirst(input, search, replace)));
    }

    @Override
    public ReplaceFirst copy() {
        return new ReplaceFirst(this);
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return StringVocabulary.replaceFirst.toString();
    }
}
