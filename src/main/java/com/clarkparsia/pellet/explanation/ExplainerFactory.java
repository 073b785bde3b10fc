/*
 * Wraps a BlackBoxExplanation in the Explainer interface for one knowledge base. Every test the
 * explainer runs builds a fresh DefaultKnowledgeBase with the options of the given one. Each
 * method returns at most one explanation, as an iterator that is empty when there is nothing to
 * explain.
 */
package com.clarkparsia.pellet.explanation;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.explanation.impl.BlackBoxExplanation;
import com.clarkparsia.pellet.impl.DefaultKnowledgeBase;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import shadow.com.google.common.google.common.collect.Iterators;

/**
 * Creates explainers of the entailments and inconsistencies of a knowledge base.
 */
public final class ExplainerFactory {

	/**
	 * Explains the entailments of one knowledge base.
	 */
	public interface Explainer {

		/**
		 * The explanations (sets of axioms) of the entailment; none when it is not entailed.
		 */
		Iterator<Set<Axiom>> explain(Axiom theAxiom);

		/**
		 * The explanations of the inconsistency; none when the knowledge base is consistent.
		 */
		Iterator<Set<Axiom>> explainInconsistency();
	}

	/**
	 * Only static factory methods are offered, so no instances are made.
	 */
	private ExplainerFactory() {
	}

	/**
	 * A black-box explainer that tests axiom sets on new knowledge bases with the options of the given one.
	 */
	public static Explainer createExplainer(final KnowledgeBase theKB) {
		// The supplier is called once per test, so each candidate axiom set is checked on its own
		// new knowledge base.
		final BlackBoxExplanation aExplainer = new BlackBoxExplanation(() -> new DefaultKnowledgeBase(theKB.getOptions()));
		return new Explainer() {
			@Override
			public Iterator<Set<Axiom>> explain(final Axiom theAxiom) {
				final Set<Axiom> aExplanation = aExplainer.explain(theKB, theAxiom);
				// An empty set means not entailed, so it maps to an empty iterator rather than to
				// one empty explanation.
				return aExplanation.isEmpty() ? Collections.<Set<Axiom>> emptyIterator() : Iterators.singletonIterator(aExplanation);
			}

			@Override
			public Iterator<Set<Axiom>> explainInconsistency() {
				final Set<Axiom> aExplanation = aExplainer.explainInconsistency(theKB);
				return aExplanation.isEmpty() ? Collections.<Set<Axiom>> emptyIterator() : Iterators.singletonIterator(aExplanation);
			}
		};
	}
}
