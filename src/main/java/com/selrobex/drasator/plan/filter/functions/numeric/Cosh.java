/*
 * Evaluates the hyperbolic cosine of one numeric literal through Math.cosh. Unlike Cos, it has no
 * constructor that takes an argument expression. Evaluation checks for a numeric literal, converts
 * it to a double and wraps the result, and it maps conversion failures to ValueOrError.Error.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.DrasatorFunctions;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import static com.drasator.stark.Literal.doubleValue;
import static com.drasator.stark.Values.literal;

/**
 * <p>Returns the hyperbolic Cosine of its argument.</p>
 *
 */
public final class Cosh extends AbstractFunction implements MathFunction {
	public Cosh() {
		// Answers to three names, including the literal tag:drasator:api:cosh form.
		super(1, MathVocabulary.cosh.toString(), DrasatorFunctions.cosh.toString(), "tag:drasator:api:cosh");
	}

	private Cosh(Cosh theExpr) {
		super(theExpr);
	}

	@Override
	public String getDescription() {
		return "Calculates the hyperbolic cosine of a value.";
	}

	@Override
	protected ValueOrError internalEvaluate(Value... theArgs) {
		try {
			if (!assertNumericLiteral(theArgs[0])) {
				return ValueOrError.Error;
			}
			Literal aArg = (Literal) theArgs[0];
			// Example: 0 gives 1.0. For magnitudes past roughly 710 the double overflows to
			// Infinity, which comes back as a value, not as an error.
			return ValueOrError.General.of(literal(Math.cosh(doubleValue(aArg))));
		} catch (ArithmeticException | NumberFormatException e) {
			return ValueOrError.Error;
		}
	}

	/**
	 * @return The op string for this operator
	 */
	public String getOpString() {
		return "cosh";
	}

	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public Cosh copy() {
		return new Cosh(this);
	}
}
