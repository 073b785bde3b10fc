/*
 * Converts Calcite row expressions into MongoDB aggregation expressions and compares the resulting
 * JSON text. One test runs a translated comparison on an in-memory MongoDB server, and the last
 * one queries MongoDB data with SPARQL through a virtual graph. That test registers a data source
 * and a graph with the kernel's registry, queries through a local database, and removes both at
 * the end.
 */
package com.selrobex.drasator.virtual.vega.mongodb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.TestKernel;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.virtual.VirtualGraphRegistry;
import com.selrobex.drasator.virtual.vega.json.PathElement;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import org.apache.calcite.rel.type.RelDataTypeSystem;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.fun.SqlTrimFunction;
import org.apache.calcite.sql.type.SqlTypeFactoryImpl;
import org.apache.calcite.sql.type.SqlTypeName;
import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * A virtual graph over MongoDB (a server speaking the MongoDB wire protocol with an in-memory backend, on
 * loopback), added through the kernel's registry as the server's admin does and queried with SPARQL.
 */
public class MongoDbVirtualGraphTest {

	/**
	 * Each document of people binds _id, name, age as an int, and city. The subject and city IRIs
	 * come from templates, and age is cast to xsd:integer, so each document gives four triples:
	 * its type, name, age and city.
	 */
	private static final String MAPPINGS = "PREFIX ex: <http://example.com/>\n"
	                                       + "MAPPING <urn:people>\n"
	                                       + "FROM JSON { \"people\": { \"_id\": \"?id\", \"name\": \"?name\", \"age\": \"?age:int\", "
	                                       + "\"city\": \"?city\" } }\n"
	                                       + "TO { ?p a ex:Person ; ex:name ?name ; ex:age ?years ; ex:city ?c }\n"
	                                       + "WHERE { BIND(template(\"http://example.com/person/{id}\") AS ?p)\n"
	                                       + "        BIND(xsd:integer(?age) AS ?years)\n"
	                                       + "        BIND(template(\"http://example.com/city/{city}\") AS ?c) }\n";

	/**
	 * One builder with the default type system makes every expression and literal in these tests.
	 */
	private static final RexBuilder REX = new RexBuilder(new SqlTypeFactoryImpl(RelDataTypeSystem.DEFAULT));

	@TempDir
	Path mHome;

	/**
	 * The aggregation expression of theExpr, whose column 0 is the field x.
	 */
	private static String translate(final RexNode theExpr) {
		// The field mapper ignores the input index and maps every column to the path x, typed with
		// the whole expression's type.
		return new RexToMongoDbExprConverter(() -> REX, i -> new PathRef(ImmutableList.of(PathElement.ofField("x")), theExpr.getType()), true)
				       .translateExpr(theExpr);
	}

	/**
	 * An input reference to column 0 of the given type, which translate maps to "$x".
	 */
	private static RexNode x(final SqlTypeName theType) {
		return REX.makeInputRef(REX.getTypeFactory().createSqlType(theType), 0);
	}

	@Test
	public void integerDivisionTruncates() {
		// $divide returns a fractional result, so the translation wraps it in $toLong to keep SQL
		// integer division; for x = 7 that is 3.5 and then 3.
		assertEquals("{\"$toLong\": {\"$divide\": [\"$x\", 2]}}",
		             translate(REX.makeCall(SqlStdOperatorTable.DIVIDE, x(SqlTypeName.INTEGER), REX.makeExactLiteral(BigDecimal.valueOf(2)))));
	}

	@Test
	public void trimKeepsItsEndAndCharacters() {
		// LEADING with the character "0" becomes $ltrim with chars "0", so "007" becomes "7".
		assertEquals("{\"$ltrim\": {\"input\": \"$x\", \"chars\": \"0\"}}",
		             translate(REX.makeCall(SqlStdOperatorTable.TRIM, REX.makeFlag(SqlTrimFunction.Flag.LEADING), REX.makeLiteral("0"),
		                                    x(SqlTypeName.VARCHAR))));
	}

