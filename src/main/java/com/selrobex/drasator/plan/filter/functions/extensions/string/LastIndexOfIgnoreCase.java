/*
 * Filter function returning the position of the last case-insensitive occurrence of a substring,
 * with an optional start position for a backward search. It mirrors lastIndexOf: internalEvaluate
 * checks the two string arguments, then branches on the argument count. The constructor accepts
 * between 2 and 3 arguments.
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

import shadow.com.google.common.google.common.collect.Range;

public final class LastIndexOfIgnoreCase extends AbstractFunction implements StringFunction {
    protected LastIndexOfIgnoreCase() {
        super(Range.closed(2, 3), new String[]{StringVocabulary.lastIndexOfIgnoreCase.toString()});
    }

    private LastIndexOfIgnoreCase(LastIndexOfIgnoreCase expr) {
        super(expr);
    }

    @Override
    public String getDescription() {
        return "Finds the last index of a specified substring within a string, ignoring case.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... args) {
        // Both strings must be string literals whatever the count; a numeric first argument is an
        // error rather than being converted.
        if (!assertStringLiteral(args[0]) || !assertStringLiteral(args[1])) {
            return ValueOrError.Error;
        }

        final String str = ((Literal) args[0]).label();
        final String searchStr = ((Literal) args[1]).label();

        switch (args.length) {
            case 2: {
                // Case is ignored on both sides, so "aBcAbc" searched for "ABC" gives 3. No match
                // gives -1.
                return ValueOrError.General.of(Values.literal(StringUtils.lastIndexOfIgnoreCase(str, searchStr)));
            }
            case 3: {
                if (!assertNumericLiteral(args[2])) {
                    return ValueOrError.Error;
                }

                // The third argument must be numeric, and the backward search starts at this
                // index. So start 2 on the same text gives 0, because the match at 3 lies after
                // the start.
                final int startPos = Literal.intValue((Literal) args[2]);
                return ValueOrError.General.of(Values.literal(StringUtils.lastIndexOfIgnoreCase(str, searchStr, startPos)));
            }

            default:
                return ValueOrError.Error;
        }
    }

    @Override
    public LastIndexOfIgnoreCase copy() {
        return new LastIndexOfIgnoreCase(this);
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return StringVocabulary.lastIndexOfIgnoreCase.toString();
    }
}
