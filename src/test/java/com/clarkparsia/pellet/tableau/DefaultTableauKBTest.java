/*
 * Each test builds its own tableau knowledge base, three of them through kb(), and checks
 * entailments with ask, consistency, the class hierarchy and individual selection. kb() holds a
 * small subject: alice a Student taking the Course logic, Learner as takes some Course, and takes
 * below attends. Her Person and Learner types and her attends fact therefore all have to be
 * inferred.
 */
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

import java.util.Set;

import org.junit.jupiter.api.Test;

import shadow.com.google.common.google.common.collect.ImmutableList;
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

	/**
	 * A fresh knowledge base on every call, so axioms that one test adds never reach another.
	 */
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
		// Alice takes logic, a Course, which matches the definition of Learner.
		assertTrue(aKB.ask(ALICE.type(LEARNER)));
		assertFalse(aKB.ask(ALICE.type(COURSE)));
		assertTrue(aKB.ask(TAKES.subPropertyOf(ATTENDS)));
		// Only takes is told; the attends fact follows from the subproperty axiom.
		assertTrue(aKB.ask(ALICE.fact(ATTENDS, LOGIC)));

		aKB.perform(ReasoningTask.REALIZATION);
		final Individual x = TermFactory.individualVariable("x");
		// With x as a variable, selectIndividual returns the individuals that can stand for it;
		// logic is a Course, not a Person, so only alice comes back.
		assertEquals(ImmutableSet.of(ALICE), Sets.newHashSet(aKB.selectIndividual(x.type(PERSON))));
		// The variable in the object place picks logic through takes below attends.
		assertEquals(ImmutableSet.of(LOGIC), Sets.newHashSet(aKB.selectIndividual(ALICE.fact(ATTENDS, x))));
	}

	@Test
	void disjointnessAndChainEntailment() {
		final TableauKB aKB = kb();
		aKB.add(TermFactory.disjointClasses(STUDENT, COURSE));
		final NamedObjectProperty aTaughtBy = TermFactory.namedObjectProperty(NS + "taughtBy");
		final NamedObjectProperty aLearnsFrom = TermFactory.namedObjectProperty(NS + "learnsFrom");
		aKB.add(TermFactory.subPropertyOf(TermFactory.objectPropertyList(ImmutableList.of(TAKES, aTaughtBy)), aLearnsFrom));

		// students are persons, so not every pair of the three is disjoint
		assertTrue(aKB.ask(TermFactory.disjointClasses(STUDENT, COURSE)));
		// Every student is a Person, so Student and Person overlap, and a three-way disjointness,
		// which needs each pair disjoint, fails.
		assertFalse(aKB.ask(TermFactory.disjointClasses(STUDENT, COURSE, PERSON)));

		// the chain holds in its own order only
		assertTrue(aKB.ask(TermFactory.subPropertyOf(TermFactory.objectPropertyList(ImmutableList.of(TAKES, aTaughtBy)), aLearnsFrom)));
		assertFalse(aKB.ask(TermFactory.subPropertyOf(TermFactory.objectPropertyList(ImmutableList.of(aTaughtBy, TAKES)), aLearnsFrom)));
	}

	@Test
	void inconsistency() {
		final TableauKB aKB = kb();
		aKB.add(TermFactory.disjointClasses(STUDENT, COURSE));
		assertTrue(aKB.isConsistent());
		aKB.add(ALICE.type(COURSE));
		assertFalse(aKB.isConsistent());
	}

	@Test
	void toldSupersBelowAnotherAreNotDirect() {
		final TableauKB aKB = TableauKnowledgeBaseFactory.getInstance().create();
		final NamedClass aFreshman = TermFactory.namedClass(NS + "Freshman");
		// students are persons by inference only, not told
		aKB.add(STUDENT.subClassOf(TermFactory.or(PERSON, COURSE)));
		// Together with the union above, this leaves Person as the only option, so Student lies
		// below Person by inference.
		aKB.add(STUDENT.subClassOf(TermFactory.not(COURSE)));
		aKB.add(aFreshman.subClassOf(STUDENT));
		// Freshman is told to be a Person as well, but Person lies above Student, so Person is not
		// a direct super.
		aKB.add(aFreshman.subClassOf(PERSON));

		final Set<NamedClass> aSupers = Sets.newHashSet();
		// The direct supers come as hierarchy nodes, and their elements are gathered into one set
		// of classes.
		aKB.getClassHierarchy().getDirectSupers(aFreshman).forEach(aNode -> aSupers.addAll(aNode.getElements()));
		assertEquals(ImmutableSet.of(STUDENT), aSupers);
	}
}
