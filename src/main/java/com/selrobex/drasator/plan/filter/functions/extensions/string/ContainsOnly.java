/*
 * Wraps StringUtils.containsOnly as a two-argument boolean filter function over string literals.
 * It yields true when every character of the first label appears somewhere in the second: ("abab",
 * "abc") is true, ("abz", "abc") is false, and an empty first string yields true.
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

public final class ContainsOnly extends AbstractFunction implements StringFunction {

    protected ContainsOnly() {
        super(2, StringVocabulary.containsOnly.toString());
    }

    private ContainsOnly(ContainsOnly orig) {
        super(orig);
    }

    @Override
    public String getDescription() {
        return "Checks if a string contains only the specified characters.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... args) {
        // A non-string argument in either position returns ValueOrError.Error before any cast to
        // Literal is attempted.
        if (!assertStringLiteral(args[0]) || !assertStringLiteral(args[1])) {
            return ValueOrError.Error;
        }
        String str = ((Literal) args[0]).label();
        String validChars = ((Literal) args[1]).label();
        return ValueOrError.General.of(Values.literal(StringUtils.containsOnly(str, validChars)));
    }

    @Override
    public ContainsOnly copy() {
        return new ContainsOnly(this);
    }

    @Override
    public void accept(ExpressionVisitor v) {
        v.visit(this);
    }

    @Override
    public String toString() {
        return StringVocabulary.containsOnly.toString();
    }
}
