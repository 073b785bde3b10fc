/*
 * Filter function that left-pads a string literal to a requested length, using spaces or a given
 * pad string. The constructor accepts two or three arguments. internalEvaluate checks the text and
 * the numeric size first, then branches on the argument count to call the matching
 * StringUtils.leftPad overload.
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

import shadow.com.google.common.google.common.collect.Range;

public final class LeftPad extends AbstractFunction implements StringFunction, ReturnsString {

    protected LeftPad() {
        super(Range.closed(2, 3), new String[]{StringVocabulary.leftPad.toString()});
    }

    private LeftPad(LeftPad theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Pads the left side of a string with a specified character to reach a given length.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... args) {
        if (!assertStringLiteral(args[0]) || !assertNumericLiteral(args[1])) {
            return ValueOrError.Error;
        }

        final String str = ((Literal) args[0]).label();
        // Size is the target total length, not the number of characters to add.
        final int size = Literal.intValue((Literal) args[1]);

        switch (args.length) {
            case 2:
                // Without a pad argument spaces are used, so "bat" with size 5 becomes "  bat". A
                // size no greater than the text length returns the text unchanged.
                return ValueOrError.General.of(Values.literal(StringUtils.leftPad(str, size)));
            case 3:
                if (!assertStringLiteral(args[2])) {
                    return ValueOrError.Error;
                }

                String padStr = ((Literal) args[2]).label();
                // A multi-character pad is repeated and cut to fit, so "bat", 8, "yz" gives
                // "yzyzybat". An empty pad string falls back to a space.
                return ValueOrError.General.of(Values.literal(StringUtils.leftPad(str, size, padStr)));
            default:
                return ValueOrError.Error;
        }
    }

    @Override
    public LeftPad copy() {
        return new LeftPad(this);
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return StringVocabulary.leftPad.toString();
    }
}
