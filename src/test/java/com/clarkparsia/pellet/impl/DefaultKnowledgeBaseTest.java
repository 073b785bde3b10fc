/*
 * Each test runs against a knowledge base of its own, built by load from Turtle text or created
 * empty, so no test sees another's added axioms. ONTOLOGY is the base, and the other Turtle
 * snippets, MORE among them, use its prefix declarations and so are only appended after it. Told
 * axioms are checked with contains, and entailments with ask, the class hierarchy and the
 * satisfiability and consistency calls.
 */
package com.clarkparsia.pellet.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.clarkparsia.pellet.api.exceptions.InconsistentOntologyException;
import com.clarkparsia.pellet.api.io.OntologySyntax;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.kb.MemOntology;
import com.clarkparsia.pellet.api.query.Binding;
import com.clarkparsia.pellet.api.query.QueryEngineFactory;
import com.clarkparsia.pellet.api.query.QueryFactory;
import com.clarkparsia.pellet.api.query.ResultSet;
import com.clarkparsia.pellet.api.query.SelectQuery;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.builtins.Datatypes;
import com.clarkparsia.pellet.api.term.entity.IndividualVariable;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.NamedIndividual;
import com.clarkparsia.pellet.api.term.entity.NamedObjectProperty;
import com.clarkparsia.pellet.explanation.ExplainerFactory;
import com.selrobex.common.base.Options;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.junit.jupiter.api.Test;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * The knowledge base jobs: load an ontology and write it back, classify and answer class and type queries, find an
 * inconsistency and an unsatisfiable class, answer a SPARQL-DL query.
 */
class DefaultKnowledgeBaseTest {

	private static final String NS = "urn:test:";

	/**
	 * Alice is told only to be a Student who takes logic, so her being a Person and a Learner has
	 * to be inferred from the subclass axiom and the equivalence of Learner with takes some
	 * Course.
	 */
	private static final String ONTOLOGY = "@prefix : <urn:test:> .\n"
	                                       + "@prefix owl: <http://www.w3.org/2002/07/owl#> .\n"
	                                       + "@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .\n"
	                                       + ":Person a owl:Class .\n"
	                                       + ":Student a owl:Class ; rdfs:subClassOf :Person .\n"
	                                       + ":Course a owl:Class .\n"
	                                       + ":takes a owl:ObjectProperty .\n"
	                                       + ":Learner a owl:Class ; owl:equivalentClass [ a owl:Restriction ; owl:onProperty :takes ; owl:someValuesFrom :Course ] .\n"
	                                       + ":alice a :Student ; :takes :logic .\n"
	                                       + ":logic a :Course .\n";

	private static final NamedClass PERSON = TermFactory.namedClass(NS + "Person");

	private static final NamedClass STUDENT = TermFactory.namedClass(NS + "Student");

	private static final NamedClass COURSE = TermFactory.namedClass(NS + "Course");

	private static final NamedClass LEARNER = TermFactory.namedClass(NS + "Learner");

	private static final NamedObjectProperty TAKES = TermFactory.namedObjectProperty(NS + "takes");

	private static final NamedIndividual ALICE = TermFactory.namedIndividual(NS + "alice");

	/**
	 * The text is read as UTF-8 bytes in Turtle syntax, and a read error propagates as
	 * IOException.
	 */
	private static KnowledgeBase load(final String theTurtle) throws IOException {
		final KnowledgeBase aKB = DefaultKnowledgeBaseFactory.getInstance().create(Options.create());
		aKB.read(new ByteArrayInputStream(theTurtle.getBytes(StandardCharsets.UTF_8)), OntologySyntax.TURTLE);
		return aKB;
	}

