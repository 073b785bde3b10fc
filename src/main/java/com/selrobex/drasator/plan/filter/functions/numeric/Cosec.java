/*
 * Evaluates the cosecant of one numeric literal, read as radians, as the reciprocal of Math.sin.
 * It follows the same path as the other single-argument trigonometric functions: a numeric-literal
 * check, conversion to double, then a wrapped result. Conversion failures become
 * ValueOrError.Error, and toString and getOpString report the same name.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import shadow.com.google.common.google.common.collect.Lists;

import static com.drasator.stark.Literal.doubleValue;
import static com.drasator.stark.Values.literal;

/**
 * <p>Returns the cosecant of its argument.</p>
 *
 */
public final class Cosec extends AbstractFunction implements MathFunction {
	public Cosec() {
		super(1, MathVocabulary.cosec.toString(), LeviathanFunctions.cosec.toString());
	}

	public Cosec(Expression theArg) {
		this();

		setArgs(Lists.newArrayList(theArg));
	}

	private Cosec(Cosec theExpr) {
		super(theExpr);
	}

	@Override
	public String getDescription() {
		return "Calculates the cosecant of an angle in radians.";
	}

	@Override
	protected ValueOrError internalEvaluate(Value... theArgs) {
		try {
			if (!assertNumericLiteral(theArgs[0])) {
				return ValueOrError.Error;
			}
			Literal aArg = (Literal) theArgs[0];
			// Double division never throws, so the catch only covers conversion failures. An input
			// of 0 gives Infinity rather than Error. At pi, Math.sin returns about 1.22e-16, so
			// the result is roughly 8.2e15 instead of infinite.
			return ValueOrError.General.of(literal(1 / Math.sin(doubleValue(aArg))));
		} catch (ArithmeticException | NumberFormatException e) {
			return ValueOrError.Error;
		}
	}

	/**
	 * @return The op string for this operator
	 */
	public String toString() {
		return "cosec";
	}

	/**
	 * @return The op string for this operator
	 */
	public String getOpString() {
		// Delegates to toString so the operator string and the printed name cannot drift apart.
		return toString();
	}

	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public Cosec copy() {
		return new Cosec(this);
	}
}
