/*
 * Builds a three-axiom ontology, filters it to one OWL profile, clausifies it, and rewrites a
 * single-atom query into a union of conjunctive queries. It then checks which rewritten bodies
 * appear. rewrite reduces each clause to the set of its body predicate names, so the tests compare
 * by names only. Each rewrite call rebuilds and re-clausifies the knowledge base from scratch, so
 * no state passes between profiles or queries. A second test clausifies disjointness axioms and
 * checks the consistency queries they yield.
 */
package com.clarkparsia.blackout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.query.QueryFactory;
import com.clarkparsia.pellet.api.query.SelectQuery;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.builtins.Classes;
import com.clarkparsia.pellet.api.term.entity.IndividualVariable;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.NamedObjectProperty;
import com.clarkparsia.pellet.api.term.query.QueryAtom;
import com.clarkparsia.pellet.impl.DefaultKnowledgeBaseFactory;
import com.selrobex.common.cancellation.CancelCheck;

import java.util.Set;

import org.junit.jupiter.api.Test;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Sets;
import shadow.com.google.common.google.common.util.concurrent.MoreExecutors;

/**
 * Clausifying an ontology and rewriting a query under each profile filter.
 */
class BlackoutTest {

	private static final String NS = "urn:test:";

	private static final NamedClass PERSON = TermFactory.namedClass(NS + "Person");

	private static final NamedClass STUDENT = TermFactory.namedClass(NS + "Student");

	private static final NamedClass TEACHER = TermFactory.namedClass(NS + "Teacher");

	private static final NamedClass COURSE = TermFactory.namedClass(NS + "Course");

	private static final NamedObjectProperty TEACHES = TermFactory.namedObjectProperty(NS + "teaches");

	private static final NamedObjectProperty TAKES = TermFactory.namedObjectProperty(NS + "takes");

	/**
	 * Returns a fresh, profile-filtered knowledge base. Which axioms survive the filter is what
	 * makes the expected rewritings differ from one profile to the next.
	 */
	private static KnowledgeBase kb(final OWLProfile theProfile) {
		final KnowledgeBase aKB = DefaultKnowledgeBaseFactory.getInstance().create();
		aKB.add(STUDENT.subClassOf(PERSON));
		aKB.add(TEACHES.domain(TEACHER));
		// an existential on the right: in EL, QL and SL, but neither in RDFS nor in RL
		aKB.add(STUDENT.subClassOf(TAKES.some(Classes.THING)));
		return BlackoutUtilities.filter(aKB, theProfile);
	}

	/**
	 * The names of the body predicates of each query of the rewriting.
	 */
	private static Set<Set<String>> rewrite(final OWLProfile theProfile, final QueryAtom theAtom) {
		// The direct executor service runs clausification tasks on the calling thread, so the
		// result is complete when the call returns.
		final ClausificationResult aClauses = BlackoutUtilities.clausify(kb(theProfile), MoreExecutors.newDirectExecutorService());
		final SelectQuery aQuery = QueryFactory.select(TermFactory.individualVariable("x")).where(theAtom).build();
		final Clause aQueryClause = BlackoutUtilities.clausify(aQuery, ImmutableList.of());

		final RewritingResult aResult = new Blackout(aClauses, EmptyTermChecker.dummy()).rewrite(aQueryClause, CancelCheck.DUMMY);

		// Variables and atom order are dropped. For x type Person, the rewriting yields at least
		// the bodies {Person} and {Student}, the second coming from Student subClassOf Person.
		// Clauses that differ only in their variables collapse into one set.
		final Set<Set<String>> aBodies = Sets.newHashSet();
		for (Clause aClause : aResult.getUCQ()) {
			final Set<String> aBody = Sets.newHashSet();
			for (Term aAtom : aClause.getBody()) {
				aBody.add(aAtom.getName());
			}
			aBodies.add(aBody);
		}
		return aBodies;
	}

