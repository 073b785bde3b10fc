/*
 * Evaluates to the position of the second string literal inside the first, comparing without
 * regard to case. Both arguments are checked with assertStringLiteral, unwrapped by label and
 * passed to StringUtils.indexOfIgnoreCase, whose int result is wrapped as a literal.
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

public class IndexOfIgnoreCase extends AbstractFunction implements StringFunction {
	protected IndexOfIgnoreCase() {
		super(2, StringVocabulary.indexOfIgnoreCase.toString());
	}

	private IndexOfIgnoreCase(IndexOfIgnoreCase other) {
		super(other);
	}

	@Override
	public String getDescription() {
		return "Returns the index of the first occurrence of the specified substring in the given string, ignoring case.";
	}

	@Override
	protected ValueOrError internalEvaluate(Value... values) {
		if (!assertStringLiteral(values[0]) || !assertStringLiteral(values[1])) {
			return ValueOrError.Error;
		}

		// Argument order matters: the first value is the text searched and the second is the text
		// sought.
		String str1 = ((Literal) values[0]).label();
		String str2 = ((Literal) values[1]).label();

		// A miss gives -1 and an empty search string gives 0; for example "aabaabaa" searched for
		// "B" gives 2.
		return ValueOrError.General.of(Values.literal(StringUtils.indexOfIgnoreCase(str1, str2)));
	}

	@Override
	public IndexOfIgnoreCase copy() {
		return new IndexOfIgnoreCase(this);
	}

	@Override
	public void accept(ExpressionVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public String toString() {
		return StringVocabulary.indexOfIgnoreCase.toString();
	}
}
