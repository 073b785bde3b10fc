/*
 * Counts occurrences of the second string literal inside the first using StringUtils.countMatches
 * and returns the count as a literal rather than a boolean. Matches do not overlap: counting "aa"
 * in "aaaa" gives 2, not 3, and an empty search string gives 0.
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

public final class CountMatches extends AbstractFunction implements StringFunction {

    protected CountMatches() {
        super(2, StringVocabulary.countMatches.toString());
    }

    private CountMatches(CountMatches orig) {
        super(orig);
    }

    @Override
    public String getDescription() {
        return "Counts the number of occurrences of a substring in a string.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... args) {
        // Both arguments must pass the string-literal check; otherwise evaluation returns
        // ValueOrError.Error instead of a count.
        if (!assertStringLiteral(args[0]) || !assertStringLiteral(args[1])) {
            return ValueOrError.Error;
        }
        String str = ((Literal) args[0]).label();
        String sequence = ((Literal) args[1]).label();
        return ValueOrError.General.of(Values.literal(StringUtils.countMatches(str, sequence)));
    }

    @Override
    public CountMatches copy() {
        return new CountMatches(this);
    }

    @Override
    public void accept(ExpressionVisitor v) {
        v.visit(this);
    }

    @Override
    public String toString() {
        return StringVocabulary.countMatches.toString();
    }
}
