/*
 * Evaluates a one-argument function that encodes the label of a string literal with the Refined
 * Soundex of commons-codec and returns the code as a literal; any other argument gives Error.
 * Instances are made inside the package, and copy() goes through the private copy constructor.
 */
package com.selrobex.drasator.plan.filter.functions.extensions.string.phonetic;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.Function;
import com.selrobex.drasator.plan.filter.functions.ReturnsString;
import com.selrobex.drasator.plan.filter.functions.string.StringFunction;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

public final class RefinedSoundex extends AbstractFunction implements StringFunction, ReturnsString {

	/**
	 * The name passed to the superclass matches what toString() returns, so the two stay in step.
	 */
	protected RefinedSoundex() {
		super(1, PhoneticVocabulary.refinedSoundex.toString());
	}	
	
	private RefinedSoundex(final RefinedSoundex other) {
		super(other);
	}
	
	@Override
	public String getDescription() {
		return "Encodes a string into a Refined Soundex value, a variant of Soundex for spell checking.";
	}

	@Override
	protected ValueOrError internalEvaluate(Value... args) {
		if (assertStringLiteral(args[0]))  {
			// The shared US_ENGLISH encoder is used rather than a new one per call. The result
			// keeps the first letter and codes each following letter as a digit, dropping a digit
			// that repeats the one before, with no padding or cut to a fixed length.
			final String str = ((Literal)args[0]).label();			
			// US_ENGLISH gives a letter followed by three digits. For example, "Robert" and
			// "Rupert" both give "R163". Only the label is encoded.
			return ValueOrError.General.of(Values.literal(org.apache.commons.codec.language.RefinedSoundex.US_ENGLISH.soundex(str)));
		}
		// Reached whenever assertStringLiteral rejects args[0]; nothing is encoded.
		return ValueOrError.Error;
	}

	@Override
	public Function copy() {
		return new RefinedSoundex(this);
	}
	
	@Override
	public void accept(final ExpressionVisitor expressionVisitor) {
		expressionVisitor.visit(this);
	}
	
	@Override
	public String toString() {
		return PhoneticVocabulary.refinedSoundex.toString();
	}
}
