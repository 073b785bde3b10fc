/*
 * Cubes one numeric literal and keeps its datatype family. Integer types are multiplied as ints
 * with overflow checks, doubles go through Math.pow, decimals use BigDecimal multiplication, and
 * floats are multiplied in float. Overflow or conversion failure comes back as ValueOrError.Error
 * rather than as an exception.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import static com.drasator.stark.Datatype.DECIMAL;
import static com.drasator.stark.Datatype.DOUBLE;
import static com.drasator.stark.Datatype.FLOAT;
import static com.drasator.stark.Literal.decimalValue;
import static com.drasator.stark.Literal.doubleValue;
import static com.drasator.stark.Literal.floatValue;
import static com.drasator.stark.Literal.intValue;
import static com.drasator.stark.Values.literal;

/**
 * <p>Returns the cube of its argument.</p>
 *
 */
public final class Cube extends AbstractFunction implements MathFunction {
	public Cube() {
		super(1, MathVocabulary.pow3.toString(), LeviathanFunctions.cube.toString());
	}

	private Cube(Cube theExpr) {
		super(theExpr);
	}

	@Override
	public String getDescription() {
		return "Calculates the cube of a number.";
	}

	@Override
	protected ValueOrError internalEvaluate(Value... theArgs) {
		try {
			if (!assertNumericLiteral(theArgs[0])) {
				return ValueOrError.Error;
			}
			Literal aArg = (Literal) theArgs[0];
			Literal aResult = null;
			Datatype aDatatype = aArg.datatype();
			// The integer test is checked before the other branches, so any datatype EvalUtil
			// counts as integer takes the checked int path.
			if (EvalUtil.isIntegerDatatype(aDatatype)) {
				// multiplyExact throws ArithmeticException on int overflow, and the catch below
				// turns it into Error. For example, 1290 cubes to 2146689000, which fits. 1291
				// would give 2151685171, which is above Integer.MAX_VALUE, so it yields Error.
				aResult = literal(Math.multiplyExact(Math.multiplyExact(intValue(aArg), intValue(aArg)), intValue(aArg)));
			}
			else if (aDatatype == DOUBLE) {
				aResult = literal(Math.pow(doubleValue(aArg), 3));
			}
			else if (aDatatype == DECIMAL) {
				// BigDecimal multiplication is exact, so the scales add up: 1.5 cubed is 3.375.
				aResult = literal(decimalValue(aArg).multiply(decimalValue(aArg)).multiply(decimalValue(aArg)));
			}
			else if (aDatatype == FLOAT) {
				// Float multiplication overflows to Infinity instead of throwing, so large floats
				// do not reach the catch.
				aResult = literal(floatValue(aArg) * floatValue(aArg) * floatValue(aArg));
			}
			return ValueOrError.General.of(aResult);
		} catch (ArithmeticException | NumberFormatException e) {
			return ValueOrError.Error;
		}
	}

	/**
	 * @return The op string for this operator
	 */
	public String toString() {
		return "cube";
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
	public Cube copy() {
		return new Cube(this);
	}
}
