package com.selrobex.drasator.reasoning;

import com.selrobex.common.base.Pair;
import com.drasator.stark.Axiom;
import com.drasator.stark.IRI;

import java.util.Iterator;
import java.util.List;

import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;

/**
 * Utility methods for working with proofs
 */
public final class Proofs {


	/**
	 * Throwing here stops even reflective instantiation; the class only offers static methods.
	 */
	private Proofs() {
		throw new AssertionError();
	}

	/**
	 * Each axiom becomes a childless ASSERTED leaf under one root with the given status. An empty
	 * iterable gives a root with no children.
	 */
	public static Proof forExpressions(final Axiom theExpression, final ProofType theStatus, final Iterable<Axiom> theExpressions) {
		List<Proof> aNodes = Lists.newArrayList();

		List<Proof> noChildren = ImmutableList.of();

		for (Axiom aExpr : theExpressions) {
			aNodes.add(newProof(aExpr, ProofType.ASSERTED, noChildren));
		}

		return newProof(theExpression, theStatus, aNodes);
	}

	public static Proof newProof(final Axiom theExpression, final ProofType theStatus) {
		return newProof(theExpression, theStatus, ImmutableList.<Proof>of());
	}

	public static Proof newProof(final Axiom theExpression, final ProofType theStatus, final Iterable<Proof> theChildren) {
		return new ImmutableProof(theExpression, theStatus, theChildren, ImmutableSet.<IRI>of(), null);
	}

	public static Proof newProof(final Axiom theExpression, final ProofType theStatus, final Iterable<Proof> theChildren, final Iterable<IRI> theNamedGraphs, final Proof theAlternate) {
		return new ImmutableProof(theExpression, theStatus, theChildren, theNamedGraphs, theAlternate);
	}

	/**
	 * Merge the set of proofs into an alternative line of reasoning.  That is, merge all the root proof trees into one single tree where
	 * each child of the tree is an alternative node.
	 *
	 * That is, original:
	 * <p>
	 * A
	 * B
	 * C
	 * </p>
	 * <p>
	 * merged:
	 * A
	 * alt: B
	 * alt: C
	 * </p>
	 * <p>
	 * But trees may be more complicated than that and it may be possible to actually "merge" the trees.  In the case where there
	 * is a tree of:
	 * A
	 * B
	 * C
	 * D
	 * E
	 * <p>
	 * it will be merged to:
	 * (A
	 * B
	 * C
	 * alt-D
	 * alt-E)
	 *
	 * @param theProofs the proofs to merge
	 * @return the merged proofs
	 */
	public static List<MutableProof> merge(final Iterable<? extends Proof> theProofs) {
		// Each proof is tried only against the most recently started tree. Equal-axiom proofs that
		// are not adjacent stay in separate trees.
		List<MutableProof> aList = Lists.newArrayList();

		MutableProof aMutableProof = null;

		for (Proof aProof : theProofs) {
			// Proofs that are already mutable are used as they are, so merging changes the
			// caller's objects.
			MutableProof aNewProof = mutable(aProof);

			// If the merge fails, this proof starts a new tree and becomes the target for the
			// proofs that follow.
			if (aMutableProof == null || !merge(aMutableProof, aNewProof)) {
				aMutableProof = aNewProof;
				aList.add(aMutableProof);
			}
		}

		return aList;
	}

	/**
	 * Return the proof as a mutable proof; either casting if it already is mutable or copying if not
	 *
	 * @param theProof the proof
	 * @return the mutable proof
	 */
	public static MutableProof mutable(final Proof theProof) {
		// The same instance is returned, so changes made through the result also change the
		// argument.
		if (theProof instanceof MutableProof) {
			return (MutableProof) theProof;
		}
		else {
			return copy(theProof);
		}
	}

	/**
	 * Make a mutable *deep* copy of the proof
	 *
	 * @param theProof the proof to copy
	 * @return the new, deep-copied proof
	 */
	public static MutableProof copy(final Proof theProof) {
		// Children and alternates go through mutable(). Any of them that are already mutable are
		// shared rather than copied, so the copy is deep only through immutable nodes.
		MutableProof aMutable = new MutableProof(theProof.getExpression(), theProof.getType());

		if (theProof.hasAlternate()) {
			aMutable.setAlternate(mutable(theProof.getAlternate()));
		}

		for (IRI aNamedGraph : theProof.getNamedGraphs()) {
			aMutable.addNamedGraph(aNamedGraph);
		}

		for (Proof aChild : theProof.getChildren()) {
			aMutable.addChild(mutable(aChild));
		}

		return aMutable;
	}

