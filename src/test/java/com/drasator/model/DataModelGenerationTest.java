/*
 * Loads one TriG dataset holding an OWL schema graph and a SHACL shapes graph into a new database,
 * then builds a data model three ways. The first is from OWL through the kernel connection,
 * restricted to the schema graph; the second from the shapes read out of the shapes graph; the
 * third through the HTTP client of a server bound to a free loopback port. Every model goes
 * through assertModel, and the two built locally also go through assertWritten, which writes each
 * format and parses it back. options() gives the same namespace list to generators, writers and
 * parsers, so abbreviated names agree on both sides.
 */
package com.drasator.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFParsers;
import com.selrobex.common.base.Options;
import com.selrobex.common.protocols.server.Server;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.TestKernel;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.graphql.GraphQLSchemas;
import com.selrobex.drasator.icv.shacl.ShaclBasedDataModelGenerator;
import com.selrobex.drasator.icv.shacl.validator.ShaclValidatorUtils;
import com.selrobex.drasator.metadata.Metadata;

import graphql.schema.GraphQLObjectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Iterables;

/**
 * Data models generated from the OWL schema of a database (through the kernel's connection) and from the SHACL
 * shapes of its shape graph, each written as text, OWL, SHACL and GraphQL and read back; both asked for through the
 * HTTP client from the server.
 */
public class DataModelGenerationTest {

	static final String NS = "urn:e9:";

	static final IRI SHAPES = Values.iri(NS + "shapes");

	/**
	 * Only the schema graph says Student is a subclass of Person; the shapes graph has no such
	 * link, which is why models from SHACL are checked without it.
	 */
	static final String DATA = """
		@prefix : <urn:e9:> .
		@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .
		@prefix owl: <http://www.w3.org/2002/07/owl#> .
		@prefix sh: <http://www.w3.org/ns/shacl#> .
		@prefix xsd: <http://www.w3.org/2001/XMLSchema#> .
		<urn:e9:schema> {
			:Person a owl:Class . :Student a owl:Class ; rdfs:subClassOf :Person .
			:name a owl:DatatypeProperty ; rdfs:domain :Person ; rdfs:range xsd:string .
			:knows a owl:ObjectProperty ; rdfs:domain :Person ; rdfs:range :Person .
		}
		<urn:e9:shapes> {
			:PersonShape a sh:NodeShape ; sh:targetClass :Person ;
				sh:property [ sh:path :name ; sh:datatype xsd:string ; sh:maxCount 1 ] , [ sh:path :knows ; sh:class :Person ] .
		}
		""";

	@TempDir
	Path mHome;

	@Test
	public void modelsFromOwlAndShaclInEachFormat() throws Exception {
		try (TestKernel aTest = TestKernel.start(mHome.toFile())) {
			final Kernel aKernel = aTest.kernel();
			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "e9"));
			try (DatabaseConnection aConn = aKernel.getConnection("e9", Options.empty())) {
				aConn.begin();
				// Parsed as TriG so both named graphs are kept, and committed before any model is
				// asked for.
				aConn.add(MemoryStatementSource.of(RDFParsers.read(new ByteArrayInputStream(DATA.getBytes(StandardCharsets.UTF_8)), RDFFormats.TRIG)));
				aConn.commit();
			}
			aTest.login();

			try (DatabaseConnection aConn = aKernel.getConnection("e9", Options.empty())) {
				// The graph restriction keeps the shape triples out of the OWL input, and
				// orElseThrow fails the test when no model comes back.
				final DataModel aFromOwl = aConn.generateDataModel(options().set(DataModelGeneratorOptions.INPUT_FORMAT, DataModelFormat.OWL)
				                                                            .set(DataModelGeneratorOptions.INPUT_GRAPHS, Set.of(Values.iri(NS + "schema"))))
				                                .orElseThrow().build();
				assertModel(aFromOwl, true);
				assertWritten(aFromOwl, true);

				// Built directly from the shapes of the SHAPES graph rather than through the
				// connection.
				final DataModel aFromShacl = new ShaclBasedDataModelGenerator(ShaclValidatorUtils.getShapes(aConn, Set.of(SHAPES)))
					                             .generate(options().set(DataModelGeneratorOptions.INPUT_FORMAT, DataModelFormat.SHACL)).build();
				assertModel(aFromShacl, false);
				assertWritten(aFromShacl, false);
			}
			aTest.login();

