/*
 * Loads TriG data into database e7, where SHACL shapes sit in the named graph that the database's
 * shape graph option lists and the persons sit in the default graph. The shapes are read back from
 * that graph, and VALIDATE ALL is run. Each validation result is reduced by describe to a "node
 * component" string, so the report can be compared as a set. The same comparison runs against the
 * validation service query built from options: with no option, a target node, or client-given
 * constraints. After the default graph is cleared, the database conforms. A second test checks
 * sh:pattern on an empty string and on an IRI.
 */
package com.selrobex.drasator.icv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFParsers;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.QueryResults;
import com.drasator.stark.query.SelectQueryResult;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.TestKernel;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.icv.shacl.ShaclConstraint;
import com.selrobex.drasator.icv.shacl.ShaclReader;
import com.selrobex.drasator.icv.shacl.ValidationReport;
import com.selrobex.drasator.icv.shacl.ValidationResult;
import com.selrobex.drasator.icv.shacl.validator.ShaclUtils;
import com.selrobex.drasator.metadata.Metadata;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SHACL shapes written to the shape graph of a database are listed from it, and VALIDATE reports one
 * violation per constraint family (cardinality, value type, value range, string, property pair, logical, shape,
 * other, SPARQL) for the node that breaks it, and none for a valid node or after the violating data is removed; the
 * validation service the ICV client queries reports the same, for all nodes, the target nodes or the constraints given.
 */
public class ShaclValidationTest {

	/**
	 * This must name the same graph as the TriG block in DATA, since the database is created with
	 * this graph as its shape graph.
	 */
	static final IRI SHAPES = Values.iri("urn:e7:shapes");

	/**
	 * p1 lacks a name and its age "old" is not an integer. p2 breaks each remaining rule: age 200
	 * > 150, "nope" has no "@", start 5 is not below end 3, :x has no name for NamedShape, "gone"
	 * is not in the list, banned is present under sh:not, and p2 is its own friendOf for the
	 * SPARQL check. p3 meets every rule; it knows p2, which does have a name.
	 */
	static final String DATA = """
		@prefix : <urn:e7:> .
		@prefix sh: <http://www.w3.org/ns/shacl#> .
		@prefix xsd: <http://www.w3.org/2001/XMLSchema#> .
		<urn:e7:shapes> {
			:PersonShape a sh:NodeShape ; sh:targetClass :Person ;
				sh:property [ sh:path :name ; sh:minCount 1 ] ,
				            [ sh:path :age ; sh:datatype xsd:integer ] ,
				            [ sh:path :age ; sh:maxInclusive 150 ] ,
				            [ sh:path :email ; sh:pattern "@" ] ,
				            [ sh:path :start ; sh:lessThan :end ] ,
				            [ sh:path :knows ; sh:node :NamedShape ] ,
				            [ sh:path :status ; sh:in ( "active" "retired" ) ] ;
				sh:not [ sh:property [ sh:path :banned ; sh:minCount 1 ] ] ;
				sh:sparql [ sh:select "SELECT $this WHERE { $this <urn:e7:friendOf> $this }" ] .
			:NamedShape a sh:NodeShape ; sh:property [ sh:path :name ; sh:minCount 1 ] .
		}
		:p1 a :Person ; :age "old" .
		:p2 a :Person ; :name "B" ; :age 200 ; :email "nope" ; :start 5 ; :end 3 ; :knows :x ; :status "gone" ;
			:banned true ; :friendOf :p2 .
		:p3 a :Person ; :name "C" ; :age 30 ; :email "c@d" ; :start 1 ; :end 3 ; :knows :p2 ; :status "active" .
		""";

	@TempDir
	Path mHome;

