/*
 * Evaluates a logarithm of a numeric literal. With one argument it returns the natural logarithm
 * from Math.log; with a second argument, that argument is taken as the base and the work goes to
 * the static computeLogarithm, which Log also calls. Arguments that are not numeric literals, a
 * base of 1 or a base that is not positive, and parse or arithmetic exceptions all yield
 * ValueOrError.Error.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.selrobex.drasator.plan.filter.functions.XPathMathFunctions;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import org.apache.commons.math.util.MathUtils;

import shadow.com.google.common.google.common.collect.Range;

/**
 * <p>
 * Computes the natural logarithm (base e) of a number. Optional second parameter can be used to compute the logarithm with an arbitrary base.
 * <p>
 */
public final class Ln extends AbstractFunction implements MathFunction {

    /**
     * Create a new function expression
     */
    public Ln() {
        // Accepts one or two arguments and registers three names, including the math vocabulary
        // "log", so that name means the natural logarithm here.
        super(Range.closed(1, 2),
              new String[] {MathVocabulary.log.toString(),
                            XPathMathFunctions.log.toString(),
                            LeviathanFunctions.ln.toString()});
    }

    /**
     * Copy constructor
     *
     * @param theExpr the expression to copy
     */
    public Ln(final Ln theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Computes the natural logarithm (base e) of a number." +
               "Optional second parameter can be used to compute the logarithm with an arbitrary base.";
    }

    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        try {

            // The first argument is checked before it is cast, because a non-numeric value cannot
            // be read as a double.
            if (!assertNumericLiteral(theArgs[0])) {
                return ValueOrError.Error;
            }

            Literal aArg = (Literal) theArgs[0];

            // A second argument changes the meaning from natural log to a logarithm in the given
            // base.
            if (theArgs.length > 1) {
                if (!assertNumericLiteral(theArgs[1])) {
                    return ValueOrError.Error;
                }

                Literal aArg2 = (Literal) theArgs[1];

                return computeLogarithm(aArg, aArg2);
            }

            // Math.log follows IEEE rules: log(0) is -Infinity and the log of a negative number is
            // NaN, and these come back as literals, not errors.
            return ValueOrError.General.of(Values.literal(Math.log(Literal.doubleValue(aArg))));
        }
        catch (ArithmeticException | NumberFormatException theE) {
            return ValueOrError.Error;
        }
    }

    /**
     * Returns the logarithm of arg in the given base; the base is read and checked before arg is
     * converted. Commons Math MathUtils.log(base, x) computes ln(x) / ln(base), so base 2 and arg
     * 8 give 3.0.
     */
    public static ValueOrError computeLogarithm(Literal arg, Literal base) {
        double aBase = Literal.doubleValue(base);

        // ln(1) is 0 and would be the divisor, and the logarithm of a base that is not positive is
        // NaN or -Infinity, so these bases are rejected.
        if (aBase == 1 || aBase <= 0) {
            return ValueOrError.Error;
        }

        double aArg = Literal.doubleValue(arg);

        // MathUtils.log takes the base first and the value second, which is the reverse of this
        // method's parameter order.
        return ValueOrError.General.of(Values.literal(MathUtils.log(aBase, aArg)));
    }

    @Override
    public String getOpString() {
        return "ln";
    }

    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public Ln copy() {
        return new Ln(this);
    }
}
