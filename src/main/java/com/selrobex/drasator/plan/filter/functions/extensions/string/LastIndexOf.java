/*
 * Filter function returning the integer position of the last occurrence of a substring, optionally
 * searching backward from a given start position. internalEvaluate receives already-evaluated
 * values and checks their types. It then picks the two- or three-argument StringUtils call
 * according to how many arguments there are.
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

public final class LastIndexOf extends AbstractFunction implements StringFunction {

    protected LastIndexOf() {
        // The closed range 2 to 3 matches the two cases handled in internalEvaluate; the default
        // branch errors for any other count.
        super(Range.closed(2, 3), new String[]{StringVocabulary.lastIndexOf.toString()});
    }

    private LastIndexOf(LastIndexOf theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Finds the last index of a specified substring within a string.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... args) {
        // Both strings are checked before the count is examined, so a wrong type in either one is
        // an error in both forms.
        if (!assertStringLiteral(args[0]) || !assertStringLiteral(args[1])) {
            return ValueOrError.Error;
        }

        final String sequence = ((Literal) args[0]).label();
        final String searchSequence = ((Literal) args[1]).label();

        switch (args.length) {
            case 2:
                // Not finding the substring yields -1, not an error. For "aabaabaa" and "b" the
                // result is 5.
                return ValueOrError.General.of(Values.literal(StringUtils.lastIndexOf(sequence, searchSequence)));
            case 3:
                if (!assertNumericLiteral(args[2])) {
                    return ValueOrError.Error;
                }

                Literal literal = (Literal) args[2];
                // The search runs backward from startPos, so start 4 on the same text gives 2. A
                // negative start gives -1.
                final int startPos = Literal.intValue(literal);
                return ValueOrError.General.of(Values.literal(StringUtils.lastIndexOf(sequence, searchSequence, startPos)));

            default:
                return ValueOrError.Error;
        }
    }

    @Override
    public LastIndexOf copy() {
        return new LastIndexOf(this);
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return StringVocabulary.lastIndexOf.toString();
    }
}
