/*
 * Implements a proof node that can be built up step by step, as a counterpart to the immutable
 * node. Children are held in an insertion-ordered set, so equal children are stored once and
 * printing order follows insertion. setExpression keeps the pellet axiom in step with the
 * expression. The children and named-graph collections are returned live, so changes made through
 * them show up in the node.
 */
package com.selrobex.drasator.reasoning;

import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.drasator.stark.IRI;

import java.util.Set;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * <p>
 * A mutable proof node, allowing for the easy construction of complex proofs.
 * </p>
 *
 */
public final class MutableProof extends AbstractProof implements Proof {

	private Axiom mAxiom;

	private com.drasator.stark.Axiom mExpression;

	private ProofType mType;

	private Set<MutableProof> mChildren;

	private Set<IRI> mNamedGraphs;

	private MutableProof mAlternate;

	public MutableProof(com.drasator.stark.Axiom theExpression, ProofType theType) {
		this(theExpression, theType, ImmutableList.<Proof>of());
	}

	public MutableProof(com.drasator.stark.Axiom theExpression, ProofType theType, Iterable<Proof> theChildren) {
		mType = theType;
		// Every child is cast to MutableProof while the set is filled, so passing any other Proof
		// implementation fails here with ClassCastException.
		mChildren = Sets.newLinkedHashSet(Iterables.transform(theChildren, MutableProof.class::cast));
		mNamedGraphs = Sets.newHashSet();

		// Called last so the axiom conversion runs through the same path as later updates.
		setExpression(theExpression);
	}

	/**
	 * @see
	 * com.selrobex.drasator.reasoning.Proof#getExpression()
	 */
	@Override
	public com.drasator.stark.Axiom getExpression() {
		return mExpression;
	}

	@Override
	public ProofType getType() {
		return mType;
	}

	public void setExpression(com.drasator.stark.Axiom theExpression) {
		mExpression = theExpression;

		try {
			// Setting a null expression also clears the axiom.
			mAxiom = (mExpression == null)
			         ? null
			         : ReasoningUtils.convertToAxiom(theExpression);
		}
		catch (Exception e) {
			// expressions that cannot be converted are ignored; the previous axiom is kept
		}
	}

	public void setType(ProofType theType) {
		mType = theType;
	}

	public void addChild(MutableProof theChild) {
		// A child equal to one already present is ignored by the set.
		mChildren.add(theChild);
	}

	public void addChildren(Iterable<MutableProof> theChildren) {
		Iterables.addAll(mChildren, theChildren);
	}

	/**
	 * @see
	 * com.selrobex.drasator.reasoning.Proof#getChildren()
	 */
	@Override
	public Iterable<Proof> getChildren() {
		// The unchecked double cast is valid because every MutableProof is a Proof; the live set
		// is returned, not a copy.
		return (Iterable<Proof>) (Iterable) mChildren;
	}

	public Iterable<MutableProof> getMutableChildren() {
		return mChildren;
	}

	/**
	 * @see Proof#hasChildren()
	 */
	@Override
	public boolean hasChildren() {
		return !mChildren.isEmpty();
	}

	/**
	 * @see com.selrobex.drasator.reasoning.AbstractProof#getAxiom()
	 */
	@Override
	protected Axiom getAxiom() {
		return mAxiom;
	}

	@Override
	public Set<IRI> getNamedGraphs() {
		return mNamedGraphs;
	}

	public void addNamedGraph(IRI theGraph) {
		// Rejects null with NullPointerException before anything is added.
		Preconditions.checkNotNull(theGraph);

		mNamedGraphs.add(theGraph);
	}

	@Override
	public MutableProof getAlternate() {
		return mAlternate;
	}

	@Override
	public boolean hasAlternate() {
		return mAlternate != null;
	}

	public void setAlternate(MutableProof theAlternate) {
		mAlternate = theAlternate;
	}
}