	/**
	 * Constructs of the OWL 2 mapping beyond the basic ontology: restrictions with cardinalities, boolean
	 * combinations, enumerations, property chains and inverses, characteristics, typed literals and negative and
	 * n-ary assertions.
	 */
	private static final String MORE = "@prefix xsd: <http://www.w3.org/2001/XMLSchema#> .\n"
	                                   + ":age a owl:DatatypeProperty , owl:FunctionalProperty .\n"
	                                   + ":knows a owl:ObjectProperty .\n"
	                                   + ":Busy a owl:Class ; rdfs:subClassOf [ a owl:Restriction ; owl:onProperty :takes ; owl:maxQualifiedCardinality \"3\"^^xsd:nonNegativeInteger ; owl:onClass :Course ] .\n"
	                                   + ":Party a owl:Class ; owl:equivalentClass [ a owl:Class ; owl:unionOf ( :Person [ a owl:Class ; owl:complementOf :Course ] ) ] .\n"
	                                   + ":Pair a owl:Class ; owl:equivalentClass [ a owl:Class ; owl:oneOf ( :alice :logic ) ] .\n"
	                                   + ":knows owl:propertyChainAxiom ( :takes [ owl:inverseOf :takes ] ) .\n"
	                                   + ":alice :age \"30\"^^xsd:integer .\n"
	                                   + "[] a owl:NegativePropertyAssertion ; owl:sourceIndividual :alice ; owl:assertionProperty :knows ; owl:targetIndividual :logic .\n"
	                                   + "[] a owl:AllDifferent ; owl:members ( :alice :logic ) .\n";

	@Test
	void loadAndWriteBack() throws IOException {
		// MORE declares only the xsd prefix, which is why it is appended after ONTOLOGY rather
		// than loaded alone.
		final KnowledgeBase aKB = load(ONTOLOGY + MORE);

		// Each contains check pairs one Turtle construct with the term the factory builds for it,
		// so a mismatch in the mapping fails exactly that line.
		assertTrue(aKB.contains(STUDENT.subClassOf(PERSON)));
		assertTrue(aKB.contains(LEARNER.equivalentTo(TAKES.some(COURSE))));
		assertTrue(aKB.contains(ALICE.type(STUDENT)));
		assertTrue(aKB.contains(ALICE.fact(TAKES, TermFactory.namedIndividual(NS + "logic"))));
		assertTrue(aKB.contains(TAKES.declaration()));
		final NamedIndividual aLogic = TermFactory.namedIndividual(NS + "logic");
		assertTrue(aKB.contains(TermFactory.namedClass(NS + "Busy").subClassOf(TAKES.max(3, COURSE))));
		assertTrue(aKB.contains(TermFactory.namedClass(NS + "Pair").equivalentTo(TermFactory.oneOf(ALICE, aLogic))));
		// The propertyChainAxiom list of takes and the inverse of takes maps to a subproperty
		// axiom whose sub side is an object property list in that order.
		assertTrue(aKB.contains(TermFactory.subPropertyOf(TermFactory.objectPropertyList(ImmutableList.of(TAKES, TAKES.inverse())),
		                                                  TermFactory.namedObjectProperty(NS + "knows"))));
		assertTrue(aKB.contains(ALICE.fact(TermFactory.namedDataProperty(NS + "age"), TermFactory.literal("30", Datatypes.INTEGER))));
		assertTrue(aKB.contains(TermFactory.functional(TermFactory.namedDataProperty(NS + "age"))));
		// The NegativePropertyAssertion and AllDifferent blank nodes carry their parts as separate
		// properties, yet each must come back as a single axiom.
		assertTrue(aKB.contains(TermFactory.negativeAssertion(ALICE, TermFactory.namedObjectProperty(NS + "knows"), aLogic)));
		assertTrue(aKB.contains(TermFactory.differentIndividuals(ALICE, aLogic)));

		final StringWriter aOut = new StringWriter();
		// The TERP output is read back by load as Turtle, so this also requires the written text
		// to parse as Turtle.
		aKB.write(aOut, OntologySyntax.TERP);

		final KnowledgeBase aCopy = load(aOut.toString());
		// Hash sets make the comparison ignore order and duplicates, and every axiom must survive
		// the round trip unchanged.
		assertEquals(Sets.newHashSet(aKB.getAxioms()), Sets.newHashSet(aCopy.getAxioms()));
	}

	@Test
	void inversePropertyWrittenUntyped() throws IOException {
		final StringWriter aOut = new StringWriter();
		load(ONTOLOGY + "[ owl:inverseOf :takes ] rdfs:subPropertyOf :takes .\n").write(aOut, OntologySyntax.TERP);

		// the blank node of the inverse property carries only its owl:inverseOf, no type
		final String aInverse = aOut.toString().replaceAll("(?s).*(_:b\\d+) \\S+inverseOf.*", "$1");
		// A type triple on that label would start with the label and " a "; the full output is the
		// failure message.
		assertFalse(aOut.toString().contains(aInverse + " a "), aOut.toString());
	}

