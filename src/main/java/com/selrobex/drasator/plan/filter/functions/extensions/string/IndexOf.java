/*
 * Filter function taking two or three arguments that returns, as a literal, the index of the first
 * occurrence of a substring, or -1 when it is absent. The first two arguments must be string
 * literals. With an optional numeric third argument, the search starts at that position instead of
 * zero. The switch on the argument count picks the StringUtils.indexOf overload, and any count the
 * switch does not handle yields ValueOrError.Error.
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

public class IndexOf extends AbstractFunction implements StringFunction {

    protected IndexOf() {
        // Range.closed(2, 3) gives an inclusive range of allowed argument counts, where the other
        // functions pass a fixed integer.
        super(Range.closed(2, 3), StringVocabulary.indexOf.toString());
    }

    private IndexOf(IndexOf orig) {
        super(orig);
    }

    @Override
    public String getDescription() {
        return "Returns the index of the first occurrence of the specified substring in the given string.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... args) {
        if (!assertStringLiteral(args[0]) || !assertStringLiteral(args[1])) {
            return ValueOrError.Error;
        }

        String str = ((Literal) args[0]).label();
        String searchSequence = ((Literal) args[1]).label();

        switch (args.length) {
            case 2:
                // With two arguments the search starts at index 0, so ("aabaabaa", "b") gives 2.
                return ValueOrError.General.of(Values.literal(StringUtils.indexOf(str, searchSequence)));
            case 3:
                // The third argument is only checked when present, so a non-numeric start position
                // returns Error even when both strings are valid.
                if (!assertNumericLiteral(args[2])) {
                    return ValueOrError.Error;
                }
                int startPosition = Literal.intValue(((Literal) args[2]));
                // For ("aabaabaa", "b", 3) the search skips the 'b' at index 2 and returns 5, an
                // index counted from the start of the whole string. A negative start is treated as
                // 0.
                return ValueOrError.General.of(Values.literal(StringUtils.indexOf(str, searchSequence, startPosition)));
            default:
                return ValueOrError.Error;
        }
    }

    @Override
    public IndexOf copy() {
        return new IndexOf(this);
    }

    @Override
    public void accept(ExpressionVisitor v) {
        v.visit(this);
    }

    @Override
    public String toString() {
        return StringVocabulary.indexOf.toString();
    }
}
