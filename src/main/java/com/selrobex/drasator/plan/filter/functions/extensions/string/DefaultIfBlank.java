/*
 * String-returning function that substitutes the second argument when the first is blank, via
 * StringUtils.defaultIfBlank. Empty and whitespace-only input both count as blank, so ("  ",
 * "n/a") yields "n/a", while (" x ", "n/a") keeps " x " with no trimming. DefaultIfEmpty differs
 * here, since it keeps whitespace-only input.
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

public final class DefaultIfBlank extends AbstractFunction implements StringFunction, ReturnsString {

    protected DefaultIfBlank() {
        super(2, StringVocabulary.defaultIfBlank.toString());
    }

    private DefaultIfBlank(DefaultIfBlank orig) {
        super(orig);
    }

    @Override
    public String getDescription() {
        return "Returns a default string if the input string is blank.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... args) {
        // The fallback must itself be a string literal; a non-string in either position returns
        // ValueOrError.Error.
        if (!assertStringLiteral(args[0]) || !assertStringLiteral(args[1])) {
            return ValueOrError.Error;
        }
        String str = ((Literal) args[0]).label();
        String defaultStr = ((Literal) args[1]).label();
        return ValueOrError.General.of(Values.literal(StringUtils.defaultIfBlank(str, defaultStr)));
    }

    @Override
    public DefaultIfBlank copy() {
        return new DefaultIfBlank(this);
    }

    @Override
    public void accept(ExpressionVisitor v) {
        v.visit(this);
    }

    @Override
    public String toString() {
        return StringVocabulary.defaultIfBlank.toString();
    }
}