	@Test
	public void validateReportsEachConstraintFamily() throws Exception {
		try (TestKernel aTest = TestKernel.start(mHome.toFile())) {
			final Kernel aKernel = aTest.kernel();
			// The shape graph option is set when the database is created, before any data is
			// added.
			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "e7").set(ICVOptions.SHACL_SHAPE_GRAPHS, Set.of(SHAPES)));
			try (DatabaseConnection aConn = aKernel.getConnection("e7", Options.empty())) {
				aConn.begin();
				// Shapes and persons are added in one transaction, so the first validation sees
				// both.
				aConn.add(MemoryStatementSource.of(RDFParsers.read(new ByteArrayInputStream(DATA.getBytes(StandardCharsets.UTF_8)), RDFFormats.TRIG)));
				aConn.commit();
			}
			aTest.login();

			try (DatabaseConnection aConn = aKernel.getConnection("e7", Options.empty())) {
				// the constraints of the database: the shapes of its shape graph
				final List<Statement> aShapeGraph;
				try (GraphQueryResult aResult = aConn.graph("construct { ?s ?p ?o } where { graph <urn:e7:shapes> { ?s ?p ?o } }", "urn:e7:").execute()) {
					aShapeGraph = QueryResults.toList(aResult);
				}
				// readShapes returns a map keyed by shape. containsAll only requires the two named
				// shapes to be among its keys.
				final Set<Resource> aShapes = new ShaclReader().readShapes(aShapeGraph).keySet();
				assertTrue(aShapes.containsAll(Set.of(Values.iri("urn:e7:PersonShape"), Values.iri("urn:e7:NamedShape"))), aShapes.toString());

				final ValidationReport aReport = validate(aConn);
				assertFalse(aReport.conforms());
				// "old" is not comparable to 150: a range violation too
				assertEquals(Set.of("p1 MinCountConstraintComponent", "p1 DatatypeConstraintComponent", "p1 MaxInclusiveConstraintComponent",
				                    "p2 MaxInclusiveConstraintComponent", "p2 PatternConstraintComponent", "p2 LessThanConstraintComponent",
				                    "p2 NodeConstraintComponent", "p2 InConstraintComponent", "p2 NotConstraintComponent",
				                    "p2 SPARQLConstraintComponent"),
				             aReport.getResults().stream().map(ShaclValidationTest::describe).collect(Collectors.toSet()));

				// the validation service the ICV client queries gives the same results, for the target nodes given
				assertEquals(aReport.getResults().stream().map(ShaclValidationTest::describe).collect(Collectors.toSet()), service(aConn, Options.empty()));
				// With the node option set to p1, only the three p1 results of the full report
				// come back.
				assertEquals(Set.of("p1 MinCountConstraintComponent", "p1 DatatypeConstraintComponent", "p1 MaxInclusiveConstraintComponent"),
				             service(aConn, Options.create().set(ValidationOptions.NODES, Set.of(Values.iri("urn:e7:p1")))));
				// and for the constraints the client gives instead of the database's
				final List<Constraint> aConstraints = new ShaclReader().readShapes(RDFParsers.read(new ByteArrayInputStream(
					"<urn:e7:EmailShape> a <http://www.w3.org/ns/shacl#NodeShape> ; <http://www.w3.org/ns/shacl#targetClass> <urn:e7:Person> ; <http://www.w3.org/ns/shacl#property> [ <http://www.w3.org/ns/shacl#path> <urn:e7:email> ; <http://www.w3.org/ns/shacl#minCount> 1 ] ."
						.getBytes(StandardCharsets.UTF_8)), RDFFormats.TURTLE)).values().stream().map(ShaclConstraint::new).collect(Collectors.toList());
				// Only p1 has no email, since "nope" and "c@d" each meet minCount 1. The
				// database's own shapes give none of their results here.
				assertEquals(Set.of("p1 MinCountConstraintComponent"), service(aConn, Options.create().set(ValidationOptions.CONSTRAINTS, aConstraints)));
			}
			aTest.login();

