/*
 * Parses a Turtle shapes graph, turns it into constraints through ConstraintFactory, and checks
 * each top-level shape through a text summary that does not depend on blank-node labels or set
 * order. The constraints are then written back as statements and parsed again, and the summaries
 * must match exactly. A second test builds a data model from the same shapes with
 * ShaclBasedDataModelGenerator and writes it with the SHACL data model writer. It then generates a
 * model again from that Turtle output and compares the property names of the Person type.
 */
package com.selrobex.drasator.icv.shacl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.icv.Constraint;
import com.selrobex.drasator.icv.ConstraintFactory;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.ConstraintComponent;
import com.drasator.model.DataModel;
import com.drasator.model.DataModelFormat;
import com.drasator.model.DataModelWriters;
import com.drasator.model.Property;
import com.drasator.model.Type;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFParsers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * SHACL constraints read from RDF, written back and read again; a data model generated from SHACL shapes and
 * written as SHACL.
 */
class ShaclConstraintsTest {

	/**
	 * Namespace of every subject in SHAPES; the keys of the describe map are this prefix plus a
	 * local name, such as "urn:ex:PersonShape".
	 */
	private static final String EX = "urn:ex:";

	/**
	 * PersonShape targets ex:Person and gives one property shape for each path kind: predicate,
	 * sequence, inverse, and an alternative holding a zero-or-more path; it is also closed.
	 * AdultShape targets ex:alice, has Warning severity and points through sh:not at ChildShape.
	 * ChildShape has no target of its own.
	 */
	private static final String SHAPES = "@prefix sh: <http://www.w3.org/ns/shacl#> .\n"
	                                     + "@prefix rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> .\n"
	                                     + "@prefix xsd: <http://www.w3.org/2001/XMLSchema#> .\n"
	                                     + "@prefix ex: <urn:ex:> .\n"
	                                     + "ex:PersonShape a sh:NodeShape ; sh:targetClass ex:Person ;\n"
	                                     + "  sh:property [ sh:path ex:name ; sh:minCount 1 ; sh:maxCount 1 ; sh:datatype xsd:string ; sh:minLength 2 ; sh:pattern \"^[A-Z]\" ] ;\n"
	                                     + "  sh:property [ sh:path ( ex:knows ex:name ) ; sh:minCount 1 ] ;\n"
	                                     + "  sh:property [ sh:path [ sh:inversePath ex:knows ] ; sh:class ex:Person ] ;\n"
	                                     + "  sh:property [ sh:path [ sh:alternativePath ( ex:email [ sh:zeroOrMorePath ex:alias ] ) ] ; sh:nodeKind sh:Literal ] ;\n"
	                                     + "  sh:closed true ; sh:ignoredProperties ( rdf:type ) .\n"
	                                     + "ex:AdultShape a sh:NodeShape ; sh:targetNode ex:alice ; sh:not ex:ChildShape ; sh:severity sh:Warning ;\n"
	                                     + "  sh:property [ sh:path ex:age ; sh:minInclusive 18 ; sh:in ( 18 19 20 ) ] .\n"
	                                     + "ex:ChildShape a sh:NodeShape ; sh:property [ sh:path ex:age ; sh:maxExclusive 18 ] .\n";

	private static Set<Statement> read(final String theTurtle) throws IOException {
		// The text is encoded as UTF-8 and parsed as Turtle into a set, so duplicate statements
		// collapse and statement order is not kept.
		return RDFParsers.read(new ByteArrayInputStream(theTurtle.getBytes(StandardCharsets.UTF_8)), RDFFormats.TURTLE);
	}

	/**
	 * A shape as text independent of its blank nodes: its targets, severity, components and property shapes
	 */
	private static String describe(final Shape theShape) {
		// Rendered order is: the path (property shapes only), the targets, the severity, the
		// sorted component names, then the sorted descriptions of nested property shapes.
		final StringBuilder aText = new StringBuilder();
		if (theShape instanceof PropertyShape) {
			aText.append("path ").append(((PropertyShape) theShape).getPath()).append(' ');
		}
		// A shape with no targets and no severity prints "[] null" here, as the expected text for
		// the ex:name property shape shows.
		aText.append(theShape.getTargets()).append(' ').append(theShape.getSeverity()).append(' ');
		// Only the local names of the component IRIs are kept, and they are sorted, so two reads
		// that build the components in different orders still give the same text.
		aText.append(theShape.getConstraints().stream().map(ConstraintComponent::getIRI).map(IRI::localName).sorted().collect(Collectors.toList()));
		// Nested descriptions are sorted as strings, so the order of property shapes in the set
		// does not matter.
		aText.append(theShape.getPropertyShapes().stream().map(ShaclConstraintsTest::describe).sorted().collect(Collectors.toList()));
		return aText.toString();
	}

