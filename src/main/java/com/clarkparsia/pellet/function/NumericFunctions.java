/*
 * Builds the numeric built-in evaluators as ValueFunction instances over a FunctionArgs list.
 * Binary operations fold left over all arguments: at each step the running result and the next
 * argument are promoted to a common kind, and the visitor for that kind is applied. Unary
 * operations dispatch on the Java class of their single argument, and the trigonometric ones
 * always work on doubles. Each result becomes a typed literal through ValueFunction.literal. Any
 * exception that ValueFunction.eval catches, such as a division by zero, yields no value.
 */
package com.clarkparsia.pellet.function;

import com.clarkparsia.pellet.api.term.builtins.Functions;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.UnaryOperator;

/**
 * The SWRL numeric built-ins: arithmetic on promoted numbers, rounding, and the trigonometric functions.
 */
public final class NumericFunctions {

	private NumericFunctions() {
	}

	private static FunctionEvaluator binary(final Functions theFunction, final NumericPromotion.NumericVisitor<Number> theOperation) {
		return new ValueFunction(theFunction, theArgs -> {
			// Folds left from the first argument. For add(1, 2.5, 3), the integer 1 and the
			// decimal 2.5 promote to decimals and give 3.5, then 3.5 and 3 give 6.5. A single
			// argument comes back unchanged.
			Number aResult = theArgs.getNumber(0);
			for (int i = 1; i < theArgs.size(); i++) {
				// A new promotion is made at each step because promote overwrites the pair and the
				// rank held in the object.
				final NumericPromotion aPromotion = new NumericPromotion();
				aPromotion.promote(aResult, theArgs.getNumber(i));
				aResult = aPromotion.accept(theOperation);
			}
			return ValueFunction.literal(aResult);
		});
	}

	/**
	 * Adapts three lambdas to a visitor. Integers and decimals get their own exact operation.
	 * Floats are widened to double, computed, and narrowed back to float, so float inputs still
	 * give a float literal.
	 */
	private static NumericPromotion.NumericVisitor<Number> operation(final BiFunction<BigInteger, BigInteger, Number> theIntegers, final BiFunction<BigDecimal, BigDecimal, Number> theDecimals,
	                                                                 final BinaryOperator<Double> theDoubles) {
		return new NumericPromotion.NumericVisitor<Number>() {
			@Override
			public Number visit(final BigInteger theFirst, final BigInteger theSecond) {
				return theIntegers.apply(theFirst, theSecond);
			}

			@Override
			public Number visit(final BigDecimal theFirst, final BigDecimal theSecond) {
				return theDecimals.apply(theFirst, theSecond);
			}

			@Override
			public Number visit(final Float theFirst, final Float theSecond) {
				return theDoubles.apply(theFirst.doubleValue(), theSecond.doubleValue()).floatValue();
			}

			@Override
			public Number visit(final Double theFirst, final Double theSecond) {
				return theDoubles.apply(theFirst, theSecond);
			}
		};
	}

	/**
	 * Dispatches on the Java class of the one argument. Any class other than BigInteger,
	 * BigDecimal or Float, including Double, goes to the double operation.
	 */
	private static FunctionEvaluator unary(final Functions theFunction, final UnaryOperator<BigInteger> theIntegers, final UnaryOperator<BigDecimal> theDecimals,
	                                       final UnaryOperator<Double> theDoubles) {
		return new ValueFunction(theFunction, theArgs -> {
			final Number aNumber = theArgs.getNumber(0);
			final Number aResult;
			if (aNumber instanceof BigInteger) {
				aResult = theIntegers.apply((BigInteger) aNumber);
			}
			else if (aNumber instanceof BigDecimal) {
				aResult = theDecimals.apply((BigDecimal) aNumber);
			}
			else if (aNumber instanceof Float) {
				// Computed as a double, then narrowed, so the literal keeps the float type.
				aResult = theDoubles.apply(aNumber.doubleValue()).floatValue();
			}
			else {
				aResult = theDoubles.apply(aNumber.doubleValue());
			}
			return ValueFunction.literal(aResult);
		});
	}

	private static FunctionEvaluator trigonometric(final Functions theFunction, final UnaryOperator<Double> theOperation) {
		// The result is always a double, whatever the argument's kind, so sin of the integer 0
		// yields the double 0.0.
		return new ValueFunction(theFunction, theArgs -> ValueFunction.literal(theOperation.apply(theArgs.getNumber(0).doubleValue())));
	}

	public static final FunctionEvaluator ADD = binary(Functions.ADD, operation(BigInteger::add, BigDecimal::add, Double::sum));

