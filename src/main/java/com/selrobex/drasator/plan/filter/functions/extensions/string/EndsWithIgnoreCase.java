/*
 * Boolean filter function that tests whether the first string literal ends with the second,
 * comparing case-insensitively through StringUtils.endsWithIgnoreCase. ("Report.PDF", ".pdf") is
 * true, ("Report.PDF", "pdf.") is false, and an empty suffix matches any string.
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

public final class EndsWithIgnoreCase extends AbstractFunction implements StringFunction {

    protected EndsWithIgnoreCase() {
        super(2, StringVocabulary.endsWithIgnoreCase.toString());
    }

    private EndsWithIgnoreCase(EndsWithIgnoreCase orig) {
        super(orig);
    }

    @Override
    public String getDescription() {
        return "Checks if a string ends with a specified suffix, ignoring case differences.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... args) {
        // Both the subject and the suffix must be string literals; otherwise evaluation returns
        // ValueOrError.Error.
        if (!assertStringLiteral(args[0]) || !assertStringLiteral(args[1])) {
            return ValueOrError.Error;
        }
        String str = ((Literal) args[0]).label();
        String suffix = ((Literal) args[1]).label();
        return ValueOrError.General.of(Values.literal(StringUtils.endsWithIgnoreCase(str, suffix)));
    }

    @Override
    public EndsWithIgnoreCase copy() {
        return new EndsWithIgnoreCase(this);
    }

    @Override
    public void accept(ExpressionVisitor v) {
        v.visit(this);
    }

    @Override
    public String toString() {
        return StringVocabulary.endsWithIgnoreCase.toString();
    }
}
