/*
 * Evaluates to a boolean literal telling whether one string literal has zero length, via
 * StringUtils.isEmpty after the assertStringLiteral check.
 */
package com.selrobex.drasator.plan.filter.functions.extensions.string;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.string.StringFunction;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import org.apache.commons.lang3.StringUtils;

public final class IsEmpty extends AbstractFunction implements StringFunction {
	protected IsEmpty() {
		super(1, StringVocabulary.isEmpty.toString());
	}

	private IsEmpty(IsEmpty other) {
		super(other);
	}

	@Override
	public String getDescription() {
		return "Returns true if the string is empty.";
	}

	@Override
	protected ValueOrError internalEvaluate(Value... values) {
		// The check guards the cast below; a non-string argument yields Error.
		if (!assertStringLiteral(values[0])) {
			return ValueOrError.Error;
		}

		String str = ((Literal) values[0]).label();

		// Only a zero-length label counts: " " gives false here, though IsBlank would give true.
		return ValueOrError.General.of(Values.literal(StringUtils.isEmpty(str)));
	}

	@Override
	public IsEmpty copy() {
		return new IsEmpty(this);
	}

	@Override
	public void accept(ExpressionVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public String toString() {
		return StringVocabulary.isEmpty.toString();
	}
}