			try (DatabaseConnection aConn = aKernel.getConnection("e7", Options.empty())) {
				aConn.begin();
				// Clearing the default graph drops every person while the shapes in the named
				// graph stay, so no node is targeted and the report conforms.
				aConn.clearContext(Contexts.DEFAULT);
				aConn.commit();
			}
			aTest.login();
			try (DatabaseConnection aConn = aKernel.getConnection("e7", Options.empty())) {
				assertTrue(validate(aConn).conforms());
			}
			aTest.login();
		}
	}

	@Test
	public void patternMatchesEmptyStringsAndIRIs() throws Exception {
		try (TestKernel aTest = TestKernel.start(mHome.toFile())) {
			final Kernel aKernel = aTest.kernel();
			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "e7").set(ICVOptions.SHACL_SHAPE_GRAPHS, Set.of(SHAPES)));
			try (DatabaseConnection aConn = aKernel.getConnection("e7", Options.empty())) {
				aConn.begin();
				// "^[a-z]*$" allows zero characters, so the empty tag of t1 matches. The page of
				// t1 is the IRI urn:e7:home, whose text starts with urn:e7:. t2 has no page, so
				// only its tag "X" is checked, and it fails.
				aConn.add(MemoryStatementSource.of(RDFParsers.read(new ByteArrayInputStream("""
					@prefix : <urn:e7:> .
					@prefix sh: <http://www.w3.org/ns/shacl#> .
					<urn:e7:shapes> {
						:TagShape a sh:NodeShape ; sh:targetClass :Tagged ;
							sh:property [ sh:path :tag ; sh:pattern "^[a-z]*$" ] , [ sh:path :page ; sh:pattern "^urn:e7:" ] .
					}
					:t1 a :Tagged ; :tag "" ; :page :home .
					:t2 a :Tagged ; :tag "X" .
					""".getBytes(StandardCharsets.UTF_8)), RDFFormats.TRIG)));
				aConn.commit();
			}
			aTest.login();

			try (DatabaseConnection aConn = aKernel.getConnection("e7", Options.empty())) {
				// the empty string and the IRI match their patterns; only "X" does not
				assertEquals(Set.of("t2 PatternConstraintComponent"),
				             validate(aConn).getResults().stream().map(ShaclValidationTest::describe).collect(Collectors.toSet()));
			}
			aTest.login();
		}
	}

	/**
	 * Runs VALIDATE ALL as a graph query with base urn:e7: and parses the returned statements into
	 * a report. The result is closed before returning.
	 */
	private static ValidationReport validate(final DatabaseConnection theConn) throws Exception {
		try (GraphQueryResult aResult = theConn.graph("VALIDATE ALL", "urn:e7:").execute()) {
			return new ShaclReader().readReport(QueryResults.toList(aResult));
		}
	}

	/**
	 * Each service binding becomes a ValidationResult holding only a focus node and a component,
	 * enough for describe. orElseThrow fails the test if a binding lacks either one. The set
	 * collapses duplicate results.
	 */
	private static Set<String> service(final DatabaseConnection theConn, final Options theOptions) throws Exception {
		final Set<String> aResults = new HashSet<>();
		try (SelectQueryResult aResult = theConn.select(ShaclUtils.createValidateServiceSelectQuery(theOptions)).execute()) {
			aResult.forEachRemaining(theBinding -> aResults.add(describe(ValidationResult.builder().focusNode(theBinding.value("focusNode").orElseThrow())
			                                                                                  .component(theBinding.iri("component").orElseThrow())
			                                                                                  .build())));
		}
		return aResults;
	}

	/**
	 * Keeps the text after the last ':' of the focus and after the last '#' of the component. For
	 * example, urn:e7:p1 with the shacl#MinCountConstraintComponent IRI gives "p1
	 * MinCountConstraintComponent". If the character is absent, lastIndexOf gives -1, so the whole
	 * string is kept.
	 */
	private static String describe(final ValidationResult theResult) {
		final String aFocus = theResult.getFocusNode().toString();
		final String aComponent = theResult.getComponent().toString();
		return aFocus.substring(aFocus.lastIndexOf(':') + 1) + " " + aComponent.substring(aComponent.lastIndexOf('#') + 1);
	}
}