	/**
	 * Attempt to merge the proof to the proof tree.
	 *
	 * @param theResult the current proof tree
	 * @param theProof the proof to merge
	 * @return if the proof was successfully merged
	 */
	private static boolean merge(final MutableProof theResult, final MutableProof theProof) {
		// This returns true whenever the root axioms are equal. It merges into the first tree in
		// the alternate chain whose children match; otherwise it appends the proof as a new
		// alternate.
		if (Objects.equal(theResult.getAxiom(), theProof.getAxiom())) {
			MutableProof theMergeTarget = theResult;

			if (mergeProofs(theMergeTarget.getMutableChildren(), theProof.getMutableChildren())) {
				return true;
			}
			else {
				while (true) {
					if (!theMergeTarget.hasAlternate()) {
						// setAlternate walks to the end of the chain itself, so this appends
						// rather than replaces.
						setAlternate(theMergeTarget, theProof);

						break;
					}

					theMergeTarget = theMergeTarget.getAlternate();

					if (mergeProofs(theMergeTarget.getMutableChildren(), theProof.getMutableChildren())) {
						break;
					}
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * Set the alternate of the first proof to be the second proof
	 *
	 * @param theProof the result proof
	 * @param theAlternate the alternate to be set in the result
	 */
	private static void setAlternate(final MutableProof theProof, final Proof theAlternate) {
		MutableProof aProof = theProof;
		// to get the end of the alternate list
		while (aProof.getAlternate() != null) {
			aProof = aProof.getAlternate();
		}
		aProof.setAlternate(Proofs.mutable(theAlternate));
	}

	/**
	 * Merge the expected children into the actual ones if every actual child has a matching expected child by axiom
	 */
	private static boolean mergeProofs(final Iterable<MutableProof> aActual,
									   final Iterable<MutableProof> aExpected) {

		List<MutableProof> aExpectedChildren = Lists.newArrayList(aExpected);

		List<Pair<MutableProof, MutableProof>> aMergePairs = Lists.newArrayList();

		// Only actual children need a match. Leftover expected children do not cause failure, and
		// if both sides are empty the result is true.
		if (Iterables.isEmpty(aActual) && !aExpectedChildren.isEmpty()) {
			return false;
		}

		for (MutableProof aActualChild : aActual) {
			com.clarkparsia.pellet.api.term.axiom.Axiom aActualAxiom = aActualChild.getAxiom();

			Iterator<MutableProof> i = aExpectedChildren.iterator();

			boolean aMerged = false;

			while(i.hasNext()) {
				MutableProof aExpectedChild = i.next();

				if (Objects.equal(aActualAxiom, aExpectedChild.getAxiom())) {
					aMergePairs.add(Pair.create(aActualChild, aExpectedChild));
					// Removing the matched child lets each expected child pair with at most one
					// actual child, so a repeated axiom needs an equal number of copies on each
					// side.
					i.remove();
					aMerged = true;
					break;
				}
			}

			if (!aMerged) {
				return false;
			}
		}

		// Recursion happens only after every child has matched, so a failed match leaves both
		// trees unchanged.
		for (Pair<MutableProof, MutableProof> aMergePair : aMergePairs) {
			merge(aMergePair.first, aMergePair.second);
		}
		return true;
	}

	/**
	 * Return the number of possible distinct proof paths for the resulting expression of the proof
	 *
	 * @param theProof the proof
	 * @return the count
	 */
	public static int countDistinctProofs(final Proof theProof) {
		// A leaf counts 1. Children multiply and alternates add. For example, two children with 2
		// proofs each give 4, and an alternate leaf makes it 5.
		int aCount = 1;

		for (Proof aChild : theProof.getChildren()) {
			aCount *= countDistinctProofs(aChild);
		}

		if (theProof.hasAlternate()) {
			aCount += countDistinctProofs(theProof.getAlternate());
		}

		return aCount;
	}

	/**
	 * Returns the proof followed by each alternate in chain order. The list always has at least
	 * one element.
	 */
	public static List<Proof> getAlternateList(Proof theProof) {

		List<Proof> aResult = Lists.newArrayList();
		while (theProof.hasAlternate()) {
			aResult.add(theProof);
			theProof = theProof.getAlternate();
		}
		aResult.add(theProof);
		return aResult;
	}

}
