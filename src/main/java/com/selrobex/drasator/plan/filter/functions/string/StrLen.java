/*
 * Implements STRLEN. It returns the length of a string literal's label as an integer value, and an
 * error value for any argument that is not a string literal.
 */
package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.selrobex.drasator.plan.filter.functions.extensions.string.StringVocabulary;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * STRLEN(ltrl).
 * Returns the length of a literal.
 * <p/>
 * See http://www.w3.org/2003/11/swrlb#stringLength
 */
public final class StrLen extends AbstractFunction implements StringFunction {

	/**
	 * Constructor
	 */
	StrLen() {
		super(1, "STRLEN", XPathFunctions.string_length.toString(),
                                 "http://www.w3.org/2003/11/swrlb#stringLength",
								 StringVocabulary.length.toString());
	}

	/**
	 * Constructor
	 */
	public StrLen(Expression theArg) {
		this();
		setArgs(Lists.newArrayList(theArg));
	}

	/**
	 * Copy Constructor
	 */
	private StrLen(StrLen theExpr) {
		super(theExpr);
	}

    @Override
    public String getDescription() {
        return "Returns the length of a string.";
    }

    @Override
	protected ValueOrError internalEvaluate(Value... theArgs) {

		if (!assertStringLiteral(theArgs[0])) {
			return ValueOrError.Error;
		}

		Literal aLiteral = (Literal) theArgs[0];

		// String.length counts UTF-16 code units, so a character outside the Basic Multilingual
		// Plane counts as 2. For example, a label holding a single emoji gives 2. The language tag
		// and datatype do not affect the count.
		return ValueOrError.Int.of(aLiteral.label().length());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public StrLen copy() {
		return new StrLen(this);
	}
}
