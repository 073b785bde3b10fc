/*
 * Implements a one-argument function that turns a string literal into its ROT13 form, rotating
 * ASCII letters by 13 places with their case kept and passing every other character through
 * unchanged; a non-string argument yields the error value.
 */
package com.selrobex.drasator.plan.filter.functions;

import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;

/**
 * A user's own function, found through META-INF/services like the functions of a plugin jar: ROT13 of a string.
 */
public final class Rot13 extends AbstractFunction implements UserDefinedFunction {

	public Rot13() {
		super(1, "urn:test:rot13");
	}

	private Rot13(final Rot13 theOther) {
		super(theOther);
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theValues) {
		// Only a string literal has a label to rotate, so any other value ends the evaluation with
		// an error rather than a result.
		if (!assertStringLiteral(theValues[0])) {
			return ValueOrError.Error;
		}
		final StringBuilder aBuilder = new StringBuilder();
		for (char c : ((Literal) theValues[0]).label().toCharArray()) {
			// Non-ASCII letters and non-letters are kept as they are; for 'N', lower 'n' is 110,
			// 110 - 97 + 13 = 26, 26 % 26 = 0, and adding 'A' gives 'A'.
			aBuilder.append(Character.isLetter(c) && c < 128 ? (char) ((Character.toLowerCase(c) - 'a' + 13) % 26 + (Character.isUpperCase(c) ? 'A' : 'a')) : c);
		}
		return ValueOrError.General.of(Values.literal(aBuilder.toString()));
	}

	@Override
	public Rot13 copy() {
		// Copies go through the private constructor, which hands this instance to the superclass
		// copy constructor.
		return new Rot13(this);
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}
}
