/*
 * Filter function returning the position of the n-th occurrence of a substring, counted from the
 * end of a string. The constructor fixes exactly three arguments: the text, the search string and
 * a numeric ordinal. internalEvaluate checks all three before StringUtils.lastOrdinalIndexOf does
 * the search.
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

public final class LastOrdinalIndexOf extends AbstractFunction implements StringFunction {
    protected LastOrdinalIndexOf() {
        super(3, new String[]{StringVocabulary.lastOrdinalIndexOf.toString()});
    }

    private LastOrdinalIndexOf(LastOrdinalIndexOf expr) {
        super(expr);
    }

    @Override
    public String getDescription() {
        return "Finds the n-th last index of within a string.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... args) {
        if (!assertStringLiteral(args[0]) || !assertStringLiteral(args[1]) || !assertNumericLiteral(args[2])) {
            return ValueOrError.Error;
        }

        final String str = ((Literal) args[0]).label();
        final String searchStr = ((Literal) args[1]).label();
        final int ordinal = Literal.intValue((Literal) args[2]);

        // Ordinal 1 gives the last match and 2 the one before it, so for "aabaabaa" and "a",
        // ordinal 2 gives 6. Ordinals below 1 or beyond the number of matches yield -1 rather than
        // an error.
        return ValueOrError.General.of(Values.literal(StringUtils.lastOrdinalIndexOf(str, searchStr, ordinal)));
    }

    @Override
    public LastOrdinalIndexOf copy() {
        return new LastOrdinalIndexOf(this);
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return StringVocabulary.lastOrdinalIndexOf.toString();
    }
}
