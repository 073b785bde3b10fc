package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import java.math.BigDecimal;

import shadow.com.google.common.google.common.collect.Lists;

import static com.drasator.stark.Datatype.DECIMAL;
import static com.drasator.stark.Datatype.DOUBLE;
import static com.drasator.stark.Datatype.FLOAT;
import static com.drasator.stark.Datatype.INTEGER;
import static com.drasator.stark.Literal.decimalValue;
import static com.drasator.stark.Literal.doubleValue;
import static com.drasator.stark.Literal.floatValue;
import static com.drasator.stark.Literal.longValue;
import static com.drasator.stark.Values.literal;

/**
 * <div class='note relation'> When the argument is {@link Datatype#INTEGER}, the result is {@link Datatype#INTEGER}
 * <div class='note relation'> When the argument is {@link Datatype#DOUBLE}, the result is {@link Datatype#DOUBLE}
 * <div class='note relation'> When the argument is {@link Datatype#DECIMAL}, the result is {@link Datatype#DECIMAL}
 * </div>
 *
 * <p>Returns the largest (closest to positive infinity) number that is not greater than the argument and that is
 * an integer.</p>
 *
 */
public final class Floor extends AbstractFunction implements MathFunction {
	public Floor() {
		// Also registered under the bare name FLOOR, besides the XPath and SWRL IRIs.
		super(1, "FLOOR", XPathFunctions.floor.toString(), "http://www.w3.org/2003/11/swrlb#floor");
	}

	public Floor(Expression theArg) {
		this();

		setArgs(Lists.newArrayList(theArg));
	}

	public Floor(Floor theExpr) {
		super(theExpr);
	}

	@Override
	public String getDescription() {
		return "Rounds a number down to the nearest integer.";
	}

	@Override
	protected ValueOrError internalEvaluate(Value... theArgs) {
		try {
			// Only a literal check, not a numeric one, so any non-numeric literal reaches the
			// final branch.
			if (!assertLiteral(theArgs[0])) {
				return ValueOrError.Error;
			}

			Literal aArg = (Literal) theArgs[0];

			Datatype aDatatype = aArg.datatype();
			Value aResult;

			if (EvalUtil.isIntegerDatatype(aDatatype)) {
				// Integer values are already whole. The value is read as a long and labelled
				// xsd:integer.
				aResult = literal((long) Math.floor(longValue(aArg)), INTEGER);
			}
			else if (aDatatype == DOUBLE) {
				// Floors toward negative infinity, e.g. -1.5 gives -2.0.
				aResult = literal(Math.floor(doubleValue(aArg)));
			}
			else if (aDatatype == DECIMAL) {
				// The decimal is taken through double and back into a BigDecimal, e.g. 2.7 gives 2
				// with scale 0.
				aResult = literal(new BigDecimal(Math.floor(decimalValue(aArg).doubleValue())));
			}
			else if (aDatatype == FLOAT) {
				// Cast back so a float argument yields a float literal.
				aResult = literal((float) Math.floor(floatValue(aArg)));
			}
			else {
				// Any other literal datatype is read through longValue and labelled decimal. A
				// NumberFormatException from that read becomes Error.
				aResult = literal((long) Math.floor(longValue(aArg)), DECIMAL);
			}

			return ValueOrError.General.of(aResult);
		} catch (ArithmeticException | NumberFormatException e) {
			return ValueOrError.Error;
		}
	}

	@Override
	public String getOpString() {
		return "FLOOR";
	}

	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	public Floor copy() {
		return new Floor(this);
	}
}
