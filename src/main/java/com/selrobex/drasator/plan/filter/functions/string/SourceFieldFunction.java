/*
 * A one-argument function named sourceField that never computes a value in a filter, because
 * internalEvaluate throws UnsupportedOperationException on every call. Its only working path is
 * getSourceFieldName, which reads the constant argument and returns that literal's lexical form.
 */
package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.Function;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import shadow.com.google.common.google.common.base.Preconditions;

public class SourceFieldFunction extends AbstractFunction implements StringFunction {

    public SourceFieldFunction() {
        super(1, "sourceField");
    }

    @Override
    protected ValueOrError internalEvaluate(Value... args) {

        throw new UnsupportedOperationException("sourceField() function only allowed in virtual graph mappings");
    }

    @Override
    public Function copy() {

        return new SourceFieldFunction();
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {

        theVisitor.visit(this);
    }

    public String getSourceFieldName() {

        // Both checks throw IllegalArgumentException with the same message. A caller therefore
        // cannot tell a non-constant argument apart from a constant that holds an error or a
        // non-literal value.
        Preconditions.checkArgument(getArg() instanceof Constant,"Argument to `sourceField()` must be a constant string.");
        ValueOrError value = ((Constant) getArg()).getValue();
        Preconditions.checkArgument(!value.isError() && value.value() instanceof Literal,"Argument to `sourceField()` must be a constant string.");
        return Value.lex(value.value());
    }

}
