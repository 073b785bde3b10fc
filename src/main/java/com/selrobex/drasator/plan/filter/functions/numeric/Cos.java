/*
 * Evaluates the cosine of one numeric literal for filter expressions and treats the value as
 * radians. The function can be built bare or around a single argument expression. internalEvaluate
 * checks the value, converts it to a double and wraps the result of Math.cos, turning any
 * conversion failure into ValueOrError.Error. copy() goes through the private copying constructor,
 * and accept hands the node to a visitor.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.selrobex.drasator.plan.filter.functions.SWRLB;
import com.selrobex.drasator.plan.filter.functions.XPathMathFunctions;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import shadow.com.google.common.google.common.collect.Lists;

import static com.drasator.stark.Literal.doubleValue;
import static com.drasator.stark.Values.literal;

/**
 * <p>Returns the cos of its argument.</p>
 *
 */
public final class Cos extends AbstractFunction implements MathFunction {
	public Cos() {
		super(1, MathVocabulary.cos.toString(), XPathMathFunctions.cos.toString(), SWRLB.cos.toString(), LeviathanFunctions.cos.toString());
	}

	public Cos(Expression theArg) {
		this();

		// Wraps the single expression in a list because setArgs takes a list rather than one
		// expression.
		setArgs(Lists.newArrayList(theArg));
	}

	private Cos(Cos theExpr) {
		super(theExpr);
	}

	@Override
	public String getDescription() {
		return "Calculates the cosine of an angle in radians.";
	}

	@Override
	protected ValueOrError internalEvaluate(Value... theArgs) {
		try {
			if (!assertNumericLiteral(theArgs[0])) {
				return ValueOrError.Error;
			}
			// The cast holds only because the check above already returned Error for anything that
			// is not a numeric literal. For example, 0 gives 1.0, and an infinite input gives NaN
			// rather than an error.
			Literal aArg = (Literal) theArgs[0];
			return ValueOrError.General.of(literal(Math.cos(doubleValue(aArg))));
		} catch (ArithmeticException | NumberFormatException e) {
			return ValueOrError.Error;
		}
	}

	/**
	 * @return The op string for this operator
	 */
	public String getOpString() {
		return "COS";
	}

	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public Cos copy() {
		return new Cos(this);
	}
}
