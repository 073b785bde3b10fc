/*
 * Stores a rule as an immutable list of two term sets, head then body, and reads them back by
 * position; accepting a visitor calls its Rule overload, which receives the rule as a whole.
 */
package com.clarkparsia.pellet.api.term.impl.rule;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.TermSet;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.rule.Rule;
import com.clarkparsia.pellet.api.term.rule.RuleAtom;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * Immutable implementation of {@link Rule}.
 */
public class RuleImpl extends AbstractTerm implements Rule {

	public RuleImpl(final TermSet<RuleAtom> theHead, final TermSet<RuleAtom> theBody) {
		// Head goes first and body second, so swapping them here would swap what getHead and
		// getBody return; ImmutableList.of rejects a null head or body.
		super(null, ImmutableList.<Term> of(theHead, theBody));
	}

	@Override
	@SuppressWarnings("unchecked")
	public TermSet<RuleAtom> getHead() {
		return (TermSet<RuleAtom>) getTerm(0);
	}

	@Override
	@SuppressWarnings("unchecked")
	public TermSet<RuleAtom> getBody() {
		return (TermSet<RuleAtom>) getTerm(1);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T accept(final TermVisitor<? super T> theVisitor) {
		return (T) theVisitor.visit(this);
	}

	@Override
	public void accept(final TermVisitorVoid theVisitor) {
		theVisitor.visit(this);
	}
}
