/*
 * Wraps the Apache Commons Codec Metaphone encoder as a string function for filter expressions.
 * Once assertStringLiteral accepts the first argument, evaluation casts it to Literal, encodes its
 * label and returns the code as a new literal. Any other first argument yields ValueOrError.Error.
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

public class Metaphone extends AbstractFunction implements StringFunction, ReturnsString {

	/**
	 * Created once with default settings and shared by every instance and by each copy made
	 * through copy().
	 */
	private static final org.apache.commons.codec.language.Metaphone metaphone = new org.apache.commons.codec.language.Metaphone();
	
	protected Metaphone() {
		super(1, PhoneticVocabulary.metaphone.toString());
	}	
	
	private Metaphone(final Metaphone other) {
		super(other);
	}

	@Override
	public String getDescription() {
		return "Converts a string to its metaphone representation, which is a phonetic algorithm for indexing names by their sound.";
	}

	@Override
	public Function copy() {
		return new Metaphone(this);
	}

	@Override
	public ValueOrError internalEvaluate(Value... args) {
		if (assertStringLiteral(args[0]))  {
			final String str = ((Literal)args[0]).label();			
			return ValueOrError.General.of(Values.literal(metaphone.metaphone(str)));
		}
		return ValueOrError.Error;
	}

	@Override
	public void accept(final ExpressionVisitor expressionVisitor) {
		expressionVisitor.visit(this);
	}
	
	@Override
	public String toString() {
		// Returns the same vocabulary name that the constructor passes to the super constructor,
		// so the printed form matches that name.
		return PhoneticVocabulary.metaphone.toString();
	}
}
