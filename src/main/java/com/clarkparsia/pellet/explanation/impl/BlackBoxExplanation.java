/*
 * Finds a minimal set of axioms behind an entailment or an inconsistency by repeated testing.
 * explain grows a candidate set along the entities reachable from the entailment until a fresh
 * knowledge base holding it entails the axiom. It then contracts the set, dropping each axiom
 * whose removal keeps the test true. explainInconsistency skips expansion and contracts all
 * axioms. The test predicates build a new knowledge base per call through create, and mDefinitions
 * holds the knowledge base that addDefiningAxioms reads during expansion.
 */
package com.clarkparsia.pellet.explanation.impl;

import com.clarkparsia.pellet.api.factory.Factory;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.entity.NamedEntity;
import com.clarkparsia.pellet.util.terms.TermCollector;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Explains entailments without looking inside the reasoner: the axioms about the entities of the entailment are
 * added, entity by entity, until they entail it (expansion), then each axiom that is not needed is taken out again
 * (contraction). Each test runs on a new knowledge base made by the factory.
 */
public class BlackBoxExplanation {

	protected static final Logger LOGGER = LoggerFactory.getLogger(BlackBoxExplanation.class);

	private final Factory<? extends KnowledgeBase> mFactory;

	/**
	 * The knowledge base whose axioms the current expansion draws on.
	 */
	private KnowledgeBase mDefinitions;

	public BlackBoxExplanation(final Factory<? extends KnowledgeBase> theFactory) {
		mFactory = theFactory;
	}

	/**
	 * A minimal set of axioms of the knowledge base that entails the axiom; empty when the axiom is not entailed.
	 */
	public Set<Axiom> explain(final KnowledgeBase theKB, final Axiom theEntailment) {
		// isInitiallyEntailed lets a subclass skip asking the original knowledge base; here it is
		// always false, so a non-entailed axiom yields an empty set.
		if (!isInitiallyEntailed(theEntailment) && !theKB.ask(theEntailment)) {
			return Sets.newHashSet();
		}
		final Predicate<Collection<Axiom>> aTest = aAxioms -> create(aAxioms).ask(theEntailment);
		return contract(expand(theKB, TermCollector.collect(theEntailment, NamedEntity.class), aTest), aTest);
	}

	/**
	 * A minimal set of axioms of the knowledge base that is inconsistent; empty for a consistent knowledge base.
	 */
	public Set<Axiom> explainInconsistency(final KnowledgeBase theKB) {
		if (theKB.isConsistent()) {
			return Sets.newHashSet();
		}
		return contract(Sets.newLinkedHashSet(theKB.getAxioms()), aAxioms -> !create(aAxioms).isConsistent());
	}

	/**
	 * Whether the entailment can be taken to hold without asking the knowledge base.
	 */
	protected boolean isInitiallyEntailed(final Axiom theEntailment) {
		return false;
	}

	/**
	 * Adds the axioms of the knowledge base that define the entity to the expansion.
	 */
	protected void addDefiningAxioms(final NamedEntity theEntity, final Set<Axiom> theExpansionAxioms) {
		theExpansionAxioms.addAll(mDefinitions.getAxioms(theEntity));
	}

	private KnowledgeBase create(final Collection<Axiom> theAxioms) {
		final KnowledgeBase aKB = mFactory.create();
		aKB.add(theAxioms);
		return aKB;
	}

	private Set<Axiom> expand(final KnowledgeBase theKB, final Set<? extends NamedEntity> theSignature, final Predicate<Collection<Axiom>> theTest) {
		// Must be set before the first addDefiningAxioms call, which reads it.
		mDefinitions = theKB;
		final Set<Axiom> aAxioms = Sets.newLinkedHashSet();
		final Set<NamedEntity> aDone = Sets.newHashSet();
		List<NamedEntity> aFrontier = Lists.newArrayList(theSignature);
		while (!aFrontier.isEmpty()) {
			final Set<Axiom> aNew = Sets.newLinkedHashSet();
			for (NamedEntity aEntity : aFrontier) {
				// Each entity contributes its axioms at most once, even if it reappears in a later
				// frontier.
				if (aDone.add(aEntity)) {
					addDefiningAxioms(aEntity, aNew);
				}
			}
			// Only axioms not seen before stay in aNew, so the next frontier comes from the
			// entities those axioms mention.
			aNew.removeAll(aAxioms);
			aAxioms.addAll(aNew);
			// One new knowledge base is built per round; an entailment two entity steps from the
			// signature is found on the second round.
			if (theTest.test(aAxioms)) {
				return aAxioms;
			}
			aFrontier = Lists.newArrayList(Sets.difference(TermCollector.collect(aNew, NamedEntity.class), aDone));
		}
		// the axioms reachable from the signature do not entail it alone: all the axioms are needed to start from
		aAxioms.addAll(theKB.getAxioms());
		return aAxioms;
	}

	private static Set<Axiom> contract(final Set<Axiom> theAxioms, final Predicate<Collection<Axiom>> theTest) {
		final Set<Axiom> aResult = Sets.newLinkedHashSet(theAxioms);
		// Iterates over a copy because aResult changes. Each axiom, in insertion order, is removed
		// and put back when the rest no longer passes, so n axioms cost n tests.
		for (Axiom aAxiom : Lists.newArrayList(aResult)) {
			aResult.remove(aAxiom);
			if (!theTest.test(aResult)) {
				aResult.add(aAxiom);
			}
		}
		return aResult;
	}
}