	public static final FunctionEvaluator SUBTRACT = binary(Functions.SUBTRACT, operation(BigInteger::subtract, BigDecimal::subtract, (a, b) -> a - b));

	public static final FunctionEvaluator MULTIPLY = binary(Functions.MULTIPLY, operation(BigInteger::multiply, BigDecimal::multiply, (a, b) -> a * b));

	/**
	 * For exact kinds, division always gives a decimal. Integers are converted to decimals and
	 * divided at 34 significant digits, so 1 / 3 gives 0.3333… rather than 0. DECIMAL128 keeps
	 * non-terminating quotients from throwing.
	 */
	public static final FunctionEvaluator DIVIDE = binary(Functions.DIVIDE,
	                                                      operation((a, b) -> new BigDecimal(a).divide(new BigDecimal(b), MathContext.DECIMAL128),
	                                                                (a, b) -> a.divide(b, MathContext.DECIMAL128), (a, b) -> a / b));

	/**
	 * Truncates toward zero for every kind. BigInteger.divide and divideToIntegralValue both do,
	 * and the double branch casts the quotient through long, so -7 div 2 gives -3.
	 */
	public static final FunctionEvaluator INTEGER_DIVIDE = binary(Functions.INTEGER_DIVIDE,
	                                                              operation(BigInteger::divide, (a, b) -> a.divideToIntegralValue(b), (a, b) -> (double) (long) (a / b)));

	/**
	 * Both remainder and % keep the sign of the dividend, so mod(-7, 3) gives -1 and mod(7, -3)
	 * gives 1.
	 */
	public static final FunctionEvaluator MOD = binary(Functions.MOD, operation(BigInteger::remainder, BigDecimal::remainder, (a, b) -> a % b));

	/**
	 * The exponent must fit in an int: intValueExact throws otherwise, and also for a fractional
	 * decimal such as 0.5, and eval turns that into no value. A negative exponent on integers
	 * switches to decimals, so pow(2, -2) gives the decimal 0.25. A non-negative one stays exact,
	 * so pow(2, 10) gives the integer 1024.
	 */
	public static final FunctionEvaluator POW = binary(Functions.POW,
	                                                   operation((a, b) -> b.signum() < 0 ? new BigDecimal(a).pow(b.intValueExact(), MathContext.DECIMAL128) : a.pow(b.intValueExact()),
	                                                             (a, b) -> b.signum() < 0 ? a.pow(b.intValueExact(), MathContext.DECIMAL128) : a.pow(b.intValueExact()), Math::pow));

	public static final FunctionEvaluator ABS = unary(Functions.ABS, BigInteger::abs, BigDecimal::abs, Math::abs);

	public static final FunctionEvaluator UNARY_MINUS = unary(Functions.UNARY_MINUS, BigInteger::negate, BigDecimal::negate, a -> -a);

	public static final FunctionEvaluator UNARY_PLUS = unary(Functions.UNARY_PLUS, a -> a, a -> a, a -> a);

	/**
	 * Integers are already whole, so every rounding operation returns them unchanged. Decimals are
	 * set to scale 0 with the matching rounding mode, so ceiling of 2.1 gives 3 and of -2.1 gives
	 * -2.
	 */
	public static final FunctionEvaluator CEILING = unary(Functions.CEILING, a -> a, a -> a.setScale(0, RoundingMode.CEILING), Math::ceil);

	/**
	 * FLOOR rounds toward negative infinity, so floor of -2.1 gives -3 for decimals and doubles
	 * alike.
	 */
	public static final FunctionEvaluator FLOOR = unary(Functions.FLOOR, a -> a, a -> a.setScale(0, RoundingMode.FLOOR), Math::floor);

	/**
	 * Decimals round ties away from zero through HALF_UP, so 2.5 gives 3. For doubles and floats,
	 * Math.round returns a long, which is widened back to double here.
	 */
	public static final FunctionEvaluator ROUND = unary(Functions.ROUND, a -> a, a -> a.setScale(0, RoundingMode.HALF_UP), a -> (double) Math.round(a));

	/**
	 * Ties go to the even neighbour for both kinds, so 2.5 gives 2 and 3.5 gives 4, through
	 * HALF_EVEN for decimals and Math.rint for doubles.
	 */
	public static final FunctionEvaluator ROUND_HALF_TO_EVEN = unary(Functions.ROUND_HALF_TO_EVEN, a -> a, a -> a.setScale(0, RoundingMode.HALF_EVEN), Math::rint);

	public static final FunctionEvaluator SIN = trigonometric(Functions.SIN, Math::sin);

	public static final FunctionEvaluator COS = trigonometric(Functions.COS, Math::cos);

	public static final FunctionEvaluator TAN = trigonometric(Functions.TAN, Math::tan);
}
