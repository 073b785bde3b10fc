/*
 * Turns one string-literal argument into a plain literal whose label is the input label passed
 * through PercentEncoding.encodeUri. Non-string input, or any exception thrown while encoding,
 * becomes ValueOrError.Error instead of being propagated.
 */
package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.drasator.PercentEncoding;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.ReturnsString;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import shadow.com.google.common.google.common.collect.Lists;

public final class EncodeForURI extends AbstractFunction implements StringFunction, ReturnsString {

	public EncodeForURI() {
		super(1, "ENCODE_FOR_URI", XPathFunctions.encode_for_uri.toString());
	}

	public EncodeForURI(final Expression theExpr) {
		this();

		// The single expression becomes the only argument, matching the fixed arity of one.
		setArgs(Lists.newArrayList(theExpr));
	}

	private EncodeForURI(final EncodeForURI theExpr) {
		super(theExpr);
	}

	@Override
	public String getDescription() {
		return "Encodes a string for use in a URI, replacing special characters with percent-encoded values.";
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		if (!assertStringLiteral(theArgs[0])) {
			return ValueOrError.Error;
		}

		Literal aLiteral = (Literal) theArgs[0];

		try {
			// The result is built from the label alone with Values.literal(String), so the input's
			// language tag is not carried over.
			return ValueOrError.General.of(Values.literal(PercentEncoding.encodeUri(aLiteral.label())));
		}
		catch (Exception aE) {
			return ValueOrError.Error;
		}
	}

	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public EncodeForURI copy() {
		return new EncodeForURI(this);
	}
}
