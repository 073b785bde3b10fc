/*
 * Implements a filter-expression function that tests whether its first string argument begins with
 * the second, ignoring case. It extends the function base class, which is given the count 2 and
 * the function name and calls internalEvaluate with the argument values. The answer is returned as
 * a boolean literal.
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

/**
 * String function <code>startsWithIgnoreCase</code>
 *
 * "Checks if a string starts with a specified prefix, ignoring case differences."
 */
public final class StartsWithIgnoreCase extends AbstractFunction implements StringFunction {

    protected StartsWithIgnoreCase(){
        super(2, StringVocabulary.startsWithIgnoreCase.toString());
    }

    /**
     * Copy constructor backing copy(); state is copied by the base class.
     */
    private StartsWithIgnoreCase(final StartsWithIgnoreCase startsWithIgnoreCase){
        super(startsWithIgnoreCase);
    }

    @Override
    public String getDescription() { return "Checks if a string starts with a specified prefix, ignoring case differences."; }

    @Override
    protected ValueOrError internalEvaluate(Value... values) {
        // Every supplied value must be a string literal; a single non-string value makes the
        // result the error value.
        for (Value value : values) {
            if (!assertStringLiteral(value)) {
                return ValueOrError.Error;
            }
        }
        // Only the first two values are read, matching the count of 2 given to the base
        // constructor.
        String input = ((Literal) values[0]).label();
        String prefix = ((Literal) values[1]).label();
        // The comparison uses Apache Commons StringUtils, so "Hello" with prefix "he" gives true,
        // and any string starts with an empty prefix.
        return ValueOrError.General.of(Values.literal(StringUtils.startsWithIgnoreCase(input, prefix)));
    }

    @Override
    public StartsWithIgnoreCase copy() {
        return new StartsWithIgnoreCase(this);
    }

    @Override
    public void accept(ExpressionVisitor expressionVisitor) {
        expressionVisitor.visit(this);
    }

    @Override
    public String toString() { return StringVocabulary.startsWithIgnoreCase.toString(); }
}
