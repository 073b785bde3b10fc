/*
 * Exposes StringUtils.containsNone as a two-argument boolean filter function over string literals.
 * The second argument is treated as a set of characters, not as substrings: ("abc", "xz") yields
 * true, while ("abc", "zc") yields false because 'c' occurs in the first string.
 */
package com.selrobex.drasator.plan.filter.functions.extensions.string;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.string.StringFunction;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import org.apache.commons.lang3.StringUtils;

public final class ContainsNone extends AbstractFunction implements StringFunction {

    /**
     * Passes the base class an argument count of two and the name from
     * StringVocabulary.containsNone, the same name toString returns.
     */
    protected ContainsNone() {
        super(2, StringVocabulary.containsNone.toString());
    }

    private ContainsNone(ContainsNone orig) {
        super(orig);
    }

    @Override
    public String getDescription() {
        return "Checks if a string does not contain any of the specified substrings.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... args) {
        // If either argument fails the string-literal check, evaluation returns
        // ValueOrError.Error, so the Literal casts below only ever see checked values.
        if (!assertStringLiteral(args[0]) || !assertStringLiteral(args[1])) {
            return ValueOrError.Error;
        }
        String str = ((Literal) args[0]).label();
        String invalidChars = ((Literal) args[1]).label();
        return ValueOrError.General.of(Values.literal(StringUtils.containsNone(str, invalidChars)));
    }

    @Override
    public ContainsNone copy() {
        return new ContainsNone(this);
    }

    @Override
    public void accept(ExpressionVisitor v) {
        v.visit(this);
    }

    @Override
    public String toString() {
        return StringVocabulary.containsNone.toString();
    }
}
