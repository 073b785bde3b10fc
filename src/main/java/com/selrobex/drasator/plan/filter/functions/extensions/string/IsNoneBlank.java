/*
 * Evaluates to true when every one of one or more string literal arguments has non-whitespace
 * content. It passes Range.atLeast(1) to AbstractFunction instead of a fixed count, validates all
 * values first, then maps each to its label for StringUtils.isNoneBlank.
 */
package com.selrobex.drasator.plan.filter.functions.extensions.string;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.string.StringFunction;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

import shadow.com.google.common.google.common.collect.Range;

public final class IsNoneBlank extends AbstractFunction implements StringFunction {
	protected IsNoneBlank() {
		super(Range.atLeast(1), StringVocabulary.isNoneBlank.toString());
	}

	private IsNoneBlank(IsNoneBlank other) {
		super(other);
	}

	@Override
	public String getDescription() {
		return "Returns true if none of the provided strings are empty or consist solely of whitespace.";
	}

	@Override
	protected ValueOrError internalEvaluate(Value... values) {
		// Every argument is validated before any cast; one non-string anywhere makes the whole
		// call Error, even if an earlier string is already blank.
		for (Value v : values) {
			if (!assertStringLiteral(v)) {
				return ValueOrError.Error;
			}
		}

		String[] strings = Arrays.stream(values)
				.map(v -> (Literal) v)
				.map(Literal::label)
				.toArray(String[]::new);

		// A single blank label is enough for false: ("a", "b") gives true, ("a", " ") gives false.
		return ValueOrError.General.of(Values.literal(StringUtils.isNoneBlank(strings)));
	}

	@Override
	public IsNoneBlank copy() {
		return new IsNoneBlank(this);
	}

	@Override
	public void accept(ExpressionVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public String toString() {
		return StringVocabulary.isNoneBlank.toString();
	}
}