	@Test
	void ruleFilterOnBareVariableWritten() throws IOException {
		final KnowledgeBase aKB = load(ONTOLOGY);
		final IndividualVariable x = TermFactory.individualVariable(NS + "x");
		// The rule's two lists hold x of Person in one, and x of Student with a filter on the bare
		// datatype variable ok in the other.
		aKB.add(TermFactory.rule(ImmutableList.of(x.type(PERSON)),
		                         ImmutableList.of(x.type(STUDENT), TermFactory.filter(TermFactory.datatypeVariable(NS + "ok")))));

		final StringWriter aOut = new StringWriter();
		aKB.write(aOut, OntologySyntax.TERP);
		// The filter shows up in the written output as a BuiltinAtom.
		assertTrue(aOut.toString().contains("BuiltinAtom"), aOut.toString());
	}

	@Test
	void classifyAndAnswer() throws IOException {
		final KnowledgeBase aKB = load(ONTOLOGY);

		assertTrue(aKB.isConsistent());
		// isSubNodeOf takes the lower class first; the reverse pair is false.
		assertTrue(aKB.getClassHierarchy().isSubNodeOf(STUDENT, PERSON));
		assertFalse(aKB.getClassHierarchy().isSubNodeOf(PERSON, STUDENT));

		assertTrue(aKB.ask(STUDENT.subClassOf(PERSON)));
		assertTrue(aKB.ask(LEARNER.equivalentTo(TAKES.some(COURSE))));
		assertFalse(aKB.ask(PERSON.subClassOf(STUDENT)));

		// alice is a student who takes a course, so she is a person and a learner
		assertTrue(aKB.ask(ALICE.type(PERSON)));
		assertTrue(aKB.ask(ALICE.type(LEARNER)));
		// Person lies above Student, so it is a type of alice but not a direct one.
		assertTrue(aKB.ask(ALICE.directType(STUDENT)));
		assertFalse(aKB.ask(ALICE.directType(PERSON)));
		assertFalse(aKB.ask(ALICE.type(COURSE)));
	}

	@Test
	void inconsistencyAndUnsatisfiableClass() throws IOException {
		// Android falls below Robot and Student, hence below Person, which Robot is disjoint with,
		// so the class is empty while the data stays consistent.
		final KnowledgeBase aKB = load(ONTOLOGY + ":Robot a owl:Class ; owl:disjointWith :Person .\n"
		                               + ":Android a owl:Class ; rdfs:subClassOf :Robot , :Student .\n");

		assertTrue(aKB.isConsistent());
		assertFalse(aKB.isSatisfiable(TermFactory.namedClass(NS + "Android")));
		assertTrue(aKB.isSatisfiable(STUDENT));
		// Subsumption by owl:Nothing is the ask form of the unsatisfiability just checked.
		assertTrue(aKB.ask(TermFactory.namedClass(NS + "Android").subClassOf(TermFactory.namedClass("http://www.w3.org/2002/07/owl#Nothing"))));

		aKB.add(TermFactory.namedIndividual(NS + "r2").type(TermFactory.namedClass(NS + "Android")));
		assertFalse(aKB.isConsistent());
		assertThrows(InconsistentOntologyException.class, aKB::ensureConsistency);

		// the explanation keeps only the axioms that make the ontology inconsistent
		final NamedClass aRobot = TermFactory.namedClass(NS + "Robot");
		final NamedClass aAndroid = TermFactory.namedClass(NS + "Android");
		// The five axioms are the disjointness, both subclass links of Android, Student below
		// Person and the type of r2; alice, logic and Learner play no part, and only the first
		// explanation the explainer yields is compared.
		assertEquals(ImmutableSet.of(aRobot.disjointWith(PERSON), aAndroid.subClassOf(aRobot), aAndroid.subClassOf(STUDENT), STUDENT.subClassOf(PERSON),
		                             TermFactory.namedIndividual(NS + "r2").type(aAndroid)),
		             ExplainerFactory.createExplainer(aKB).explainInconsistency().next());
	}

