/*
 * Implements a read-only proof node whose fields are all fixed at construction. The children
 * iterable is kept as given, so hasChildren is computed once up front. The named graphs are copied
 * into an immutable set. The pellet axiom form is derived from the expression once, for
 * AbstractProof's use via getAxiom.
 */
package com.selrobex.drasator.reasoning;

import com.drasator.stark.Axiom;
import com.drasator.stark.IRI;

import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterables;

final class ImmutableProof extends AbstractProof {

	private final Iterable<Proof> mChildren;

	private final boolean hasChildren;

	private final Axiom mExpression;

	private final com.clarkparsia.pellet.api.term.axiom.Axiom mAxiom;

	private final ProofType mType;

	private final Set<IRI> mNamedGraphs;

	private final Proof mAlternate;

	public ImmutableProof(Axiom theExpression, ProofType theType, Iterable<Proof> theChildren, Iterable<IRI> theNamedGraphs, Proof theAlternate) {
		mChildren = theChildren;
		// Computed once from the stored iterable, so later changes to that iterable would not be
		// reflected here.
		hasChildren = !Iterables.isEmpty(mChildren);

		mExpression = theExpression;
		// A null expression gives a null axiom; if conversion yields no axioms, getFirst also
		// returns null, and only the first converted axiom is kept.
		mAxiom = (mExpression == null)
		         ? null
		         : Iterables.getFirst(ReasoningUtils.convertToAxioms(mExpression), null);

		mType = theType;
		// ImmutableSet.copyOf rejects a null iterable or null elements with NullPointerException.
		mNamedGraphs = ImmutableSet.copyOf(theNamedGraphs);
		mAlternate = theAlternate;
	}

	/**
	 * @see Proof#getExpression()
	 */
	@Override
	public Axiom getExpression() {
		return mExpression;
	}

	@Override
	public ProofType getType() {
		return mType;
	}

	/**
	 * @see Proof#getChildren()
	 */
	@Override
	public Iterable<Proof> getChildren() {
		return mChildren;
	}

	/**
	 * @see Proof#hasChildren()
	 */
	@Override
	public boolean hasChildren() {
		return hasChildren;
	}

	/**
	 * @see com.selrobex.drasator.reasoning.AbstractProof#getAxiom()
	 */
	@Override
	protected com.clarkparsia.pellet.api.term.axiom.Axiom getAxiom() {
		return mAxiom;
	}

	@Override
	public Set<IRI> getNamedGraphs() {
		return mNamedGraphs;
	}

	@Override
	public Proof getAlternate() {
		return mAlternate;
	}

	@Override
	public boolean hasAlternate() {
		// Alternates form a chain; ProofWriter numbers each link of it.
		return mAlternate != null;
	}
}
