/*
 * Keeps only the digit characters of a string literal, in their original order, by calling
 * StringUtils.getDigits, and returns them as one string. "abc123def4" yields "1234", and input
 * with no digits yields an empty string. The result stays a string, so "007" remains "007" rather
 * than becoming 7.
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

public final class Digits extends AbstractFunction implements StringFunction, ReturnsString {

    protected Digits() {
        super(1, StringVocabulary.digits.toString());
    }

    private Digits(Digits orig) {
        super(orig);
    }

    @Override
    public String getDescription() {
        return "Returns all the digits in a string concatenated.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... args) {
        // A non-string argument returns ValueOrError.Error.
        if (!assertStringLiteral(args[0])) {
            return ValueOrError.Error;
        }
        String str = ((Literal) args[0]).label();
        return ValueOrError.General.of(Values.literal(StringUtils.getDigits(str)));
    }

    @Override
    public Digits copy() {
        return new Digits(this);
    }

    @Override
    public void accept(ExpressionVisitor v) {
        v.visit(this);
    }

    @Override
    public String toString() {
        return StringVocabulary.digits.toString();
    }
}
