/*
 * Builds a small data model in code, writes it with the registered writers and parses it back,
 * comparing the result through assertModel. It also checks that a property attached to owl:Thing
 * survives both formats. The builder must settle a type met first as a range and declared a
 * datatype later. Equality must terminate on a model whose Person class refers to itself.
 */
package com.drasator.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrobex.common.base.Options;
import com.drasator.stark.Namespaces;
import com.drasator.stark.OWL;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFParsers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Iterables;

/**
 * A data model written as text and as OWL by the registered writers, and read back by the text and OWL parsers.
 */
class DataModelWritersTest {

	private static final String NS = "urn:model:";

	private static final String XSD_STRING = "http://www.w3.org/2001/XMLSchema#string";

	/**
	 * The datatype is declared first so the name property's range resolves to it; knows ranges
	 * over Person itself, the cycle the equality check must survive.
	 */
	private static DataModel model() {
		DataModelBuilder aBuilder = DataModel.builder();
		aBuilder.newDatatype(XSD_STRING);
		DataModelBuilder.TypeBuilder aPerson = aBuilder.newClass(NS + "Person");
		aPerson.addLabel("Person");
		aPerson.newProperty(NS + "name").range(XSD_STRING).maxCardinality(1);
		aPerson.newProperty(NS + "knows").range(NS + "Person");
		aBuilder.newClass(NS + "Student").addSuper(NS + "Person");
		return aBuilder.build();
	}

	private static Options options() {
		return Options.create().set(DataModelWriterOptions.NAMESPACES,
		                            ImmutableList.copyOf(Iterables.concat(Namespaces.DEFAULT, ImmutableList.of(Values.namespace("ex", NS)))));
	}

	/**
	 * Looks up the writer for each format and keeps the bytes in memory for the parsers.
	 */
	private static byte[] write(DataModelFormat theFormat, DataModel theModel) {
		ByteArrayOutputStream aOut = new ByteArrayOutputStream();
		DataModelWriters.getWriter(theFormat).orElseThrow().write(aOut, theModel, options());
		return aOut.toByteArray();
	}

	/**
	 * Collects into a set, so property order and repeats do not matter to the comparisons.
	 */
	private static Set<String> propertyNames(Type theType) {
		return theType.getProperties().stream().map(Property::getName).collect(Collectors.toSet());
	}

	/**
	 * Student must have exactly one super, Person, for every format checked.
	 */
	private static void assertModel(DataModel theModel) {
		Type aPerson = theModel.getType(NS + "Person");
		assertTrue(aPerson.isClass());
		assertEquals(Set.of(NS + "name", NS + "knows"), propertyNames(aPerson));
		Property aKnows = aPerson.getProperties().stream().filter(p -> p.getName().equals(NS + "knows")).findFirst().orElseThrow();
		assertEquals(NS + "Person", aKnows.getRange().orElseThrow().getName());
		Type aStudent = theModel.getType(NS + "Student");
		assertEquals(Set.of(NS + "Person"), aStudent.getSupers().stream().map(Type::getName).collect(Collectors.toSet()));
	}

	@Test
	void textAndOwlRoundTrip() throws IOException {
		assertTrue(DataModelFormat.OUTPUTS.containsAll(Set.of(DataModelFormat.TEXT, DataModelFormat.OWL, DataModelFormat.GRAPHQL)));
		// SQL has no registered writer, so getWriter is empty and write() would fail on it through
		// orElseThrow.
		assertFalse(DataModelWriters.getWriter(DataModelFormat.SQL).isPresent());

		DataModel aModel = model();

		byte[] aText = write(DataModelFormat.TEXT, aModel);
		// The same options go to the parser, so the ex prefix written out is read back as NS.
		DataModel aFromText = new DataModelTextParser(new ByteArrayInputStream(aText)).generate(options()).build();
		assertModel(aFromText);
		assertTrue(new String(aText, StandardCharsets.UTF_8).contains("ex:"), "the namespace given as option abbreviates the IRIs");

		byte[] aOwl = write(DataModelFormat.OWL, aModel);
		// The OWL writer's output is parsed as Turtle before the OWL parser reads it.
		DataModel aFromOwl = new DataModelOwlParser(RDFParsers.read(new ByteArrayInputStream(aOwl), RDFFormats.TURTLE)).generate(options()).build();
		assertModel(aFromOwl);
	}

	@Test
	void propertiesOfThingWritten() throws IOException {
		DataModelBuilder aBuilder = DataModel.builder();
		aBuilder.newDatatype(XSD_STRING);
		// as the OWL parser gives a property with a range and no domain
		aBuilder.newClass(OWL.THING.toString()).newProperty(NS + "note").range(XSD_STRING);
		DataModel aModel = aBuilder.build();

		DataModel aFromText = new DataModelTextParser(new ByteArrayInputStream(write(DataModelFormat.TEXT, aModel))).generate(options()).build();
		// Both formats must put the property back on owl:Thing itself, not drop it for lacking a
		// domain.
		assertEquals(Set.of(NS + "note"), propertyNames(aFromText.getType(OWL.THING.toString())));
		DataModel aFromOwl = new DataModelOwlParser(RDFParsers.read(new ByteArrayInputStream(write(DataModelFormat.OWL, aModel)), RDFFormats.TURTLE))
			                     .generate(options()).build();
		assertEquals(Set.of(NS + "note"), propertyNames(aFromOwl.getType(OWL.THING.toString())));
	}

	@Test
	void modelsCompareAndTypesSettle() {
		// a type first met as a range and declared a datatype afterwards is a datatype
		DataModelBuilder aBuilder = DataModel.builder();
		// The range names Day before anything declares it, and the later newDatatype must still
		// win when build runs.
		aBuilder.newClass(NS + "Event").newProperty(NS + "on").range(NS + "Day");
		aBuilder.newDatatype(NS + "Day");
		assertTrue(aBuilder.build().getType(NS + "Day").isDatatype());

		// Person knows Person: the comparison must not walk the property graph forever
		assertEquals(model(), model());
	}
}
