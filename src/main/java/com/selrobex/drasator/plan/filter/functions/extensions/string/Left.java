/*
 * Filter function that returns the first n characters of a string literal as a new string literal.
 * It takes exactly two arguments, the text and a numeric count. internalEvaluate type-checks both
 * before StringUtils.left extracts the prefix.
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

public final class Left extends AbstractFunction implements StringFunction, ReturnsString {

    protected Left() {
        super(2, new String[]{StringVocabulary.left.toString()});
    }

    private Left(Left theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Extracts a specified number of characters from the left side of a string.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... args) {
        if (!assertStringLiteral(args[0]) || !assertNumericLiteral(args[1])) {
            return ValueOrError.Error;
        }

        final String str = ((Literal) args[0]).label();
        final int length = Literal.intValue((Literal) args[1]);

        // For "abc" and 2 the result is "ab". A count longer than the text returns the whole text,
        // and a negative count returns an empty string; neither case is an error.
        return ValueOrError.General.of(Values.literal(StringUtils.left(str, length)));
    }

    @Override
    public Left copy() {
        return new Left(this);
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return StringVocabulary.left.toString();
    }
}
