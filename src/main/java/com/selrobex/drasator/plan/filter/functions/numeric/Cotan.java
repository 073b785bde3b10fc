/*
 * Evaluates the cotangent of one numeric literal, read as radians, as the reciprocal of Math.tan.
 * It takes the usual path: a numeric-literal check, conversion to double and a wrapped result,
 * with conversion failures turned into ValueOrError.Error. getOpString reuses toString.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import static com.drasator.stark.Literal.doubleValue;
import static com.drasator.stark.Values.literal;

/**
 * <p>Returns the cotangent of its argument.</p>
 *
 */
public final class Cotan extends AbstractFunction implements MathFunction {
	public Cotan() {
		super(1, MathVocabulary.cotan.toString(), LeviathanFunctions.cotan.toString());
	}

	private Cotan(Cotan theExpr) {
		super(theExpr);
	}

	@Override
	public String getDescription() {
		return "Calculates the cotangent of an angle in radians.";
	}

	@Override
	protected ValueOrError internalEvaluate(Value... theArgs) {
		try {
			if (!assertNumericLiteral(theArgs[0])) {

				return ValueOrError.Error;
			}
			Literal aArg = (Literal) theArgs[0];
			// Floating-point division does not throw, so 0 gives Infinity and -0.0 gives
			// -Infinity, and the catch only covers conversion failures. Example: pi/4 gives about
			// 1.0.
			return ValueOrError.General.of(literal(1 / Math.tan(doubleValue(aArg))));
		} catch (ArithmeticException | NumberFormatException e) {

			return ValueOrError.Error;
		}
	}

	/**
	 * @return The op string for this operator
	 */
	public String toString() {
		return "cotan";
	}

	/**
	 * @return The op string for this operator
	 */
	public String getOpString() {
		return toString();
	}

	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public Cotan copy() {
		return new Cotan(this);
	}
}
