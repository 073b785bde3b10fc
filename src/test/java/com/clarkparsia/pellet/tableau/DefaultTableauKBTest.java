package com.clarkparsia.pellet.tableau;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.clarkparsia.pellet.api.kb.ReasoningTask;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.NamedIndividual;
import com.clarkparsia.pellet.api.term.entity.NamedObjectProperty;

import org.junit.jupiter.api.Test;

import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * The tableau knowledge base: consistency, classification, subsumption, type and property queries.
 */
class DefaultTableauKBTest {

	private static final String NS = "urn:test:";

	private static final NamedClass PERSON = TermFactory.namedClass(NS + "Person");

	private static final NamedClass STUDENT = TermFactory.namedClass(NS + "Student");

	private static final NamedClass COURSE = TermFactory.namedClass(NS + "Course");

	private static final NamedClass LEARNER = TermFactory.namedClass(NS + "Learner");

	private static final NamedObjectProperty TAKES = TermFactory.namedObjectProperty(NS + "takes");

	private static final NamedObjectProperty ATTENDS = TermFactory.namedObjectProperty(NS + "attends");

	private static final NamedIndividual ALICE = TermFactory.namedIndividual(NS + "alice");

	private static final NamedIndividual LOGIC = TermFactory.namedIndividual(NS + "logic");

	private static TableauKB kb() {
		final TableauKB aKB = TableauKnowledgeBaseFactory.getInstance().create();
		aKB.add(STUDENT.subClassOf(PERSON));
		aKB.add(LEARNER.equivalentTo(TAKES.some(COURSE)));
		aKB.add(TAKES.subPropertyOf(ATTENDS));
		aKB.add(ALICE.type(STUDENT));
		aKB.add(ALICE.fact(TAKES, LOGIC));
		aKB.add(LOGIC.type(COURSE));
		return aKB;
	}

	@Test
	void reasonOverTheBoxes() {
		final TableauKB aKB = kb();

		assertTrue(aKB.isConsistent());
		assertTrue(aKB.getClassHierarchy().isSubNodeOf(STUDENT, PERSON));
		assertTrue(aKB.ask(STUDENT.subClassOf(PERSON)));
		assertFalse(aKB.ask(PERSON.subClassOf(STUDENT)));
		assertTrue(aKB.ask(ALICE.type(PERSON)));
		assertTrue(aKB.ask(ALICE.type(LEARNER)));
		assertFalse(aKB.ask(ALICE.type(COURSE)));
		assertTrue(aKB.ask(TAKES.subPropertyOf(ATTENDS)));
		assertTrue(aKB.ask(ALICE.fact(ATTENDS, LOGIC)));

		aKB.perform(ReasoningTask.REALIZATION);
		final Individual x = TermFactory.individualVariable("x");
		assertEquals(ImmutableSet.of(ALICE), Sets.newHashSet(aKB.selectIndividual(x.type(PERSON))));
		assertEquals(ImmutableSet.of(LOGIC), Sets.newHashSet(aKB.selectIndividual(ALICE.fact(ATTENDS, x))));
	}

	@Test
	void inconsistency() {
		final TableauKB aKB = kb();
		aKB.add(TermFactory.disjointClasses(STUDENT, COURSE));
		assertTrue(aKB.isConsistent());
		aKB.add(ALICE.type(COURSE));
		assertFalse(aKB.isConsistent());
	}
}
