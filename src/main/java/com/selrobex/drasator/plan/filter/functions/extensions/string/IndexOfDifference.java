/*
 * Evaluates to the index where two string literals first differ. internalEvaluate rejects
 * non-string arguments with the shared Error value, then passes both labels to
 * StringUtils.indexOfDifference and wraps the int result as a literal.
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

public class IndexOfDifference extends AbstractFunction implements StringFunction {
	protected IndexOfDifference() {
		super(2, StringVocabulary.indexOfDifference.toString());
	}

	private IndexOfDifference(IndexOfDifference other) {
		super(other);
	}

	@Override
	public String getDescription() {
		return "Finds the index of the first difference between two strings.";
	}

	@Override
	protected ValueOrError internalEvaluate(Value... values) {
		// Both checks must pass before the casts below can run; the first failing argument
		// short-circuits the call to Error.
		if (!assertStringLiteral(values[0]) || !assertStringLiteral(values[1])) {
			return ValueOrError.Error;
		}

		String str1 = ((Literal) values[0]).label();
		String str2 = ((Literal) values[1]).label();

		// Equal strings give -1; "abcde" against "abxyz" gives 2, and "ab" against "abc" also
		// gives 2, because when one string is a prefix of the other the difference falls at the
		// shorter length.
		return ValueOrError.General.of(Values.literal(StringUtils.indexOfDifference(str1, str2)));
	}

	@Override
	public IndexOfDifference copy() {
		return new IndexOfDifference(this);
	}

	@Override
	public void accept(ExpressionVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public String toString() {
		return StringVocabulary.indexOfDifference.toString();
	}
}