	private static Map<String, String> describe(final Set<Constraint> theConstraints) {
		// A TreeMap keeps the keys sorted, so the map's equality check and its printed form do not
		// depend on the order in which constraints come out of the set. A second constraint on the
		// same shape resource would replace the first.
		final Map<String, String> aShapes = new TreeMap<>();
		for (Constraint aConstraint : theConstraints) {
			// Every constraint from ConstraintFactory is expected to be a ShaclConstraint; any
			// other kind would fail here with a ClassCastException.
			final Shape aShape = ((ShaclConstraint) aConstraint).getShape();
			aShapes.put(aShape.getResource().toString(), describe(aShape));
		}
		return aShapes;
	}

	@Test
	void constraintsReadAndWritten() throws IOException {
		final Set<Constraint> aConstraints = ConstraintFactory.constraints(read(SHAPES));

		// a shape without targets is no constraint of its own
		final Map<String, String> aShapes = describe(aConstraints);
		// ChildShape is absent even though AdultShape refers to it through sh:not, because it
		// declares no target.
		assertEquals(Set.of(EX + "PersonShape", EX + "AdultShape"), aShapes.keySet());

		final String aPerson = aShapes.get(EX + "PersonShape");
		assertTrue(aPerson.contains("[ClosedConstraintComponent]"), aPerson);
		// The five components of the ex:name property shape come from sh:datatype, sh:maxCount,
		// sh:minCount, sh:minLength and sh:pattern, listed in sorted order.
		assertTrue(aPerson.contains("path <urn:ex:name> [] null [DatatypeConstraintComponent, MaxCountConstraintComponent, MinCountConstraintComponent, MinLengthConstraintComponent, PatternConstraintComponent]"), aPerson);
		// Paths print in SPARQL property-path syntax: "/" for a sequence, "^" for an inverse, "|"
		// for alternatives and "*" for zero or more.
		assertTrue(aPerson.contains("path <urn:ex:knows>/<urn:ex:name>"), aPerson);
		assertTrue(aPerson.contains("path ^<urn:ex:knows>"), aPerson);
		assertTrue(aPerson.contains("path <urn:ex:email>|<urn:ex:alias>*"), aPerson);
		final String aAdult = aShapes.get(EX + "AdultShape");
		// The shape-level sh:severity is kept on the shape and is not lost or replaced by a
		// default.
		assertTrue(aAdult.contains(SHACL.Warning.toString()), aAdult);
		assertTrue(aAdult.contains("[NotConstraintComponent]"), aAdult);
		// The property shape on ex:age contributes sh:in and sh:minInclusive; the sh:not reference
		// shows as a separate component on AdultShape itself.
		assertTrue(aAdult.contains("[InConstraintComponent, MinInclusiveConstraintComponent]"), aAdult);

		// written as statements and read again, each constraint is the same
		final Set<Statement> aWritten = aConstraints.stream()
		                                            .flatMap(c -> ((ShaclConstraint) c).toStatements().stream())
		                                            .collect(Collectors.toSet());
		// The statements of all constraints are merged into one set before they are read again, so
		// statements shared by several shapes are only counted once. The comparison still holds
		// because describe ignores blank-node labels.
		assertEquals(aShapes, describe(ConstraintFactory.constraints(aWritten)));
	}

	@Test
	void dataModelFromShapes() throws IOException {
		// generate returns a builder, so build must be called before types can be looked up.
		final DataModel aModel = new ShaclBasedDataModelGenerator(read(SHAPES)).generate(Options.create()).build();
		final Type aPerson = aModel.getType(EX + "Person");
		// ex:name comes from the property shape of PersonShape, whose target class is ex:Person.
		assertTrue(aPerson.getProperties().stream().map(Property::getName).collect(Collectors.toSet()).contains(EX + "name"));

		final ByteArrayOutputStream aOut = new ByteArrayOutputStream();
		// orElseThrow fails the test if no writer is registered for DataModelFormat.SHACL.
		DataModelWriters.getWriter(DataModelFormat.SHACL).orElseThrow().write(aOut, aModel, Options.create());
		final DataModel aRead = new ShaclBasedDataModelGenerator(RDFParsers.read(new ByteArrayInputStream(aOut.toByteArray()), RDFFormats.TURTLE))
			                        .generate(Options.create()).build();
		// The comparison covers property names only; cardinalities and datatypes are not checked
		// by this round trip.
		assertEquals(aPerson.getProperties().stream().map(Property::getName).collect(Collectors.toSet()),
		             aRead.getType(EX + "Person").getProperties().stream().map(Property::getName).collect(Collectors.toSet()));
		// The type's name is the full IRI string, not a local name.
		assertEquals(Values.iri(EX + "Person").toString(), aRead.getType(EX + "Person").getName());
	}
}
