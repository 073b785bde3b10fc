/*
 * Filter function that extracts a substring given a start position and a length. It requires
 * exactly three arguments, a string followed by two integer literals, which internalEvaluate
 * checks. The extraction itself is done by StringUtils.mid.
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

public final class Mid extends AbstractFunction implements StringFunction, ReturnsString {

    protected Mid() {
        super(3, new String[]{StringVocabulary.mid.toString()});
    }

    private Mid(Mid theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Extracts a substring from a string, starting at a specified position and with a specified length.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... args) {
        // Unlike left and leftPad, the two counts here go through assertIntegerLiteral rather than
        // assertNumericLiteral.
        if (!assertStringLiteral(args[0]) || !assertIntegerLiteral(args[1]) || !assertIntegerLiteral(args[2])) {
            return ValueOrError.Error;
        }

        final String str = ((Literal) args[0]).label();
        final int position = Literal.intValue((Literal) args[1]);
        final int length = Literal.intValue((Literal) args[2]);

        // Position is zero-based and a negative position is treated as 0. For "abc", 1, 5 the
        // result is "bc", because the length is cut at the end of the text. A negative length
        // gives an empty string.
        return ValueOrError.General.of(Values.literal(StringUtils.mid(str, position, length)));
    }

    @Override
    public Mid copy() {
        return new Mid(this);
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return StringVocabulary.mid.toString();
    }
}
