/*
 * The inverse of IndexOfAny: returns the index of the first character in the first string literal
 * that does not appear in the second, via StringUtils.indexOfAnyBut, or -1 when every character is
 * in the set. For ("zzabyycdxx", "za") positions 0 to 2 are all in the set, so the result is 3,
 * the 'b'.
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

public final class IndexOfAnyBut extends AbstractFunction implements StringFunction {

    protected IndexOfAnyBut() {
        super(2, StringVocabulary.indexOfAnyBut.toString());
    }

    private IndexOfAnyBut(IndexOfAnyBut orig) {
        super(orig);
    }

    @Override
    public String getDescription() {
        return "Returns the index of the first occurrence of any character not in the given set of characters within the specified string.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... args) {
        // A non-string argument in either position returns ValueOrError.Error.
        if (!assertStringLiteral(args[0]) || !assertStringLiteral(args[1])) {
            return ValueOrError.Error;
        }
        String str = ((Literal) args[0]).label();
        String searchChars = ((Literal) args[1]).label();
        return ValueOrError.General.of(Values.literal(StringUtils.indexOfAnyBut(str, searchChars)));
    }

    @Override
    public IndexOfAnyBut copy() {
        return new IndexOfAnyBut(this);
    }

    @Override
    public void accept(ExpressionVisitor v) {
        v.visit(this);
    }

    @Override
    public String toString() {
        return StringVocabulary.indexOfAnyBut.toString();
    }
}
