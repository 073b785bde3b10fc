/*
 * Negates a single numeric literal and keeps its numeric kind. Any integer-family type becomes a
 * plain integer, while double, decimal and float each stay in their own type. The constructor that
 * takes an expression fills the inherited argument array directly. copy goes through the private
 * copy constructor.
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
import com.drasator.stark.Values;

import java.math.BigDecimal;

/**
 * <p>
 * Represent the SPARQL <code>-</code> expression - negate a number.
 * </p>
 */

public final class UnaryMinus extends AbstractFunction implements MathFunction {
    public UnaryMinus() {
        super(1, new String[]{XPathFunctions.unary_minus.toString(),
                              "http://www.w3.org/2003/11/swrlb#unaryMinus"});
    }

    public UnaryMinus(Expression theArg) {
        this();
        // The no-arg constructor has already set the arity and names, so only the single argument
        // is stored here.
        mArgs = new Expression[] { theArg };
    }

    private UnaryMinus(final UnaryMinus theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Applies a unary minus to a numeric value, effectively negating it.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... theArgs) {
        try {
            if (!assertNumericLiteral(theArgs[0])) {
                return ValueOrError.Error;
            }

            Literal aArg = (Literal) theArgs[0];
            Datatype aDatatype = aArg.datatype();

            Value aResult = null;

            // Every integer subtype is negated through a long and tagged as plain integer, so
            // negating a short 5 gives -5 typed integer.
            if (EvalUtil.isIntegerDatatype(aDatatype)) {
                aResult = Values.literal(Literal.longValue(aArg) * -1L, Datatype.INTEGER);
            }
            else if (aDatatype == Datatype.DOUBLE) {
                aResult = Values.literal(Literal.doubleValue(aArg) * -1.0D);
            }
            else if (aDatatype == Datatype.DECIMAL) {
                // Decimal negation goes through BigDecimal, which keeps the scale, so 2.50 becomes
                // -2.50.
                aResult = Values.literal(Literal.decimalValue(aArg).multiply(new BigDecimal("-1")));
            }
            else if (aDatatype == Datatype.FLOAT) {
                aResult = Values.literal(Literal.floatValue(aArg) * -1.0f);
            }

            return ValueOrError.General.of(aResult);
        }
        catch (ArithmeticException|NumberFormatException e) {
            return ValueOrError.Error;
        }
    }

    @Override
    public String toString() {
        return "unaryMinus";
    }

    @Override
    public String getOpString() {
        return "unaryMinus";
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public UnaryMinus copy() {
        return new UnaryMinus(this);
    }


}
