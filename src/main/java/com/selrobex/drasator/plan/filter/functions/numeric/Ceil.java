/*
 * Rounds one literal up to the nearest whole value and keeps its type family. Integer datatypes
 * come back as INTEGER, DOUBLE and FLOAT keep their own types, and DECIMAL stays a BigDecimal. Any
 * other datatype is read as a long and labelled DECIMAL. An ArithmeticException or
 * NumberFormatException while reading or rounding becomes Error.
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

public final class Ceil extends AbstractFunction implements MathFunction {

    public static final String NAME = "CEIL";

    public Ceil() {
        super(1, NAME, XPathFunctions.ceil.toString(), "http://www.w3.org/2003/11/swrlb#ceiling");
    }

    public Ceil(Expression theArg) {
        this();
        mArgs = new Expression[]{theArg};
    }

    private Ceil(Ceil theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Rounds a number up to the nearest integer.";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... theArgs) {
        try {
            // Checks only for a literal, not a numeric one. A non-numeric literal reaches the
            // final else branch, and a NumberFormatException from reading it becomes Error.
            if (!assertLiteral(theArgs[0])) {
                return ValueOrError.Error;
            }
            Literal aArg = (Literal) theArgs[0];

            Datatype aDatatype = aArg.datatype();

            Value aResult;

            // Every datatype that EvalUtil treats as an integer comes back as INTEGER. The ceiling
            // of a whole long is the same value, so 7 stays 7.
            if (EvalUtil.isIntegerDatatype(aDatatype)) {
                aResult = Values.literal((long) Math.ceil(Literal.longValue(aArg)), Datatype.INTEGER);
            }
            else if (aDatatype == Datatype.DOUBLE) {
                // The sign is kept, so -2.5 rounds to -2.0 and 2.1 rounds to 3.0.
                aResult = Values.literal(Math.ceil(Literal.doubleValue(aArg)));
            }
            else if (aDatatype == Datatype.DECIMAL) {
                // The decimal is converted to double before rounding, so 2.1 becomes a BigDecimal
                // of 3.
                aResult = Values.literal(new BigDecimal(Math.ceil(Literal.decimalValue(aArg).doubleValue())));
            }
            else if (aDatatype == Datatype.FLOAT) {
                // Math.ceil widens the float to double, and the cast back keeps the FLOAT type,
                // e.g. 1.2f gives 2.0f.
                aResult = Values.literal((float) Math.ceil(Literal.floatValue(aArg)));
            }
            else {
                aResult = Values.literal((long) Math.ceil(Literal.longValue(aArg)), Datatype.DECIMAL);
            }

            return ValueOrError.General.of(aResult);
        } catch (ArithmeticException | NumberFormatException e) {
            return ValueOrError.Error;
        }
    }

    @Override
    public String getOpString() {
        return NAME;
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    public Ceil copy() {
        return new Ceil(this);
    }
}
