package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.selrobex.drasator.plan.filter.functions.datetime.CalendarUtils;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.XMLDatatypes;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import static com.drasator.stark.Datatype.DECIMAL;
import static com.drasator.stark.Datatype.DOUBLE;
import static com.drasator.stark.Datatype.DURATION_DAYTIME;
import static com.drasator.stark.Datatype.DURATION_YEARMONTH;
import static com.drasator.stark.Datatype.FLOAT;
import static com.drasator.stark.Datatype.INTEGER;
import static com.drasator.stark.Literal.decimalValue;
import static com.drasator.stark.Literal.doubleValue;
import static com.drasator.stark.Literal.floatValue;
import static com.drasator.stark.Literal.longValue;
import static com.drasator.stark.Values.literal;

/**
 * <div class='note relation'> When arguments are {@link Datatype#DOUBLE}, the result is {@link Datatype#DOUBLE} </div>
 *
 * <div class='note relation'> When arguments are {@link Datatype#DECIMAL}, the result is {@link Datatype#DECIMAL} </div>
 *
 * <p>Perform numeric division.</p>
 *
 */
public final class Divide extends AbstractFunction implements MathFunction {

	/**
	 * The operator
	 */
	public static final String OP = "/";

	public Divide() {
		// The arity is two. It is registered under the XPath divide IRI and the SWRL built-in
		// divide.
		super(2, XPathFunctions.divide.toString(), "http://www.w3.org/2003/11/swrlb#divide");
	}

	public Divide(Expression theLeft, Expression theRight) {
		this();
		mArgs = new Expression[]{theLeft, theRight};
	}

	private Divide(Divide theExpr) {
		super(theExpr);
	}

	@Override
	public String getDescription() {
		return "Divides one numeric or duration value by another numeric value, returning the quotient.";
	}

	@Override
	protected ValueOrError internalEvaluate(Value... theArgs) {
		// Both sides must be literals; the numeric and duration checks follow.
		if (!assertLiteral(theArgs[0]) || !assertLiteral(theArgs[1])) {
			return ValueOrError.Error;
		}
		Literal aLeft = (Literal) theArgs[0];
		Literal aRight = (Literal) theArgs[1];
		Datatype aLeftDatatype = aLeft.datatype();
		Datatype aRightDatatype = aRight.datatype();
		// Numeric division happens only when both sides are numeric. Otherwise a duration on the
		// left is tried.
		if (XMLDatatypes.isNumericDatatype(aLeftDatatype) && XMLDatatypes.isNumericDatatype(aRightDatatype)) {
			try {
				Literal aResult = null;
				switch (getCommonDatatype(aLeftDatatype, aRightDatatype)) {
					case INTEGER:
						aResult = literal(longValue(aLeft) / longValue(aRight), INTEGER);
						break;
					case DOUBLE:
						// Double division by zero yields Infinity or NaN, not Error.
						aResult = literal(doubleValue(aLeft) / doubleValue(aRight));
						break;
					// Integer and decimal operand pairs land here, since the common type is
					// decimal for them, so 7 div 2 gives 3.5.
					case DECIMAL:
						final BigDecimal left = decimalValue(aLeft);
						final BigDecimal right = decimalValue(aRight);
						try {
							// MathContext.UNLIMITED gives the exact quotient when it terminates,
							// e.g. 1/4 gives 0.25. 1/3 throws and falls back to 24 places,
							// HALF_UP. A zero divisor throws in both attempts, and the outer catch
							// turns that into Error.
							aResult = literal(left.divide(right, MathContext.UNLIMITED));
						}
						catch (ArithmeticException e) {
							// non-terminating expansion, fall back to a fixed scale
							aResult = literal(left.divide(right, 24, RoundingMode.HALF_UP));
						}
						break;
					case FLOAT:
						// Float division keeps float precision and does not throw on zero.
						aResult = literal(floatValue(aLeft) / floatValue(aRight));
						break;
					default:
						break;
				}
				return ValueOrError.General.of(aResult);
			}
			catch (ArithmeticException | NumberFormatException e) {
				return ValueOrError.Error;
			}
		}
		else if (aLeftDatatype == DURATION_DAYTIME || aLeftDatatype == DURATION_YEARMONTH) {
			// A duration divided by a number. The numeric check here goes through EvalUtil.
			if (EvalUtil.isNumericDatatype(aRightDatatype)) {
				return CalendarUtils.divideDurationByNumber(aLeft, aRight);
			}
			else if (aRightDatatype == DURATION_DAYTIME || aRightDatatype == DURATION_YEARMONTH) {
				// Both sides are durations. Either duration type is accepted on each side.
				return CalendarUtils.divideDurationByDuration(aLeft, aRight);
			}
		}
		// Everything else, including a number divided by a duration, is an error.
		return ValueOrError.Error;
	}

	/**
	 * @return The op string for this operator
	 */
	public String toString() {
		return "divide";
	}

	/**
	 * @return The op string for this operator
	 */
	public String getOpString() {
		return OP;
	}

	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public Divide copy() {
		return new Divide(this);
	}

	/**
	 * Returns the "common" type which is used for a division operation:
	 * <ul>
	 * <li>returns a <code>decimal</code> if both operands are <code>decimal</code> or
	 * <code>integers</code></li>
	 * <li>returns a <code>float</code> if either operand is a <code>float</code> and neither is a
	 * <code>double</code></li>
	 * <li>returns a <code>double</code> in all other cases.</li>
	 * </ul>
	 *
	 * @return The common datatype
	 */
	private static Datatype getCommonDatatype(Datatype theLeftDatatype, Datatype theRightDatatype) {
		Datatype aCommonType;
		// Double is tested first, so it wins over float: float/double gives double, and
		// decimal/float gives float.
		if (theLeftDatatype == DOUBLE || theRightDatatype == DOUBLE) {
			aCommonType = DOUBLE;
		}
		else if (theLeftDatatype == FLOAT || theRightDatatype == FLOAT) {
			aCommonType = FLOAT;
		}
		else {
			aCommonType = DECIMAL;
		}
		return aCommonType;
	}
}
