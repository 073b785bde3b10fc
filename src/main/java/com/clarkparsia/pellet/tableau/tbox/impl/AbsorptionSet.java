/*
 * Collects the class expressions of one class axiom, together with its explanation axioms. The
 * axiom constructor seeds the set with the axiom's name and the negation of its second part, or
 * with the mirrored pair when reversed. getDisjunction returns the negation of the conjunction of
 * everything collected.
 */
package com.clarkparsia.pellet.tableau.tbox.impl;

import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.axiom.ClassAxiom;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.ObjectAnd;

import java.util.Set;

import shadow.com.google.common.google.common.collect.Sets;

public class AbsorptionSet {
	private Set<ClassExpression> classes;

	private Set<Axiom> explanation;

	public AbsorptionSet(final AbsorptionSet other) {
		classes = Sets.newHashSet(other.classes);
		// The copy gets its own explanation set, so adding to one set's explanation leaves the
		// other unchanged.
		explanation = Sets.newHashSet(other.getExplanation());
	}

	public AbsorptionSet(final ClassAxiom axiom, final Set<Axiom> explanation) {
		this(axiom, explanation, false);
	}

	/**
	 * With name A and second part B, the normal form holds A and not B, and the reversed form
	 * holds not A and B.
	 */
	public AbsorptionSet(final ClassAxiom axiom, final Set<Axiom> explanation, final boolean reverse) {
		classes = Sets.newHashSet();

		// The caller's set is stored by reference, so the two-argument add changes that same set.
		this.explanation = explanation;

		final ClassExpression first = TBoxBase.getName(axiom);
		final ClassExpression second = TBoxBase.getSecond(axiom);

		if (!reverse) {
			add(first);
			add(TermFactory.not(second));
		}
		else {
			add(TermFactory.not(first));
			add(second);
		}
	}

	/**
	 * Conjunctions are flattened into their conjuncts, and in that case the method returns false
	 * even when new conjuncts were stored.
	 */
	public boolean add(final ClassExpression classExpression) {
		boolean added = false;
		if (classExpression instanceof ObjectAnd) {
			for (final ClassExpression conjunct : (ObjectAnd) classExpression) {
				classes.add(conjunct);
			}
		}
		else {
			added = classes.add(classExpression);
		}

		return added;
	}

	/**
	 * Unlike the one-argument add, this one does not flatten conjunctions.
	 */
	public void add(final ClassExpression classExpression, final Set<Axiom> explanation) {
		this.explanation.addAll(explanation);

		classes.add(classExpression);
	}

	/**
	 * For the classes {A, not B}, the result is not(A and not B).
	 */
	public ClassExpression getDisjunction() {
		return TermFactory.not(TermFactory.and(classes));
	}

	public Set<Axiom> getExplanation() {
		return explanation;
	}
}
