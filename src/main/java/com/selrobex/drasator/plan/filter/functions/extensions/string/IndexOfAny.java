/*
 * Finds the first position in the first string literal that holds any character from the second,
 * via StringUtils.indexOfAny, and returns it as a literal, or -1 when none occurs. The second
 * argument is a character set, not a substring: for ("zzabyycdxx", "by") the scan passes z, z and
 * a and stops at 'b', giving 3.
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

public final class IndexOfAny extends AbstractFunction implements StringFunction {

    protected IndexOfAny() {
        super(2, StringVocabulary.indexOfAny.toString());
    }

    private IndexOfAny(IndexOfAny orig) {
        super(orig);
    }

    @Override
    public String getDescription() {
        return "Returns the index of the first occurrence of any character in the given set of characters within the specified string.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... args) {
        // A non-string argument in either position returns ValueOrError.Error.
        if (!assertStringLiteral(args[0]) || !assertStringLiteral(args[1])) {
            return ValueOrError.Error;
        }
        String str = ((Literal) args[0]).label();
        String searchChars = ((Literal) args[1]).label();
        return ValueOrError.General.of(Values.literal(StringUtils.indexOfAny(str, searchChars)));
    }

    @Override
    public IndexOfAny copy() {
        return new IndexOfAny(this);
    }

    @Override
    public void accept(ExpressionVisitor v) {
        v.visit(this);
    }

    @Override
    public String toString() {
        return StringVocabulary.indexOfAny.toString();
    }
}
