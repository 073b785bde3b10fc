/*
 * Converts OWL axioms in Turtle into SHACL shapes with ShaclGenerator.convertStatements. The test
 * gathers constraint component local names and property paths by walking each shape and its nested
 * property shapes, and requires every shape to have a target. It then writes all the shapes into
 * one graph with ShaclWriter and reads constraints back with ICV, comparing the counts. Finally it
 * checks that an axiom SHACL cannot express makes the conversion throw.
 */
package com.selrobex.drasator.icv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrobex.drasator.icv.shacl.ConstraintComponents.ConstraintComponent;
import com.selrobex.drasator.icv.shacl.PropertyShape;
import com.selrobex.drasator.icv.shacl.ShaclWriter;
import com.selrobex.drasator.icv.shacl.Shape;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFParsers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * OWL axioms turned into SHACL shapes, written as constraints and read back.
 */
class ShaclGeneratorTest {

	/**
	 * The ontology has a minimum-cardinality restriction, a functional datatype property with a
	 * string range, and an object property with a domain. The test expects min count, max count,
	 * datatype and class components among the shapes generated from these.
	 */
	private static final String OWL = "@prefix owl: <http://www.w3.org/2002/07/owl#> .\n"
	                                  + "@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .\n"
	                                  + "@prefix xsd: <http://www.w3.org/2001/XMLSchema#> .\n"
	                                  + "@prefix ex: <urn:ex:> .\n"
	                                  + "ex:Person a owl:Class ; rdfs:subClassOf [ a owl:Restriction ; owl:onProperty ex:name ; owl:minCardinality 1 ] .\n"
	                                  + "ex:name a owl:DatatypeProperty , owl:FunctionalProperty ; rdfs:range xsd:string .\n"
	                                  + "ex:knows a owl:ObjectProperty ; rdfs:domain ex:Person .\n";

	/**
	 * Returns a Set, so repeated triples in the input collapse into one.
	 */
	private static Set<Statement> read(final String theTurtle) throws IOException {
		return RDFParsers.read(new ByteArrayInputStream(theTurtle.getBytes(StandardCharsets.UTF_8)), RDFFormats.TURTLE);
	}

	/**
	 * Depth first, this yields a shape's own component local names (for example
	 * MinCountConstraintComponent) and then those of its property shapes, however deeply nested.
	 */
	private static Stream<String> components(final Shape theShape) {
		return Stream.concat(theShape.getConstraints().stream().map(ConstraintComponent::getIRI).map(IRI::localName),
		                     theShape.getPropertyShapes().stream().flatMap(ShaclGeneratorTest::components));
	}

	/**
	 * Only property shapes contribute a path. A node shape yields nothing itself and only passes
	 * on its nested shapes' paths.
	 */
	private static Stream<String> paths(final Shape theShape) {
		return Stream.concat(theShape instanceof PropertyShape ? Stream.of(((PropertyShape) theShape).getPath().toString()) : Stream.empty(),
		                     theShape.getPropertyShapes().stream().flatMap(ShaclGeneratorTest::paths));
	}

	@Test
	void owlToShacl() throws IOException {
		final List<Shape> aShapes = ShaclGenerator.convertStatements(read(OWL));

		final Set<String> aComponents = aShapes.stream().flatMap(ShaclGeneratorTest::components).collect(Collectors.toSet());
		assertTrue(aComponents.containsAll(Set.of("MinCountConstraintComponent", "MaxCountConstraintComponent", "DatatypeConstraintComponent",
		                                          "ClassConstraintComponent")), aComponents.toString());
		// The path's string form is compared, so it must print as the IRI in angle brackets.
		assertTrue(aShapes.stream().flatMap(ShaclGeneratorTest::paths).collect(Collectors.toSet()).contains("<urn:ex:name>"));
		assertTrue(aShapes.stream().allMatch(theShape -> !theShape.getTargets().isEmpty()));

		// the shapes written as SHACL are read back as the same number of constraints
		final ShaclWriter aWriter = new ShaclWriter();
		// A single writer collects every shape into one graph, so the constraints are read back
		// from one graph.
		aShapes.forEach(aWriter::writeShape);
		// The counts match only if each top-level shape reads back as exactly one constraint.
		assertEquals(aShapes.size(), ICV.constraintsFromGraph(aWriter.getGraph().graph()).size());

		// axioms with no SHACL counterpart are refused
		assertThrows(UnsupportedOperationException.class,
		             () -> ShaclGenerator.convertStatements(read("@prefix owl: <http://www.w3.org/2002/07/owl#> .\n"
		                                                         + "<urn:ex:p> owl:propertyChainAxiom ( <urn:ex:q> <urn:ex:r> ) .\n")));
	}
}