	@Test
	public void comparisonFailsOnNullOrMissingField() {
		// The server is bound to a free port, and the client is built from that port.
		final MongoServer aServer = new MongoServer(new MemoryBackend());
		try (MongoClient aClient = new MongoClient("127.0.0.1", aServer.bind().getPort())) {
			final MongoCollection<Document> aDocs = aClient.getDatabase("t").getCollection("d");
			// Three documents: x is 3, x is null, and x is missing.
			aDocs.insertMany(List.of(new Document("_id", 1).append("x", 3), new Document("_id", 2).append("x", null), new Document("_id", 3)));
			final RexNode aLess = REX.makeCall(SqlStdOperatorTable.LESS_THAN, x(SqlTypeName.INTEGER), REX.makeExactLiteral(BigDecimal.valueOf(5)));
			// In MongoDB aggregation, null and missing values sort below numbers, so a bare $lt
			// would also match documents 2 and 3; the expected [1] shows that the translation
			// leaves them out.
			assertEquals(List.of(1), aDocs.aggregate(List.of(Document.parse("{\"$match\": {\"$expr\": " + translate(aLess) + "}}")))
			                              .map(d -> d.get("_id")).into(new ArrayList<>()));
		}
		finally {
			aServer.shutdownNow();
		}
	}

	@Test
	public void queryMongoDb() throws Exception {
		final MongoServer aServer = new MongoServer(new MemoryBackend());
		final InetSocketAddress aAddress = aServer.bind();
		final String aUri = "mongodb://127.0.0.1:" + aAddress.getPort() + "/shop";
		try (MongoClient aClient = new MongoClient(new com.mongodb.MongoClientURI(aUri));
		     TestKernel aTest = TestKernel.start(mHome.toFile())) {
			final MongoCollection<Document> aPeople = aClient.getDatabase("shop").getCollection("people");
			// ann is 34 in BER, bob is 27 in PAR, and cid is 41 in BER.
			aPeople.insertOne(new Document("_id", "ann").append("name", "Ann").append("age", 34).append("city", "BER"));
			aPeople.insertOne(new Document("_id", "bob").append("name", "Bob").append("age", 27).append("city", "PAR"));
			aPeople.insertOne(new Document("_id", "cid").append("name", "Cid").append("age", 41).append("city", "BER"));

			final Kernel aKernel = aTest.kernel();
			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "local"));
			final Properties aSource = new Properties();
			aSource.setProperty("mongodb.uri", aUri);
			aTest.login();
			final VirtualGraphRegistry aRegistry = aTest.injector().getInstance(VirtualGraphRegistry.class);
			aRegistry.addDataSource("mongo", aSource, false, false);
			// The graph people reads from the source mongo and uses MAPPINGS to turn documents
			// into triples.
			aRegistry.addGraph("people", "mongo", "*", "", MAPPINGS, false);

			aTest.login();
			// Worked: BER keeps ann and cid, age over 30 keeps both (34 and 41), and bob drops out
			// on his city. Names come back as plain literals.
			assertEquals(Set.of(List.of("http://example.com/person/ann", "\"Ann\""), List.of("http://example.com/person/cid", "\"Cid\"")),
			             aTest.select("local", "SELECT ?p ?n { GRAPH <virtual://people> { ?p <http://example.com/name> ?n ; "
			                             + "<http://example.com/age> ?a ; <http://example.com/city> <http://example.com/city/BER> "
			                             + "FILTER(?a > 30) } }"));
			aTest.login();
			// Only bob has the name Bob. His age comes back typed xsd:integer because of the BIND
			// in the mapping.
			assertEquals(Set.of(List.of("http://example.com/person/bob", "\"27\"^^<http://www.w3.org/2001/XMLSchema#integer>")),
			             aTest.select("local", "SELECT ?p ?a { GRAPH <virtual://people> { ?p a <http://example.com/Person> ; "
			                             + "<http://example.com/name> \"Bob\" ; <http://example.com/age> ?a } }"));
			aTest.login();
			// Three documents times four triples each gives 12.
			assertEquals(12, aTest.select("local", "SELECT * { GRAPH <virtual://people> { ?s ?p ?o } }").size());
			// NOT EXISTS inside the graph is evaluated in the graph, with the outer bindings
			aTest.login();
			// bob is the only person whose city is not BER.
			assertEquals(Set.of(List.of("http://example.com/person/bob")),
			             aTest.select("local", "SELECT ?p { GRAPH <virtual://people> { ?p a <http://example.com/Person> "
			                             + "FILTER NOT EXISTS { ?p <http://example.com/city> <http://example.com/city/BER> } } }"));
			aTest.login();
			// The graph is removed before the data source it reads from.
			aRegistry.removeGraph("people");
			aRegistry.removeDataSource("mongo", false);
		}
		finally {
			// The MongoDB server stops in finally even if the kernel or a query fails.
			aServer.shutdownNow();
		}
	}
}
