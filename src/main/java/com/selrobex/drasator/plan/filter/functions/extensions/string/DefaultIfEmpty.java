/*
 * Returns the first string literal unless it is empty, in which case it returns the second, via
 * StringUtils.defaultIfEmpty. Only zero-length input counts as empty: ("", "x") yields "x", but ("
 * ", "x") yields " ", which is where this differs from DefaultIfBlank. The class implements
 * ReturnsString, since its result is a string rather than a boolean.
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

public final class DefaultIfEmpty extends AbstractFunction implements StringFunction, ReturnsString {

    protected DefaultIfEmpty() {
        super(2, StringVocabulary.defaultIfEmpty.toString());
    }

    private DefaultIfEmpty(DefaultIfEmpty orig) {
        super(orig);
    }

    @Override
    public String getDescription() {
        return "Returns a default string if the string is empty.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... args) {
        // Non-string arguments in either position return ValueOrError.Error.
        if (!assertStringLiteral(args[0]) || !assertStringLiteral(args[1])) {
            return ValueOrError.Error;
        }
        String str = ((Literal) args[0]).label();
        String defaultStr = ((Literal) args[1]).label();
        return ValueOrError.General.of(Values.literal(StringUtils.defaultIfEmpty(str, defaultStr)));
    }

    @Override
    public DefaultIfEmpty copy() {
        return new DefaultIfEmpty(this);
    }

    @Override
    public void accept(ExpressionVisitor v) {
        v.visit(this);
    }

    @Override
    public String toString() {
        return StringVocabulary.defaultIfEmpty.toString();
    }
}
