/*
 * Exposes the Apache Commons Codec Double Metaphone encoder as a string function for filter
 * expressions. When the first argument passes assertStringLiteral, its label is encoded with
 * doubleMetaphone and returned as a new literal. Otherwise evaluation yields ValueOrError.Error.
 * copy() builds a new instance through the private copy constructor, while the encoder stays one
 * static object shared by all instances.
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

public class DoubleMetaphone extends AbstractFunction implements StringFunction, ReturnsString {

	private static final org.apache.commons.codec.language.DoubleMetaphone doubleMetaphone = new org.apache.commons.codec.language.DoubleMetaphone();
	
	protected DoubleMetaphone() {
		super(1, PhoneticVocabulary.doubleMetaphone.toString());
	}	
	
	private DoubleMetaphone(final DoubleMetaphone other) {
		super(other);
	}

	@Override
	public String getDescription() {
		return "Generates the double metaphone encoding for a string.";
	}

	@Override
	public Function copy() {
		return new DoubleMetaphone(this);
	}

	@Override
	public ValueOrError internalEvaluate(Value... args) {
		if (assertStringLiteral(args[0]))  {
			final String str = ((Literal)args[0]).label();			
			// Uses the single-argument doubleMetaphone call, which returns only the primary
			// encoding under the encoder's default settings.
			return ValueOrError.General.of(Values.literal(doubleMetaphone.doubleMetaphone(str)));
		}
		return ValueOrError.Error;
	}

	@Override
	public void accept(final ExpressionVisitor expressionVisitor) {
		expressionVisitor.visit(this);
	}
	
	@Override
	public String toString() {
		return PhoneticVocabulary.doubleMetaphone.toString();
	}
}
