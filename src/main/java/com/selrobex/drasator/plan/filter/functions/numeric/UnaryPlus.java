/*
 * Implements unary plus. A numeric literal of an integer type, or of double, decimal or float
 * type, is returned unchanged, and anything else gives the error value. It follows the same arity,
 * visitor and copy pattern as the negation function.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

/**
 * <p>
 * Represent the SPARQL <code>+</code> expression - returns a numeric value unchanged.
 * </p>
 */

public final class UnaryPlus extends AbstractFunction implements MathFunction {
    public UnaryPlus() {
        super(1, new String[]{XPathFunctions.unary_plus.toString(),
                              "http://www.w3.org/2003/11/swrlb#unaryPlus"});
    }

    /**
     * This is the public copy constructor, and copy() uses it to duplicate the expression.
     */
    public UnaryPlus(final UnaryPlus theExpr) {
        super(theExpr);
    }

    public UnaryPlus(Expression theArg) {
        this();
        mArgs = new Expression[] { theArg };
    }

    @Override
    public String getDescription() {
        return "Applies a unary plus to a numeric value, which does not change the value but can be used to ensure it is treated as a number.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... theArgs) {
        if (!assertNumericLiteral(theArgs[0])) {
            return ValueOrError.Error;
        }

        Literal aArg = (Literal) theArgs[0];
        Datatype aDatatype = aArg.datatype();

        // Only these four type groups pass. The literal object itself is returned, so its datatype
        // and lexical form are not normalized, and an integer written as 007 keeps that form.
        if (EvalUtil.isIntegerDatatype(aDatatype) ||
            aDatatype == Datatype.DOUBLE ||
            aDatatype == Datatype.DECIMAL ||
            aDatatype == Datatype.FLOAT) {
            return ValueOrError.General.of(aArg);
        }

        // This branch is reached when the numeric check passed but the datatype falls outside the
        // listed groups.
        return ValueOrError.Error;
    }

    @Override
    public String toString() {
        return "unaryPlus";
    }

    @Override
    public String getOpString() {
        return "unaryPlus";
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public UnaryPlus copy() {
        return new UnaryPlus(this);
    }


}
