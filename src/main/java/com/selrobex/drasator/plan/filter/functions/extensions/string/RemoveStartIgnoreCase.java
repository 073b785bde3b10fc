/*
 * Defines a two-argument filter function that strips a leading prefix from a string, ignoring
 * case. internalEvaluate checks that both arguments are string literals, reads their labels and
 * passes them to StringUtils.removeStartIgnoreCase. The result is wrapped as a new literal, and
 * any other argument kind yields ValueOrError.Error. toString prints the same vocabulary name the
 * constructor registers.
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

public final class RemoveStartIgnoreCase extends AbstractFunction implements StringFunction, ReturnsString {
    protected RemoveStartIgnoreCase() {
        // The 2 matches the two arguments internalEvaluate reads: the input, then the prefix.
        super(2, new String[]{StringVocabulary.removeStartIgnoreCase.toString()});
    }

    private RemoveStartIgnoreCase(final RemoveStartIgnoreCase copy) {
        super(copy);
    }

    @Override
    public String getDescription() {
        return "Removes the specified substring from the start of the input string, ignoring case.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... arguments) {
        if (assertStringLiteral(arguments[0]) && assertStringLiteral(arguments[1])) {
            String input = ((Literal) arguments[0]).label();
            String substring = ((Literal) arguments[1]).label();

            return ValueOrError.General.of(Values.literal(StringUtils.removeStartIgnoreCase(input, substring)));
        }
        return ValueOrError.Error;
    }

    @Override
    public RemoveStartIgnoreCase copy() {
        return new RemoveStartIgnoreCase(this);
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return StringVocabulary.removeStartIgnoreCase.toString();
    }
}
