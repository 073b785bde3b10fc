/*
 * Checks that adding to a copy of an absorption set leaves the original's explanation unchanged.
 */
package com.clarkparsia.pellet.tableau.tbox.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.axiom.ClassAxiom;
import com.clarkparsia.pellet.api.term.entity.NamedClass;

import org.junit.jupiter.api.Test;

import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * An absorption set and its copy: each keeps its own classes and explanation.
 */
class AbsorptionSetTest {

	private static final NamedClass A = TermFactory.namedClass("urn:test:A");

	private static final NamedClass B = TermFactory.namedClass("urn:test:B");

	private static final NamedClass C = TermFactory.namedClass("urn:test:C");

	@Test
	void copyKeepsItsOwnExplanation() {
		final ClassAxiom aFirst = TermFactory.subClassOf(A, B);
		final ClassAxiom aSecond = TermFactory.subClassOf(B, C);
		// The explanation is a mutable set holding only aFirst.
		final AbsorptionSet aSet = new AbsorptionSet(aFirst, Sets.<Axiom>newHashSet(aFirst));

		// The copy constructor is followed by an add of C, explained by aSecond, made on the copy
		// alone.
		new AbsorptionSet(aSet).add(C, ImmutableSet.<Axiom>of(aSecond));

		// Had the copy shared the original's explanation set, aSecond would show up here.
		assertEquals(ImmutableSet.of(aFirst), aSet.getExplanation());
	}
}
