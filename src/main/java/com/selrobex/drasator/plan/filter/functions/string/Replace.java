package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.selrobex.drasator.plan.filter.functions.extensions.string.StringVocabulary;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.List;
import java.util.regex.Pattern;

import shadow.com.google.common.google.common.collect.Range;

/**
 * REPLACE(ltrl, pattern, replacement, [flags]).
 *
 * Replaces all occurrences of a specified substring with another substring in the input string.
 * <p>
 * See http://www.w3.org/2003/11/swrlb#replace
 * </p>
 *
 */
public final class Replace extends AbstractFunction implements StringFunction {

	/**
	 * True requires simple literals for the pattern, replacement and flags. False accepts any
	 * string literal for them.
	 */
	private final boolean mSPARQLMode;

	/**
	 * Constructor
	 */
	public Replace() {
		// The public no-arg form is the SPARQL-mode function.
		this(true);
	}

	/**
	 * Constructor
	 */
	private Replace(boolean theSPARQLMode) {
		// Accepts 3 or 4 arguments: input, pattern, replacement and optional flags.
		super(Range.closed(3,4), "REPLACE", XPathFunctions.replace.toString(),
                                              "http://www.w3.org/2003/11/swrlb#replace",
										StringVocabulary.replace.toString());
		mSPARQLMode = theSPARQLMode;
	}

	/**
	 * Constructor
	 */
	public Replace(List<Expression> theArgs) {
		this();
		setArgs(theArgs);
	}

	/**
	 * Constructor
	 */
	private Replace(Replace theExpr) {
		super(theExpr);
		mSPARQLMode = theExpr.mSPARQLMode;
	}

    @Override
    public String getDescription() {
        return "Replaces all occurrences of a specified substring with another substring in the input string.";
    }

	/**
	 * Create an instance of this function which accepts any string literal, rather than only simple literals,
	 * for the pattern, replacement and flags
	 */
	public static Replace swrl() {
		return new Replace(false);
	}

	@Override
	protected ValueOrError internalEvaluate(Value... theArgs) {

		// the literal can be a string literal
		if (!assertStringLiteral(theArgs[0])) {
			return ValueOrError.Error;
		}
		// The input only has to be a string literal in both modes. Its language tag or datatype
		// carries over to the result.
		Literal aArg = (Literal) theArgs[0];

		// the pattern and replacement
		if ((mSPARQLMode && (!assertSimpleLiteral(theArgs[1]) || !assertSimpleLiteral(theArgs[2])))
				|| (!mSPARQLMode && (!assertStringLiteral(theArgs[1]) || !assertStringLiteral(theArgs[2])))) {
			return ValueOrError.Error;
		}
		Literal aPattern = (Literal) theArgs[1];
		Literal aReplace = (Literal) theArgs[2];

		// and optional flags literal
		Literal aFlagsLiteral = null;
		if (theArgs.length == 4) {
			if ((mSPARQLMode && !assertSimpleLiteral(theArgs[3])) || (!mSPARQLMode && !assertStringLiteral(theArgs[3]))) {
				return ValueOrError.Error;
			}
			aFlagsLiteral = (Literal) theArgs[3];
		}

		// If no flags specified, default string
		String aFlags = (aFlagsLiteral != null) ? aFlagsLiteral.label() : "";

		int aFlagAttr = 0;

		// Same flag letters as Regex. Any other character makes the whole call an Error.
		for (int j = 0; j < aFlags.length(); j++) {
			char c = aFlags.charAt(j);
			switch (c) {
				case 's': { // allow '.' to match line terminators
					aFlagAttr |= Pattern.DOTALL;
					break;
				}
				case 'm': { // allow '^' and '$' to match line terminators at the top and bottom of the string,
					// rather than only
					// grammatically at the beginning and end
					aFlagAttr |= Pattern.MULTILINE;
					break;
				}
				case 'i': { // enable case insensitive matching
					aFlagAttr |= Pattern.CASE_INSENSITIVE;
					break;
				}
				case 'x': { // allow whitespace and comments in the pattern
					aFlagAttr |= Pattern.COMMENTS;
					break;
				}
				case 'u': {
					aFlagAttr |= Pattern.UNICODE_CHARACTER_CLASS;
					break;
				}
				case 'd':{
					aFlagAttr |= Pattern.UNIX_LINES;
					break;
				}
				default: {
					return ValueOrError.Error;
				}
			}
		}
		Pattern aRegexPattern = Pattern.compile(aPattern.label(), aFlagAttr);
		// replaceAll uses Matcher replacement syntax, so "$1" in the replacement inserts group 1
		// and a backslash escapes the next character. REPLACE("abcd", "b", "Z") gives "aZcd".
		String aResult = aRegexPattern.matcher(aArg.label()).replaceAll(aReplace.label());
		// The result keeps the input's language tag, or else its datatype.
		if (Literal.isLanguageLiteral(aArg)) {
			return ValueOrError.General.of(Values.literal(aResult, aArg.lang().get()));
		}
		else {
			return ValueOrError.General.of(Values.literal(aResult, aArg.datatype()));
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
	public Replace copy() {
		return new Replace(this);
	}
}
