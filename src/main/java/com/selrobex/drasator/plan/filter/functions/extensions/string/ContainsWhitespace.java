/*
 * Single-argument boolean filter function that reports whether a string literal's label holds any
 * character that StringUtils.containsWhitespace counts as whitespace (Character.isWhitespace). "a
 * b" and "a\tb" give true, and "" gives false.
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

public final class ContainsWhitespace extends AbstractFunction implements StringFunction {

    /**
     * The arity is one, so internalEvaluate checks and reads only args[0].
     */
    protected ContainsWhitespace() {
        super(1, StringVocabulary.containsWhitespace.toString());
    }

    private ContainsWhitespace(ContainsWhitespace orig) {
        super(orig);
    }

    @Override
    public String getDescription() {
        return "Checks if a string contains any whitespace characters.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... args) {
        // A non-string argument produces ValueOrError.Error rather than a boolean.
        if (!assertStringLiteral(args[0])) {
            return ValueOrError.Error;
        }
        String str = ((Literal) args[0]).label();
        return ValueOrError.General.of(Values.literal(StringUtils.containsWhitespace(str)));
    }

    @Override
    public ContainsWhitespace copy() {
        return new ContainsWhitespace(this);
    }

    @Override
    public void accept(ExpressionVisitor v) {
        v.visit(this);
    }

    @Override
    public String toString() {
        return StringVocabulary.containsWhitespace.toString();
    }
}
