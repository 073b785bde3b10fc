/*
 * Checks that Turtle in the sms mapping form is parsed by DrasatorMappings.read into R2RML
 * statements while keeping its prefixes. It also checks that DrasatorMappingSyntaxWriter turns
 * those statements back into text that parses to the same mappings, and that malformed input on
 * either side throws. The values helper projects a statement set onto the lexical forms of one
 * predicate's objects, so whole mappings can be compared predicate by predicate as sets.
 */
package com.selrobex.drasator.virtual.api;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.virtual.vega.mapping.R2RMLUtils.RR;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.vocabs.XSD;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DrasatorMappingsTest {

	/**
	 * One triples map over table EMP with a subject template, a constant class, a plain
	 * single-placeholder literal, a typed one, a language-tagged template, an IRI template and a
	 * constant IRI, so each kind of term map the reader emits is exercised.
	 */
	private static final String SMS1 = "@prefix ex: <http://example.com/> .\n"
	                                   + "@prefix sms: <tag:drasator:api:mapping:> .\n"
	                                   + "<http://example.com/emp/{id}> a ex:Employee ;\n"
	                                   + "    ex:name \"{name}\" ;\n"
	                                   + "    ex:age \"{age}\"^^<http://www.w3.org/2001/XMLSchema#integer> ;\n"
	                                   + "    ex:label \"Employee {name}\"@en ;\n"
	                                   + "    ex:dept <http://example.com/dept/{dept}> ;\n"
	                                   + "    ex:company ex:Acme ;\n"
	                                   + "    sms:map [ sms:table \"EMP\" ] .\n";

	/**
	 * Collecting into a set drops duplicates and order, so assertions check which lexical forms
	 * appear, not how often; a predicate absent from the statements gives an empty set.
	 */
	private static Set<String> values(Set<Statement> theStatements, com.drasator.stark.IRI thePredicate) {
		return theStatements.stream().filter(s -> s.predicate().equals(thePredicate)).map(s -> Value.lex(s.object()))
		                    .collect(Collectors.toSet());
	}

	@Test
	void sms1MappingsReadAsR2rmlAndWrittenBack() throws Exception {
		Pair<Namespaces, Set<Statement>> aRead = DrasatorMappings.read(new StringReader(SMS1), RDFFormats.TURTLE);
		Set<Statement> aR2rml = aRead.second();
		assertEquals("http://example.com/", aRead.first().iri("ex").get());

		assertEquals(Set.of("EMP"), values(aR2rml, RR.tableName));
		assertTrue(values(aR2rml, RR.template).containsAll(Set.of("http://example.com/emp/{id}", "http://example.com/dept/{dept}",
		                                                             "Employee {name}")));
		// A literal that is exactly one placeholder becomes a column map, so only name and age
		// appear as rr:column while the label with surrounding text stays a template.
		assertEquals(Set.of("name", "age"), values(aR2rml, RR.column));
		assertEquals(Set.of("http://example.com/Employee"), values(aR2rml, RR.class_));
		assertEquals(Set.of(XSD.INTEGER.toString()), values(aR2rml, RR.datatype));
		assertEquals(Set.of("en"), values(aR2rml, RR.language));
		// Predicates are emitted as constant maps too, which is why the ex:name predicate is among
		// the constants next to the constant object.
		assertTrue(values(aR2rml, RR.constant).containsAll(Set.of("http://example.com/Acme", "http://example.com/name")));
		// Five pairs follow the class: name, age, label, dept and company; the rdf:type triple
		// becomes rr:class and is not counted.
		assertEquals(5, aR2rml.stream().filter(s -> s.predicate().equals(RR.predicateObjectMap)).count());
		// a literal of two columns is a template of both
		Set<Statement> aTwo = DrasatorMappings.read(new StringReader(SMS1.replace("\"{name}\" ;", "\"{name} {age}\" ;")), RDFFormats.TURTLE).second();
		// Once the name literal holds two placeholders, age is the only single column left.
		assertEquals(Set.of("age"), values(aTwo, RR.column));
		assertTrue(values(aTwo, RR.template).contains("{name} {age}"));

		ByteArrayOutputStream aOut = new ByteArrayOutputStream();
		new DrasatorMappingSyntaxWriter().write(aR2rml, aRead.first(), aOut);
		String aWritten = aOut.toString(StandardCharsets.UTF_8);
		assertTrue(aWritten.contains("<http://example.com/emp/{id}>"), aWritten);
		// The compact sms:map form relies on the namespaces from the read being passed to the
		// writer.
		assertTrue(aWritten.contains("sms:map [ sms:table \"EMP\" ]"), aWritten);

		// what is written reads back as the same mappings
		Set<Statement> aAgain = DrasatorMappings.read(new StringReader(aWritten), RDFFormats.TURTLE).second();
		for (com.drasator.stark.IRI aPredicate : new com.drasator.stark.IRI[] { RR.tableName, RR.template, RR.column, RR.class_,
		                                                                      RR.datatype, RR.language, RR.constant }) {
			// Comparison is by lexical object values per predicate rather than by whole
			// statements, so node identities of the two reads need not match.
			assertEquals(values(aR2rml, aPredicate), values(aAgain, aPredicate), aPredicate.toString());
		}

		// A subject carrying sms:map with no sms:table inside is rejected with
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> DrasatorMappings.read(
			new StringReader("<http://example.com/{id}> <http://example.com/p> \"{x}\" ; <tag:drasator:api:mapping:map> [] ."),
			RDFFormats.TURTLE));
		// A triples map that declares only its type, with no logical table or subject map, fails
		// the R2RML library's validation on write.
		assertThrows(eu.optique.api.mapping.impl.InvalidR2RMLMappingException.class, () -> DrasatorMappings.write(
			Set.of(Values.statement(Values.bnode("tm"), com.drasator.stark.vocabs.RDF.TYPE, RR.TriplesMap)), aRead.first()));
	}
}
