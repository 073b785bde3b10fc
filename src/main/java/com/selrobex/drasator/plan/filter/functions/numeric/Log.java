/*
 * Evaluates a logarithm whose default base is 10: with one numeric literal argument it returns
 * Math.log10 of it. With a second argument it calls Ln.computeLogarithm with that argument as the
 * base, so a two-argument call gives the same result as the two-argument Ln. Non-numeric arguments
 * and parse or arithmetic exceptions give ValueOrError.Error.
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

import shadow.com.google.common.google.common.collect.Range;

/**
 * <p>Computes the base 10 logarithm of a number.</p>
 *
 *
 */
public final class Log extends AbstractFunction implements MathFunction {

    /**
     * Create a new function expression
     */
    protected Log() {
        // Accepts one or two arguments and registers four names, including the math vocabulary
        // "log10"; the constructor is protected, unlike Ln's.
        super(Range.closed(1, 2),
                new String[] {MathVocabulary.log10.toString(),
                        XPathMathFunctions.log10.toString(),
                        LeviathanFunctions.log.toString(),
                              "http://www.w3.org/2003/11/swrlb#log10"});
    }

    /**
     * Copy constructor
     *
     * @param theExpr the expression to copy
     */
    public Log(final Log theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Computes the base 10 logarithm of a number.";
    }

    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        try {

            if (!assertNumericLiteral(theArgs[0])) {
                return ValueOrError.Error;
            }

            Literal aArg = (Literal) theArgs[0];

            // With an explicit base, the default base 10 is not used, so log(8, 2) is 3.0.
            if (theArgs.length > 1) {
                if (!assertNumericLiteral(theArgs[1])) {
                    return ValueOrError.Error;
                }

                Literal aArg2 = (Literal) theArgs[1];

                return Ln.computeLogarithm(aArg, aArg2);
            }

            // Math.log10(100) is 2.0; zero gives -Infinity and a negative value gives NaN, and
            // both are returned as literals.
            return ValueOrError.General.of(Values.literal(Math.log10(Literal.doubleValue(aArg))));
        }
        catch (ArithmeticException | NumberFormatException theE) {
            // Parse failures when the literals are read as doubles end up here as Error.
            return ValueOrError.Error;
        }
    }

    @Override
    public String getOpString() {
        return "log";
    }

    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public Log copy() {
        return new Log(this);
    }
}
