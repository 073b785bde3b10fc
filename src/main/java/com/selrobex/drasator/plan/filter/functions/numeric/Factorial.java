/*
 * Computes the factorial of one whole-valued numeric literal that is not negative, and returns it
 * in the argument's datatype family. Each datatype branch first checks that the value is whole and
 * at least zero, converts it to an int, and passes it to the private int-based helper. Overflow in
 * that helper surfaces as an ArithmeticException, which internalEvaluate maps to
 * ValueOrError.Error, as it does for conversion failures.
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

import java.math.BigDecimal;
import java.math.RoundingMode;

import shadow.com.google.common.google.common.math.DoubleMath;

import static com.drasator.stark.Datatype.DECIMAL;
import static com.drasator.stark.Datatype.DOUBLE;
import static com.drasator.stark.Datatype.FLOAT;
import static com.drasator.stark.Literal.doubleValue;
import static com.drasator.stark.Literal.floatValue;
import static com.drasator.stark.Literal.intValue;
import static com.drasator.stark.Values.literal;

/**
 * <p>Returns the Factorial of its argument.</p>
 *
 */
public final class Factorial extends AbstractFunction implements MathFunction {

	public Factorial() {
		super(1, MathVocabulary.factorial.toString(), LeviathanFunctions.factorial.toString());
	}

	private Factorial(Factorial theExpr) {
		super(theExpr);
	}

	@Override
	public String getDescription() {
		return "Calculates the factorial of a given number.";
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
			// A negative integer fails this test. Since its datatype is not double, decimal or
			// float, it matches none of the later branches either.
			if (EvalUtil.isIntegerDatatype(aDatatype) && intValue(aArg) >= 0) {
				aResult = literal(factorial(intValue(aArg)));
			}
			else if (aDatatype == DOUBLE && DoubleMath.isMathematicalInteger(doubleValue(aArg)) && doubleValue(aArg) >= 0) {
				// roundToInt with UNNECESSARY throws ArithmeticException when the value is not
				// whole or lies outside int range. The whole-number check above leaves only the
				// range case. Example: 5.0 gives 120.0.
				aResult = literal(factorial(DoubleMath.roundToInt(doubleValue(aArg), RoundingMode.UNNECESSARY)).doubleValue());
			}
			else if (aDatatype == DECIMAL && DoubleMath.isMathematicalInteger(doubleValue(aArg)) && doubleValue(aArg) >= 0) {
				// The decimal is read through doubleValue, and the int product is rebuilt as a
				// BigDecimal from a double. So 4.0 as a decimal gives 24.
				aResult = literal(new BigDecimal(factorial(DoubleMath.roundToInt(doubleValue(aArg), RoundingMode.UNNECESSARY)).doubleValue()));
			}
			else if (aDatatype == FLOAT && floatValue(aArg) == Math.round(floatValue(aArg)) && floatValue(aArg) >= 0) {
				// The whole-number test compares the float with its rounded value, while the
				// conversion to int reads the argument again as a double.
				aResult = literal(factorial(DoubleMath.roundToInt(doubleValue(aArg), RoundingMode.UNNECESSARY)).floatValue());
			}

			return ValueOrError.General.of(aResult);
		} catch (ArithmeticException | NumberFormatException e) {
			return ValueOrError.Error;
		}
	}

	/**
	 * Starts at 2, so 0 and 1 both give 1. A product beyond int range throws
	 * ArithmeticException, which the caller turns into Error.
	 */
	private Integer factorial(Integer theVal) {
		int aResult = 1;
		// An int result stops at 12: 12! is 479001600, but 13! is 6227020800, which is past
		// Integer.MAX_VALUE, so 13 and above throw. Example: 5 multiplies 2, 3, 4 and 5 to give
		// 120.
		for (int i = 2; i <= theVal && aResult != 0; i++) {
			aResult = Math.multiplyExact(aResult, i);
		}
		return aResult;
	}

	/**
	 * @return The op string for this operator
	 */
	public String toString() {
		return "factorial";
	}

	/**
	 * @return The op string for this operator
	 */
	public String getOpString() {
		// Delegates to toString so both methods report the same name.
		return toString();
	}

	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public Factorial copy() {
		return new Factorial(this);
	}
}
