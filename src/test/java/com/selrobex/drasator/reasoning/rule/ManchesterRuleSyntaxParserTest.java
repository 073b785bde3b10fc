/*
 * Parses SWRL rules written in the human readable syntax against a small knowledge base and
 * compares the resulting head and body atoms with atoms built by the TermFactory. The knowledge
 * base must declare the classes, properties and individual first, because short names in a rule
 * resolve only against what it knows. It also fixes whether a variable is an individual or a
 * literal variable. The second half lists inputs the parser must refuse with MalformedQuery: no
 * arrow, an undeclared class, a built-in in the head, a non-comparison built-in, and a literal
 * variable in an individual position.
 */
package com.selrobex.drasator.reasoning.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.clarkparsia.pellet.api.io.OntologySyntax;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.function.FilterAtom;
import com.clarkparsia.pellet.api.term.rule.Rule;
import com.clarkparsia.pellet.impl.DefaultKnowledgeBaseFactory;
import com.selrobex.common.base.Options;
import com.drasator.stark.query.MalformedQuery;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * SWRL rules in the human readable syntax, as stored with rule:SWRLRule, parsed to the rules of the reasoner.
 */
class ManchesterRuleSyntaxParserTest {

	private static final String NS = "urn:test:";

	/**
	 * Builds the knowledge base from Turtle in the test namespace: two classes, an object and a
	 * data property, and one individual.
	 */
	private static KnowledgeBase kb() throws IOException {
		final String aOntology = "@prefix : <urn:test:> .\n"
		                         + "@prefix owl: <http://www.w3.org/2002/07/owl#> .\n"
		                         + ":Person a owl:Class .\n"
		                         + ":Adult a owl:Class .\n"
		                         + ":knows a owl:ObjectProperty .\n"
		                         + ":age a owl:DatatypeProperty .\n"
		                         + ":alice a :Person .\n";
		final KnowledgeBase aKB = DefaultKnowledgeBaseFactory.getInstance().create(Options.create());
		aKB.read(new ByteArrayInputStream(aOntology.getBytes(StandardCharsets.UTF_8)), OntologySyntax.TURTLE);
		return aKB;
	}

	@Test
	void parseRules() throws IOException {
		final ManchesterRuleSyntaxParser aParser = new ManchesterRuleSyntaxParser(kb());

		// Short names resolve to NS plus the name. age is a data property, so ?a becomes a literal
		// variable. alice becomes a named individual.
		final Rule aRule = aParser.parseRule("Person(?p), age(?p, ?a), knows(?p, alice) -> Adult(?p)");
		assertEquals(Set.of(TermFactory.type(TermFactory.individualVariable("p"), TermFactory.namedClass(NS + "Adult"))),
		             aRule.getHead().getArgs());
		assertEquals(Set.of(TermFactory.type(TermFactory.individualVariable("p"), TermFactory.namedClass(NS + "Person")),
		                    TermFactory.assertion(TermFactory.individualVariable("p"), TermFactory.namedDataProperty(NS + "age"), TermFactory.literalVariable("a")),
		                    TermFactory.assertion(TermFactory.individualVariable("p"), TermFactory.namedObjectProperty(NS + "knows"), TermFactory.namedIndividual(NS + "alice"))),
		             aRule.getBody().getArgs());

		// full IRIs, '^' between atoms, a typed literal making the property a data property, sameAs
		final Rule aOther = aParser.parseRule("<urn:test:knows>(?x, ?y) ^ <urn:test:score>(?y, \"5\"^^xsd:integer) -> sameAs(?x, ?y)");
		assertEquals(Set.of(TermFactory.sameIndividual(TermFactory.individualVariable("x"), TermFactory.individualVariable("y"))),
		             aOther.getHead().getArgs());
		assertEquals(2, aOther.getBody().getArgs().size());

		// A rule with no arrow and no head is refused.
		assertThrows(MalformedQuery.class, () -> aParser.parseRule("Person(?p)"));
		// Unknown is not declared in the knowledge base, so the name cannot be resolved.
		assertThrows(MalformedQuery.class, () -> aParser.parseRule("Unknown(?p) -> Adult(?p)"));
		// a comparison built-in filters the matches of the body
		final Rule aFiltered = aParser.parseRule("Person(?p), age(?p, ?a), swrlb:greaterThan(?a, 17) -> Adult(?p)");
		// Of the body's three parts, only the comparison turns into a FilterAtom; the other two
		// stay atoms.
		assertEquals(1, aFiltered.getBody().getArgs().stream().filter(FilterAtom.class::isInstance).count());
		// A built-in is refused in the head.
		assertThrows(MalformedQuery.class, () -> aParser.parseRule("Person(?p) -> swrlb:equal(?p, ?p)"));
		// swrlb:add, which would bind ?b, is refused here, unlike the comparison above.
		assertThrows(MalformedQuery.class, () -> aParser.parseRule("age(?p, ?a), swrlb:add(?b, ?a, 1) -> Adult(?p)"));
		// ?a is a literal variable through age, so it cannot stand as the subject of the object
		// property knows.
		assertThrows(MalformedQuery.class, () -> aParser.parseRule("age(?p, ?a) -> knows(?a, ?p)"));
	}
}
