/*
 * Implements STRSTARTS, which is true when the first string literal's label begins with the
 * second's. internalEvaluate returns an error value when either argument is not a string literal,
 * or when EvalUtil.isCompatible rejects the pair. Otherwise it compares the two labels with
 * String.startsWith.
 */
package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.selrobex.drasator.plan.filter.functions.extensions.string.StringVocabulary;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

/**
 * STRSTARTS(ltrl, substring).
 *
 * If the substring appears at start of the input return true, otherwise return false.
 * <p/>
 * See http://www.w3.org/2003/11/swrlb#startsWith
 *
 */
public final class StartsWith extends AbstractFunction implements StringFunction {

	/**
	 * Constructor
	 */
	public StartsWith() {
		super(2, "STRSTARTS", XPathFunctions.starts_with.toString(),
                                    "http://www.w3.org/2003/11/swrlb#startsWith",
									StringVocabulary.startsWith.toString());
	}

	/**
	 * Constructor
	 */
	public StartsWith(Expression theLeft, Expression theRight) {
		this();
		mArgs = new Expression[] {theLeft, theRight};
	}

	/**
	 * Constructor
	 */
	private StartsWith(StartsWith theExpr) {
		super(theExpr);
	}

    @Override
    public String getDescription() {
        return "Checks if a string starts with a specified prefix.";
    }

	@Override
	protected ValueOrError internalEvaluate(Value... theArgs) {

		// this function only works on string literals
		if (!assertStringLiteral(theArgs[0]) || !assertStringLiteral(theArgs[1])) {
			return ValueOrError.Error;
		}

		Literal aInput = (Literal) theArgs[0];
		Literal aCheck = (Literal) theArgs[1];

		// the arguments must be compatible
		if (!EvalUtil.isCompatible(aInput, aCheck)) {
			return ValueOrError.Error;
		}

		// Only the labels are compared, so once the compatibility check has passed, the language
		// tag and datatype play no further part. An empty second label always gives true, since
		// every string starts with the empty string.
		return ValueOrError.Boolean.of(aInput.label().startsWith(aCheck.label()));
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
	public StartsWith copy() {
		return new StartsWith(this);
	}
}
