/*
 * Evaluates to a boolean literal telling whether one string literal holds only letters and digits,
 * via StringUtils.isAlphanumeric after the assertStringLiteral check.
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

public final class IsAlphanumeric extends AbstractFunction implements StringFunction {
	protected IsAlphanumeric() {
		super(1, StringVocabulary.isAlphanumeric.toString());
	}

	private IsAlphanumeric(IsAlphanumeric other) {
		super(other);
	}

	@Override
	public String getDescription() {
		return "Checks if the given string contains only alphanumeric characters (letters and digits).";
	}

	@Override
	protected ValueOrError internalEvaluate(Value... values) {
		// The check guards the cast below; a failing argument yields Error rather than a boolean
		// literal.
		if (!assertStringLiteral(values[0])) {
			return ValueOrError.Error;
		}

		String str = ((Literal) values[0]).label();

		// Letters and digits only, so "ab2c" gives true; "ab c", "ab-c" and the empty string give
		// false.
		return ValueOrError.General.of(Values.literal(StringUtils.isAlphanumeric(str)));
	}

	@Override
	public IsAlphanumeric copy() {
		return new IsAlphanumeric(this);
	}

	@Override
	public void accept(ExpressionVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public String toString() {
		return StringVocabulary.isAlphanumeric.toString();
	}
}
