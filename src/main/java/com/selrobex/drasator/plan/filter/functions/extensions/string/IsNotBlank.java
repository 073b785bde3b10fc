/*
 * Evaluates to a boolean literal telling whether one string literal has some non-whitespace
 * content, via StringUtils.isNotBlank after the assertStringLiteral check.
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

public final class IsNotBlank extends AbstractFunction implements StringFunction {
    protected IsNotBlank() {
        super(1, StringVocabulary.isNotBlank.toString());
    }

    private IsNotBlank(IsNotBlank other) {
        super(other);
    }

    @Override
    public String getDescription() {
        return "Returns true if the string is not empty and does not consist solely of whitespace.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... values) {
        // A non-string argument yields Error rather than false, before the cast below can run.
        if (!assertStringLiteral(values[0])) {
            return ValueOrError.Error;
        }

        String str = ((Literal) values[0]).label();

        // This is the inverse of IsBlank: "a" and " a " give true, while "", " " and "\t" give
        // false.
        return ValueOrError.General.of(Values.literal(StringUtils.isNotBlank(str)));
    }

    @Override
    public IsNotBlank copy() {
        return new IsNotBlank(this);
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return StringVocabulary.isNotBlank.toString();
    }
}
