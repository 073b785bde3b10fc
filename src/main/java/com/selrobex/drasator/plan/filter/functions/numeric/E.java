/*
 * Supplies Euler's number when called with no argument, or e raised to a numeric literal when
 * called with one. The superclass is given a closed range of zero to one arguments.
 * internalEvaluate branches on how many values arrive: for none it returns a shared precomputed
 * constant, and for one it computes Math.pow. Conversion failures map to ValueOrError.Error.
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

import java.util.Collections;
import java.util.List;

import shadow.com.google.common.google.common.collect.Range;

import static com.drasator.stark.Literal.doubleValue;
import static com.drasator.stark.Values.literal;

/**
 * Returns e, or e^x when given an argument
 *
 */
public final class E extends AbstractFunction implements MathFunction {

	/**
	 * Built once and returned for every zero-argument call, so that case does no computation or
	 * allocation.
	 */
	private static final ValueOrError e = ValueOrError.General.of(literal(Math.E));

	protected E() {
		this(Collections.<Expression>emptyList());
	}

	protected E(final List<Expression> theArgs) {
		super(theArgs, Range.closed(0,1), MathVocabulary.e.toString(), LeviathanFunctions.e.toString(), XPathMathFunctions.exp.toString(), "http://jena.hpl.hp.com/ARQ/function#e");
	}

	public E(final E theFunction) {
		super(theFunction);
	}

	@Override
	public String getDescription() {
		return "Returns the mathematical constant e (Euler's number).";
	}

	@Override
	protected ValueOrError internalEvaluate(Value... theArgs) {
		// Zero values means the call had no argument. The range given to the superclass allows at
		// most one, so index 0 is the only other case.
		if (theArgs.length == 0) {
			return e;
		}
		if (!assertNumericLiteral(theArgs[0])) {
			return ValueOrError.Error;
		}

		Literal aRight = (Literal) theArgs[0];

		try {
			// Example: 1 gives Math.E itself, 2.718281828459045, and 2 gives about 7.389. Large
			// exponents overflow to Infinity without throwing.
			return ValueOrError.General.of(literal(Math.pow(Math.E, doubleValue(aRight))));
		}
		catch (ArithmeticException | NumberFormatException e) {
			// Inside this catch block the name e refers to the caught exception, which hides the
			// static field of the same name.
			return ValueOrError.Error;
		}
	}

	public String getOpString() {
		return "E";
	}

	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public E copy() {
		return new E(this);
	}
}
