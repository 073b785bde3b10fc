/*
 * Raises a base to an exponent by converting both literal arguments to double and delegating to
 * Math.pow, mapping invalid input to Error instead of throwing.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.selrobex.drasator.plan.filter.functions.XPathMathFunctions;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

public final class Pow extends AbstractFunction implements MathFunction {

    public Pow() {
        super(2, MathVocabulary.pow.toString(), XPathMathFunctions.pow.toString(), "http://www.w3.org/2003/11/swrlb#pow", LeviathanFunctions.pow.toString());
    }

    /**
     * Sets the operands directly, left as base and right as exponent, after the no-argument
     * constructor has fixed the arity of 2 and the names.
     */
    public Pow(final Expression theLeft, final Expression theRight) {
        this();
        mArgs = new Expression[]{theLeft, theRight};
    }

    private Pow(final Pow theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Returns the base to the exponent power, that is, base^exponent.";
    }

    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        // Both values must be literals, or the result is Error. The check is assertLiteral, not a
        // numeric test, so a non-numeric literal reaches the double conversion, and if that
        // conversion throws ArithmeticException or NumberFormatException the catch turns it into
        // Error.
        if (assertLiteral(theArgs[0]) && assertLiteral(theArgs[1])) {
            final Literal aLeft = (Literal) theArgs[0];
            final Literal aRight = (Literal) theArgs[1];
            try {
                // Example: 2 and 10 give 1024.0. Results follow Math.pow, so a negative base with
                // a fractional exponent, such as -8 and 0.5, comes back as NaN rather than Error.
                return ValueOrError.General.of(Values.literal(Math.pow(Literal.doubleValue(aLeft), Literal.doubleValue(aRight))));
            }
            catch (ArithmeticException | NumberFormatException e) {
                return ValueOrError.Error;
            }
        }
        return ValueOrError.Error;
    }

    @Override
    public String getOpString() {
        return "^";
    }

    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public Pow copy() {
        return new Pow(this);
    }
}
