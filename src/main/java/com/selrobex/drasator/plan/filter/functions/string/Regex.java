package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import java.util.List;
import java.util.regex.Pattern;

import shadow.com.google.common.google.common.collect.Range;

/**
 *
 * A {@link StringFunction} for evaluating a regular expression function against a string
 *
 */
public final class Regex extends AbstractFunction implements StringFunction {

	/**
	 * The last compiled pattern, kept so that repeated calls with the same pattern text and flags skip
	 * recompiling. The copy constructor does not carry it over, so a copy starts with null.
	 */
	private Pattern mPattern = null;

	/**
	 * The flag text that the cached pattern was compiled with.
	 */
	private String mFlags = null;

	/**
	 * Constructor
	 */
	public Regex() {
		// Accepts 2 or 3 arguments: input, pattern, and optional flags.
		super(Range.closed(2,3), "Regex", XPathFunctions.matches.toString(),
                                      "http://www.w3.org/2003/11/swrlb#matches");
	}

	/**
	 * Constructor
	 */
	public Regex(List<Expression> theArgs) {
		this();
		setArgs(theArgs);
	}

	/**
	 * Constructor
	 */
	private Regex(Regex theExpr) {
		super(theExpr);
	}

    @Override
    public String getDescription() {
        return "Checks if a string matches the given regular expression pattern and flags.";
    }

    /**
     * Builds the pattern from args[1] with the flags in the optional args[2]. Returns null when a
     * flag is unknown or the pattern does not compile, and the caller turns null into an Error.
     */
    private Pattern computePattern(Value... args) {
        String aPattern = ((Literal) args[1]).label();

        // With no third argument the flag string is empty, so the pattern compiles with no flags.
        String aFlags = args.length > 2 ? ((Literal) args[2]).label() : "";

        int aFlagAttr = 0;

        for (int j = 0; j < aFlags.length(); j++) {
            char c = aFlags.charAt(j);
            switch (c) {
                case 's': { // allow '.' to match line terminators
                    aFlagAttr |= Pattern.DOTALL;
                    break;
                }
                case 'm': { // allow '^' and '$' to match line terminators at the top and bottom of the string, rather than only grammatically at the beginning and end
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
                // Makes predefined classes such as \w and \d match Unicode characters, not only
                // ASCII.
                case 'u': {
                    aFlagAttr |= Pattern.UNICODE_CHARACTER_CLASS;
                    break;
                }
                // Only '\n' counts as a line terminator for '.', '^' and '$'.
                case 'd':{
                    aFlagAttr |= Pattern.UNIX_LINES;
                    break;
                }
                // Any other character, including a space or a capital letter, rejects the whole
                // call.
                default: {
                    return null;
                }
            }
        }

        try {
            return Pattern.compile(aPattern, aFlagAttr);
        }
        catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public void initialize() {
        // Drops the cached pattern so the next evaluation compiles again.
        mPattern = null;
    }

    @Override
	protected ValueOrError internalEvaluate(Value... theArgs) {
		Value aVal = theArgs[0];

		// only works with strings
        if (/* String args */ !assertStringLiteral(theArgs[0]) || !assertStringLiteral(theArgs[1])
                /* optional flags */ || (theArgs.length > 2 && !assertStringLiteral(theArgs[2]))) {
            return ValueOrError.Error;
        }

		Literal aLit = (Literal) aVal;

        Literal aPattern = (Literal) theArgs[1];
        String aFlags = theArgs.length > 2 ? ((Literal) theArgs[2]).label() : "";
		// Pattern.toString() returns the source text, so the cache is reused whenever the pattern
		// label and the flag text are the same strings as before.
		if (this.mPattern != null && this.mPattern.toString().equals(aPattern.label())
				&& aFlags.equals(this.mFlags)) {
			/**
			 * Just re-use the pattern
			 */
        } else {
            mPattern = computePattern(theArgs);
            mFlags = aFlags;
            if (mPattern == null) {
                return ValueOrError.Error;
            }
        }
        // find() succeeds on a match anywhere in the input, so "abc" matches "b". The pattern
        // needs ^ and $ to match the whole string.
        return ValueOrError.Boolean.of(this.mPattern.matcher(aLit.label()).find());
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
	public Regex copy() {
		return new Regex(this);
	}
}