	/**
	 * Axioms outside OWL 2 EL (union, universal restriction, complement) are reasoned over in full, not only their EL
	 * part.
	 */
	@Test
	void reasoningBeyondEL() throws IOException {
		// Staff lies below the union of Teacher and Admin, both below Employee, so Staff is below
		// Employee only by reasoning over both cases. Lonely must take some Course as a Learner,
		// yet may take nothing at all, so it is unsatisfiable.
		final KnowledgeBase aKB = load(ONTOLOGY + ":Staff a owl:Class ; rdfs:subClassOf [ a owl:Class ; owl:unionOf ( :Teacher :Admin ) ] .\n"
		                               + ":Teacher rdfs:subClassOf :Employee .\n"
		                               + ":Admin rdfs:subClassOf :Employee .\n"
		                               + ":Lonely a owl:Class ; rdfs:subClassOf :Learner , [ a owl:Restriction ; owl:onProperty :takes ; owl:allValuesFrom owl:Nothing ] .\n"
		                               + ":carol a :Staff .\n");
		final NamedClass aStaff = TermFactory.namedClass(NS + "Staff");
		final NamedClass aEmployee = TermFactory.namedClass(NS + "Employee");
		final NamedIndividual aCarol = TermFactory.namedIndividual(NS + "carol");

		assertTrue(aKB.isConsistent());
		assertTrue(aKB.getClassHierarchy().isSubNodeOf(aStaff, aEmployee));
		assertTrue(aKB.ask(aStaff.subClassOf(aEmployee)));
		assertTrue(aKB.ask(aCarol.type(aEmployee)));
		// Carol is told only to be Staff, and Employee lies above it, so Staff stays her direct
		// type.
		assertTrue(aKB.ask(aCarol.directType(aStaff)));
		assertTrue(aKB.ask(STUDENT.subClassOf(PERSON)));
		assertFalse(aKB.isSatisfiable(TermFactory.namedClass(NS + "Lonely")));
		assertTrue(aKB.isSatisfiable(aStaff));

		// Carol is an Employee by the case analysis over the union, so typing her with the
		// complement makes the data inconsistent.
		aKB.add(aCarol.type(TermFactory.not(aEmployee)));
		assertFalse(aKB.isConsistent());
	}

	/**
	 * In OWL 2 EL, subsumption by a class expression is answered in full.
	 */
	@Test
	void subsumptionByExpressionInEL() throws IOException {
		// The range on takes makes every filler of takes a Topic, whatever class holds the
		// subject.
		final KnowledgeBase aKB = load(ONTOLOGY + ":Topic a owl:Class .\n"
		                               + ":takes rdfs:range :Topic .\n");
		final NamedClass aTopic = TermFactory.namedClass(NS + "Topic");

		// a learner takes a course, which the range makes a topic too
		assertTrue(aKB.ask(LEARNER.subClassOf(TAKES.some(TermFactory.and(COURSE, aTopic)))));
		// By the range, every filler is a Topic, so the universal restriction holds for Student
		// even though no axiom of Student mentions takes.
		assertTrue(aKB.ask(STUDENT.subClassOf(TAKES.only(aTopic))));
		// No axiom limits the fillers of takes to Course, so the same form with Course is not
		// entailed.
		assertFalse(aKB.ask(STUDENT.subClassOf(TAKES.only(COURSE))));
	}

	@Test
	void unloadOntology() {
		// The knowledge base starts empty and gets its only axiom through a named in-memory
		// ontology.
		final KnowledgeBase aKB = DefaultKnowledgeBaseFactory.getInstance().create(Options.create());
		final MemOntology aOntology = new MemOntology(NS + "ontology");
		aOntology.add(STUDENT.subClassOf(PERSON));
		aKB.load(aOntology);
		assertTrue(aKB.ask(STUDENT.subClassOf(PERSON)));

		aKB.unload(aOntology);
		// Unloading removes both the axiom itself and the entailment drawn from it, as the two
		// checks show.
		assertFalse(aKB.contains(STUDENT.subClassOf(PERSON)));
		assertFalse(aKB.ask(STUDENT.subClassOf(PERSON)));
	}

	@Test
	void sparqlDLQuery() throws IOException {
		// Bob is told to be a Person, while alice is one only through Student.
		final KnowledgeBase aKB = load(ONTOLOGY + ":bob a :Person .\n");
		final IndividualVariable x = TermFactory.individualVariable("x");

		final SelectQuery aQuery = QueryFactory.select(x).where(x.type(PERSON)).build();
		final ResultSet aResults = QueryEngineFactory.createQueryEngine(aKB).execute(aQuery);

		final Set<Object> aPeople = Sets.newHashSet();
		for (Binding aBinding : aResults) {
			aPeople.add(aBinding.apply(x));
		}
		// Both the told and the inferred person must be answered, and no other individual.
		assertEquals(ImmutableSet.of(ALICE, TermFactory.namedIndividual(NS + "bob")), aPeople);
	}
}