			// as the HTTP client asks the server for them
			final Server aServer = aTest.drasator().newServer().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			// The port is read from the bound address, since binding asked for port 0.
			try (Connection aConn = ConnectionConfiguration.to("e9").server("http://127.0.0.1:" + ((InetSocketAddress) aServer.getAddress()).getPort())
			                                               .credentials("admin", "admin").connect()) {
				assertModel(aConn.generateModel(DataModelFormat.OWL, options().set(DataModelGeneratorOptions.INPUT_GRAPHS, Set.of(Values.iri(NS + "schema")))), true);
				assertModel(aConn.generateModel(DataModelFormat.SHACL, options()), false);
			}
			finally {
				aTest.login();
				// Stops the server whether or not the assertions pass.
				aServer.stop();
			}
		}
	}

	/**
	 * Returns a new Options on each call: the default namespaces plus ex bound to NS. That binding
	 * turns NS + "Person" into the ex_Person name the GraphQL check expects.
	 */
	private static Options options() {
		return Options.create().set(DataModelWriterOptions.NAMESPACES,
		                            ImmutableList.copyOf(Iterables.concat(Namespaces.DEFAULT, ImmutableList.of(Values.namespace("ex", NS)))));
	}

	/**
	 * Compares sets, so Person must have exactly the two properties, in any order; a missing
	 * Person fails with the model's text as the message.
	 */
	private static void assertModel(final DataModel theModel, final boolean theWithSubclass) {
		final Type aPerson = theModel.getType(NS + "Person");
		assertNotNull(aPerson, theModel.toString());
		assertEquals(Set.of(NS + "name", NS + "knows"), aPerson.getProperties().stream().map(Property::getName).collect(Collectors.toSet()));
		assertEquals(NS + "Person", aPerson.getProperties().stream().filter(p -> p.getName().equals(NS + "knows")).findFirst().orElseThrow()
		                                   .getRange().orElseThrow().getName());
		if (theWithSubclass) {
			assertEquals(Set.of(NS + "Person"), theModel.getType(NS + "Student").getSupers().stream().map(Type::getName).collect(Collectors.toSet()));
		}
	}

	/**
	 * The model written in each format reads back to the same classes and properties.
	 */
	private static void assertWritten(final DataModel theModel, final boolean theWithSubclass) throws Exception {
		assertModel(new DataModelTextParser(new ByteArrayInputStream(write(DataModelFormat.TEXT, theModel))).generate(options()).build(), theWithSubclass);
		assertModel(new DataModelOwlParser(RDFParsers.read(new ByteArrayInputStream(write(DataModelFormat.OWL, theModel)), RDFFormats.TURTLE))
			            .generate(options()).build(), theWithSubclass);
		// The SHACL read-back is always checked with false, so the subclass link need not survive
		// that format.
		assertModel(new ShaclBasedDataModelGenerator(RDFParsers.read(new ByteArrayInputStream(write(DataModelFormat.SHACL, theModel)), RDFFormats.TURTLE))
			            .generate(options()).build(), false);

		// GraphQL is checked on the schema text read back rather than through assertModel: the
		// type and its two fields must exist under their prefixed names.
		final GraphQLObjectType aPerson = GraphQLSchemas.read(new String(write(DataModelFormat.GRAPHQL, theModel), StandardCharsets.UTF_8)).getObjectType("ex_Person");
		assertNotNull(aPerson);
		assertNotNull(aPerson.getFieldDefinition("ex_name"));
		assertNotNull(aPerson.getFieldDefinition("ex_knows"));
	}

	/**
	 * orElseThrow fails when no writer is registered for the format, and the output stays in
	 * memory for the parsers.
	 */
	private static byte[] write(final DataModelFormat theFormat, final DataModel theModel) {
		final ByteArrayOutputStream aOut = new ByteArrayOutputStream();
		DataModelWriters.getWriter(theFormat).orElseThrow().write(aOut, theModel, options());
		return aOut.toByteArray();
	}
}
