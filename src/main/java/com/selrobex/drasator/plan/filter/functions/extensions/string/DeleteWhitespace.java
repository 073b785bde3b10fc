/*
 * One-argument string function that strips every Character.isWhitespace character from a string
 * literal through StringUtils.deleteWhitespace, anywhere in the string and not only at the ends. "
 * a b\tc " becomes "abc", input without whitespace comes back equal, and an all-whitespace string
 * becomes empty.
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

public final class DeleteWhitespace extends AbstractFunction implements StringFunction, ReturnsString {

    protected DeleteWhitespace() {
        super(1, StringVocabulary.deleteWhitespace.toString());
    }

    private DeleteWhitespace(DeleteWhitespace orig) {
        super(orig);
    }

    @Override
    public String getDescription() {
        return "Removes all whitespace characters from a string.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... args) {
        // A non-string argument returns ValueOrError.Error instead of a string.
        if (!assertStringLiteral(args[0])) {
            return ValueOrError.Error;
        }
        String str = ((Literal) args[0]).label();
        return ValueOrError.General.of(Values.literal(StringUtils.deleteWhitespace(str)));
    }

    @Override
    public DeleteWhitespace copy() {
        return new DeleteWhitespace(this);
    }

    @Override
    public void accept(ExpressionVisitor v) {
        v.visit(this);
    }

    @Override
    public String toString() {
        return StringVocabulary.deleteWhitespace.toString();
    }
}
