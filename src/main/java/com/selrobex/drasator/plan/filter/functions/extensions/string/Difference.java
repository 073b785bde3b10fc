/*
 * Returns what remains of the second string from the first position where it stops matching the
 * first, via StringUtils.difference. For ("abcde", "abxyz") the strings agree on "ab" and diverge
 * at index 2, so the result is "xyz"; identical inputs give "". The result depends on argument
 * order, since only the tail of the second string is returned: ("abxyz", "abcde") gives "cde".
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

public final class Difference extends AbstractFunction implements StringFunction, ReturnsString {

    protected Difference() {
        super(2, StringVocabulary.difference.toString());
    }

    private Difference(Difference orig) {
        super(orig);
    }

    @Override
    public String getDescription() {
        return "Compares two strings, and returns the portion where they differ.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... args) {
        // A non-string argument in either position returns ValueOrError.Error.
        if (!assertStringLiteral(args[0]) || !assertStringLiteral(args[1])) {
            return ValueOrError.Error;
        }
        String str1 = ((Literal) args[0]).label();
        String str2 = ((Literal) args[1]).label();
        return ValueOrError.General.of(Values.literal(StringUtils.difference(str1, str2)));
    }

    @Override
    public Difference copy() {
        return new Difference(this);
    }

    @Override
    public void accept(ExpressionVisitor v) {
        v.visit(this);
    }

    @Override
    public String toString() {
        return StringVocabulary.difference.toString();
    }
}
