/*
 * Keeps the head atoms until a body arrives, then passes both to TermFactory.rule, which builds
 * the Rule.
 */
package com.clarkparsia.pellet.api.term.rule;

import com.clarkparsia.pellet.api.term.TermFactory;

import java.util.Arrays;

/**
 * Second step of building a rule with {@link RuleFactory}: holds the head atoms until the body is given.
 */
public class RuleBuilder {

	private final Iterable<? extends RuleAtom> mHead;

	/**
	 * Package-private, so only code in this package creates builders; the head iterable is stored
	 * as given, not copied.
	 */
	RuleBuilder(final Iterable<? extends RuleAtom> theHead) {
		mHead = theHead;
	}

	/**
	 * The rule with the head given before and this body.
	 */
	public Rule body(final Iterable<? extends RuleAtom> theBody) {
		return TermFactory.rule(mHead, theBody);
	}

	public Rule body(final RuleAtom... theBody) {
		return body(Arrays.asList(theBody));
	}
}
