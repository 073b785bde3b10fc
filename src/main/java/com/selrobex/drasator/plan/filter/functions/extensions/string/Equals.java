/*
 * Case-sensitive string equality as a two-argument boolean filter function, delegating to
 * StringUtils.equals on the two literal labels. ("abc", "abc") is true and ("abc", "ABC") is
 * false.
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

public final class Equals extends AbstractFunction implements StringFunction {

    protected Equals() {
        super(2, StringVocabulary.equals.toString());
    }

    private Equals(Equals orig) {
        super(orig);
    }

    @Override
    public String getDescription() {
        return "Compares two strings for equality, returning true if they are equal and false otherwise.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... args) {
        // If either operand is not a string literal, evaluation returns ValueOrError.Error rather
        // than false.
        if (!assertStringLiteral(args[0]) || !assertStringLiteral(args[1])) {
            return ValueOrError.Error;
        }
        String str = ((Literal) args[0]).label();
        String suffix = ((Literal) args[1]).label();
        return ValueOrError.General.of(Values.literal(StringUtils.equals(str, suffix)));
    }

    @Override
    public Equals copy() {
        return new Equals(this);
    }

    @Override
    public void accept(ExpressionVisitor v) {
        v.visit(this);
    }

    @Override
    public String toString() {
        return StringVocabulary.equals.toString();
    }
}
