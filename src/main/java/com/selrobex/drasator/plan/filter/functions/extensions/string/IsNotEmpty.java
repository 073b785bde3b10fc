/*
 * Filter function that takes one string literal and yields a boolean literal saying whether it has
 * at least one character. The superclass hands the already-evaluated argument values to
 * internalEvaluate. copy, accept and toString let the planner duplicate the node, dispatch
 * visitors and print it under its vocabulary name.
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

public final class IsNotEmpty extends AbstractFunction implements StringFunction {
    protected IsNotEmpty() {
        super(1, new String[]{StringVocabulary.isNotEmpty.toString()});
    }

    private IsNotEmpty(IsNotEmpty expr) {
        super(expr);
    }

    @Override
    public String getDescription() {
        return "Returns true if the string is not empty.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... args) {
        // A non-string argument, such as a number, yields an error rather than false.
        if (!assertStringLiteral(args[0])) {
            return ValueOrError.Error;
        }

        final String str = ((Literal) args[0]).label();
        // Whitespace counts as content here, so a label of a single space gives true.
        return ValueOrError.General.of(Values.literal(StringUtils.isNotEmpty(str)));
    }

    @Override
    public IsNotEmpty copy() {
        return new IsNotEmpty(this);
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return StringVocabulary.isNotEmpty.toString();
    }
}