	@Test
	void rewriteUnderEachProfile() {
		final IndividualVariable x = TermFactory.individualVariable("x");
		final IndividualVariable y = TermFactory.individualVariable("y");

		for (OWLProfile aProfile : new OWLProfile[] { OWLProfile.RDFS, OWLProfile.EL, OWLProfile.QL, OWLProfile.RL, OWLProfile.ALL }) {
			// subclass and domain axioms are in every profile
			final Set<Set<String>> aPeople = rewrite(aProfile, x.type(PERSON));
			assertTrue(aPeople.contains(Sets.newHashSet(PERSON.getName())), aProfile + ": " + aPeople);
			assertTrue(aPeople.contains(Sets.newHashSet(STUDENT.getName())), aProfile + ": " + aPeople);

			final Set<Set<String>> aTeachers = rewrite(aProfile, x.type(TEACHER));
			// The domain axiom makes anything that teaches a Teacher, so the Teacher query gains a
			// body holding only the teaches predicate.
			assertTrue(aTeachers.contains(Sets.newHashSet(TEACHES.getName())), aProfile + ": " + aTeachers);

			// students take something only where the existential is kept
			final boolean isExistentialKept = aProfile == OWLProfile.EL || aProfile == OWLProfile.QL || aProfile == OWLProfile.ALL;
			// Only x is selected, so y is unbound and the atom only asks that x takes something.
			// Student subClassOf takes some Thing answers that, which gives the body {Student}
			// when the axiom survives the filter.
			final Set<Set<String>> aTakers = rewrite(aProfile, x.fact(TAKES, y));
			assertEquals(isExistentialKept, aTakers.contains(Sets.newHashSet(STUDENT.getName())), aProfile + ": " + aTakers);
			// The query's own takes atom is always one of the bodies, whatever the profile.
			assertTrue(aTakers.contains(Sets.newHashSet(TAKES.getName())), aProfile + ": " + aTakers);
		}
	}

	@Test
	void clausifyConsistencyQueries() {
		final KnowledgeBase aKB = DefaultKnowledgeBaseFactory.getInstance().create();
		aKB.add(TermFactory.disjointClasses(STUDENT, TEACHER));

		// Clausifying the knowledge base alone gives consistency queries: bodies whose match would
		// signal a contradiction.
		final ClausificationResult aClauses = BlackoutUtilities.clausify(aKB, MoreExecutors.newDirectExecutorService());

		// disjointness gives a consistency query: something both a student and a teacher
		assertEquals(1, aClauses.getConsistencyQueries().size());
		final Clause aQuery = aClauses.getConsistencyQueries().iterator().next();
		final Set<String> aBody = Sets.newHashSet();
		aQuery.getBody().forEach(t -> aBody.add(t.getName()));
		assertEquals(Sets.newHashSet(STUDENT.getName(), TEACHER.getName()), aBody);

		// a conjunction of named classes below a negation is the same disjointness once normalized
		final KnowledgeBase aNegated = DefaultKnowledgeBaseFactory.getInstance().create();
		aNegated.add(TermFactory.and(STUDENT, TEACHER).subClassOf(TermFactory.not(COURSE)));
		final ClausificationResult aNegatedClauses = BlackoutUtilities.clausify(aNegated, MoreExecutors.newDirectExecutorService());
		assertEquals(1, aNegatedClauses.getConsistencyQueries().size());
		final Set<String> aNegatedBody = Sets.newHashSet();
		aNegatedClauses.getConsistencyQueries().iterator().next().getBody().forEach(t -> aNegatedBody.add(t.getName()));
		// Moving the complement to the left turns Student and Teacher below not Course into
		// Student, Teacher and Course below nothing. The body therefore holds all three names.
		assertEquals(Sets.newHashSet(STUDENT.getName(), TEACHER.getName(), COURSE.getName()), aNegatedBody);
	}
}
