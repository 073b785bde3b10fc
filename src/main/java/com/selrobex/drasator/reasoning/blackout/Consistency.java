/*
 * Builds ConsistencyResult values for four cases: unknown, consistent, checked against a Pellet
 * knowledge base, or known inconsistent with a given proof. Each result holds a Boolean, where
 * null means unknown. The explaining proof is computed lazily, only when explain is called on an
 * inconsistent result. Subclasses supply that proof by overriding computeProof.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.explanation.ExplainerFactory;
import com.selrobex.drasator.reasoning.Proof;
import com.selrobex.drasator.reasoning.ProofType;
import com.selrobex.drasator.reasoning.Proofs;
import com.selrobex.drasator.reasoning.ReasoningUtils;
import com.selrobex.drasator.reasoning.DrasatorExplainer;

import java.util.Iterator;
import java.util.Set;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterators;

public class Consistency {

	private Consistency() {
		// no instances
	}

	/**
	 * Shared unknown instance: isConsistent and explain throw IllegalStateException on it, and
	 * asBoolean returns null.
	 */
	private static final ConsistencyResult NOT_COMPUTED = new ConsistencyResultBase(null);

	private static final ConsistencyResult CONSISTENT = new ConsistencyResultBase(true);

	public static ConsistencyResult unknown() {
		return NOT_COMPUTED;
	}

	public static ConsistencyResult consistent() {
		return CONSISTENT;
	}

	/**
	 * Consistency is checked eagerly here, but the Pellet explanation is only computed if explain
	 * is called and the KB is inconsistent.
	 */
	public static ConsistencyResult forPellet(final KnowledgeBase theKB) {
		final boolean isConsistent = theKB.isConsistent();
		return new ConsistencyResultBase(isConsistent) {
			@Override
			protected Proof computeProof() {
				final Iterator<Set<Axiom>> aPelletExplanatations = ExplainerFactory.createExplainer(theKB).explainInconsistency();
				// Only the first explanation set is used; if the explainer yields none, the proof
				// is built from an empty axiom set.
				final Set<Axiom> aPelletExplanatation = Iterators.getNext(aPelletExplanatations, ImmutableSet.<Axiom>of());
				return Proofs.forExpressions(DrasatorExplainer.INCONSISTENCY, ProofType.VIOLATED,
				                             ReasoningUtils.convertToExpressions((Iterable) aPelletExplanatation));
			}
		};
	}

	/**
	 * Always inconsistent, and explain returns the given proof unchanged.
	 */
	public static ConsistencyResult forProof(final Proof theProof) {
		return new ConsistencyResultBase(false) {
			@Override
			protected Proof computeProof() {
				return theProof;
			}
		};
	}


	private static class ConsistencyResultBase implements ConsistencyResult {
		private final Boolean mResult;

		/**
		 * Cache for explain. It stays null for consistent results, and for inconsistent ones until
		 * first requested.
		 */
		private Proof mExplanation;

		public ConsistencyResultBase(final Boolean theResult) {
			mResult = theResult;
			if (theResult != null && theResult) {
				mExplanation = null;
			}
		}

		@Override
		public String toString() {
			return String.format("Consistent(%s)", isKnown() ? isConsistent() : "UNKNOWN");
		}

		@Override
		public boolean isKnown() {
			return mResult != null;
		}

		@Override
		public boolean isConsistent() {
			Preconditions.checkState(isKnown(), "Consistency result is now known");
			return mResult;
		}

		@Override
		public Proof explain() {
			Preconditions.checkState(isKnown(), "Consistency result is now known");
			// Computed once and reused. If computeProof returns null it is retried on the next
			// call, and consistent results return null.
			if (mExplanation == null && !mResult) {
				mExplanation = computeProof();
			}
			return mExplanation;
		}

		/**
		 * Default for the base instances; explain never reaches it for them, because unknown fails
		 * the state check and consistent skips computation.
		 */
		protected Proof computeProof() {
			throw new UnsupportedOperationException();
		}

		@Override
		public Boolean asBoolean() {
			return !isKnown() ? null : isConsistent();
		}
	}

}
