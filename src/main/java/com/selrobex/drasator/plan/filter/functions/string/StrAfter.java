/*
 * Implements STRAFTER, which returns the part of the first string literal's label that follows the
 * first occurrence of the second label. It applies the same string-literal and compatibility
 * checks as STRSTARTS and then finds the match with indexOf. A miss returns the shared NO_MATCH
 * value. A hit builds a new literal that keeps the input's language tag or datatype.
 */
package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.ReturnsString;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.selrobex.drasator.plan.filter.functions.extensions.string.StringVocabulary;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

/**
 * STRAFTER(ltrl, substring).
 * <p/>
 * See http://www.w3.org/2003/11/swrlb#substringAfter
 * <p/>
 *
 */
public final class StrAfter extends AbstractFunction implements StringFunction, ReturnsString {

	/**
	 * Built once and returned for every miss. It is a plain literal with no language tag, unlike
	 * the tagged result that a successful match produces.
	 */
	private static final ValueOrError NO_MATCH = ValueOrError.General.of(Values.literal(""));

	/**
	 * Constructor
	 */
	public StrAfter() {
		super(2, "STRAFTER", XPathFunctions.substring_after.toString(),
                                    "http://www.w3.org/2003/11/swrlb#substringAfter",
									StringVocabulary.substringAfter.toString());
	}

	/**
	 * Constructor
	 */
	public StrAfter(Expression theLeft, Expression theRight) {
		this();
		mArgs = new Expression[]{theLeft, theRight};
	}

	/**
	 * Constructor
	 */
	private StrAfter(StrAfter theExpr) {
		super(theExpr);
	}

    @Override
    public String getDescription() {
        return "Returns the substring after a specified delimiter in a string.";
    }

    @Override
	protected ValueOrError internalEvaluate(Value... theArgs) {

		// this function only works on string literal
		if (!assertStringLiteral(theArgs[0]) || !assertStringLiteral(theArgs[1])) {
			return ValueOrError.Error;
		}

		Literal aLiteral = (Literal) theArgs[0];
		Literal aOtherLiteral = (Literal) theArgs[1];

		// the arguments must be compatible
		if (!EvalUtil.isCompatible(aLiteral, aOtherLiteral)) {
			return ValueOrError.Error;
		}

		// indexOf finds the leftmost occurrence, so later occurrences never affect the result.
		int aIndex = aLiteral.label().indexOf(aOtherLiteral.label());
		// no match returns the empty string
		if (aIndex == -1) {
			return NO_MATCH;
		}

		// The result skips past the match. For "abcbd" after "b", aIndex is 1 and the match length
		// is 1, so the result is substring(2), which is "cbd". An empty second label matches at
		// index 0 and returns the whole input.
		String aResult = aLiteral.label().substring(aIndex + aOtherLiteral.label().length());

		// lang().get() is reached only when isLanguageLiteral is true, so the result keeps the
		// input's tag. Any other literal keeps its datatype.
		if (Literal.isLanguageLiteral(aLiteral)) {
			return ValueOrError.General.of(Values.literal(aResult, aLiteral.lang().get()));
		}
		else {
			return ValueOrError.General.of(Values.literal(aResult, aLiteral.datatype()));
		}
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
	public StrAfter copy() {
		return new StrAfter(this);
	}
}
