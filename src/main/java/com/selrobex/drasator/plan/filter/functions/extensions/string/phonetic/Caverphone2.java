/*
 * Exposes the Apache Commons Codec Caverphone 2 encoder as a string function for filter
 * expressions. Evaluation reads the first argument and encodes its literal label. It wraps the
 * result as a new literal, or returns ValueOrError.Error when that argument is not a string
 * literal. The PhoneticFunctions module binds this class into the set of Function bindings as a
 * singleton. Copies made through copy() share the one static encoder.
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

/**
 * Implements the Caverphone Version 2 string encoder.
 */
public final class Caverphone2 extends AbstractFunction implements StringFunction, ReturnsString {

	/**
	 * One static encoder serves every instance and copy of this function.
	 */
	private static final org.apache.commons.codec.language.Caverphone2 caverphone2 = new org.apache.commons.codec.language.Caverphone2();

	protected Caverphone2() {
		super(1, PhoneticVocabulary.carverphone2.toString());
	}

	private Caverphone2(final Caverphone2 other) {
		super(other);
	}	
	
	/**
	 * @see com.selrobex.drasator.plan.filter.functions.AbstractFunction#getDescription()
	 */
	@Override
	public String getDescription() {
		return "Encodes a string using the Carverphone 2 phonetic algorithm.";
	}

	/**
	 * @see com.selrobex.drasator.plan.filter.functions.AbstractFunction#internalEvaluate(com.drasator.stark.Value...)
	 */
	@Override
	protected ValueOrError internalEvaluate(Value...args) {
		// Only args[0] is inspected and encoded; any further arguments are ignored.
		if (assertStringLiteral(args[0]))  {			
			final String str = ((Literal)args[0]).label();
			return ValueOrError.General.of(Values.literal(caverphone2.encode(str)));
		}
		return ValueOrError.Error;
	}

	@Override
	public void accept(final ExpressionVisitor expressionVisitor) {
		expressionVisitor.visit(this);
	}

	@Override
	public Function copy() {
		return new Caverphone2(this);
	}
	
	@Override
	public String toString() {
		return PhoneticVocabulary.carverphone2.toString();
	}
}
