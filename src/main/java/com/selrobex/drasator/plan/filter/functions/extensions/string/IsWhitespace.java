/*
 * Filter function that takes one string literal and yields a boolean literal saying whether it
 * contains only whitespace characters. The superclass supplies the evaluated argument to
 * internalEvaluate, and copy, accept and toString serve plan duplication, visitor dispatch and
 * printing under the vocabulary name.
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

public final class IsWhitespace extends AbstractFunction implements StringFunction {
    protected IsWhitespace() {
        super(1, new String[]{StringVocabulary.isWhitespace.toString()});
    }

    private IsWhitespace(IsWhitespace expr) {
        super(expr);
    }

    @Override
    public String getDescription() {
        return "Returns true if the string consists solely of whitespace characters.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... args) {
        if (!assertStringLiteral(args[0])) {
            return ValueOrError.Error;
        }

        final String str = ((Literal) args[0]).label();
        // An empty label gives true here, since it has no non-whitespace character, while
        // isNotEmpty gives false for it. A label made only of tabs and spaces also gives true.
        return ValueOrError.General.of(Values.literal(StringUtils.isWhitespace(str)));
    }

    @Override
    public IsWhitespace copy() {
        return new IsWhitespace(this);
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return StringVocabulary.isWhitespace.toString();
    }
}
