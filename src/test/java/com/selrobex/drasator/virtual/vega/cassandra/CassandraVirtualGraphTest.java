/*
 * Starts a Cassandra node through CassandraNode and a TestKernel in temporary directories, then
 * creates and fills a keyspace over the DataStax driver. It registers a data source and an SMS2
 * mapping through the VirtualGraphRegistry and checks SPARQL answers over the virtual graph. The
 * test logs in before each select and before the later registry calls, and it removes the graph
 * before its data source. The last step registers and drops a second source with two
 * comma-separated contact points, checking that this form is accepted.
 */
package com.selrobex.drasator.virtual.vega.cassandra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Session;
import com.drasator.stub.cassandra.CassandraNode;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.TestKernel;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.virtual.VirtualGraphRegistry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A virtual graph over Cassandra (a real node of cassandra-all run on loopback by stubs/cassandra), added through
 * the kernel's registry as the server's admin does and queried with SPARQL.
 */
public class CassandraVirtualGraphTest {

	/**
	 * Maps each row of shop.items to an item IRI built from id, a label, and a price cast to
	 * xsd:integer so that numeric filters compare numbers.
	 */
	private static final String MAPPINGS = "PREFIX ex: <http://example.com/>\n"
	                                       + "MAPPING <urn:items>\n"
	                                       + "FROM SQL { SELECT id, label, price FROM items }\n"
	                                       + "TO { ?i a ex:Item ; ex:label ?label ; ex:price ?p }\n"
	                                       + "WHERE { BIND(template(\"http://example.com/item/{id}\") AS ?i)\n"
	                                       + "        BIND(xsd:integer(?price) AS ?p) }\n";

	@TempDir
	Path mHome;

	@TempDir
	Path mCassandra;

	@Test
	public void queryCassandra() throws Exception {
		// Resources close in reverse order, so the kernel shuts down before the Cassandra node it
		// reads from.
		try (CassandraNode aNode = CassandraNode.start(mCassandra);
		     TestKernel aTest = TestKernel.start(mHome.toFile())) {
			// A separate driver session, used only for setup and closed before the kernel
			// registers the source.
			try (Cluster aCluster = Cluster.builder().addContactPoint("127.0.0.1").withPort(aNode.getPort()).build();
			     Session aSession = aCluster.connect()) {
				// Replication factor 1 matches the single node started above.
				aSession.execute("CREATE KEYSPACE shop WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}");
				aSession.execute("CREATE TABLE shop.items (id int PRIMARY KEY, label text, price int)");
				aSession.execute("INSERT INTO shop.items (id, label, price) VALUES (1, 'pen', 3)");
				aSession.execute("INSERT INTO shop.items (id, label, price) VALUES (2, 'book', 12)");
				aSession.execute("INSERT INTO shop.items (id, label, price) VALUES (3, 'lamp', 30)");
				// no label: no label triple, the others stay
				aSession.execute("INSERT INTO shop.items (id, price) VALUES (4, 5)");
			}

			final Kernel aKernel = aTest.kernel();
			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "local"));
			final Properties aSource = new Properties();
			aSource.setProperty("cassandra.contact.point", "127.0.0.1");
			aSource.setProperty("cassandra.port", String.valueOf(aNode.getPort()));
			aSource.setProperty("cassandra.keyspace", "shop");
			aTest.login();
			final VirtualGraphRegistry aRegistry = aTest.injector().getInstance(VirtualGraphRegistry.class);
			aRegistry.addDataSource("cass", aSource, false, false);
			// Graph items over source cass, with options selecting the SMS2 syntax for MAPPINGS.
			aRegistry.addGraph("items", "cass", "*", "mappings.syntax=SMS2", MAPPINGS, false);

			aTest.login();
			// Item 2 yields its label and price 12 typed as xsd:integer.
			assertEquals(Set.of(List.of("\"book\"", "\"12\"^^<http://www.w3.org/2001/XMLSchema#integer>")),
			             aTest.select("local", "SELECT ?l ?p { GRAPH <virtual://items> { <http://example.com/item/2> <http://example.com/label> ?l ; "
			                             + "<http://example.com/price> ?p } }"));
			aTest.login();
			// Prices 12 and 30 pass the filter; 3 and 5 do not.
			assertEquals(Set.of(List.of("http://example.com/item/2"), List.of("http://example.com/item/3")),
			             aTest.select("local", "SELECT ?i { GRAPH <virtual://items> { ?i <http://example.com/price> ?p FILTER(?p > 10) } }"));
			aTest.login();
			// Eleven triples: type, label and price for items 1 to 3 make nine, plus two for item
			// 4, which has no label.
			assertEquals(11, aTest.select("local", "SELECT * { GRAPH <virtual://items> { ?s ?p ?o } }").size());
			aTest.login();
			// Only items 1 to 3 have a label.
			assertEquals(3, aTest.select("local", "SELECT ?i ?l { GRAPH <virtual://items> { ?i <http://example.com/label> ?l } }").size());
			aTest.login();
			// The graph is removed before the data source it uses.
			aRegistry.removeGraph("items");
			aRegistry.removeDataSource("cass", false);

			// several contact points, separated by commas
			aSource.setProperty("cassandra.contact.point", "127.0.0.1,localhost");
			aTest.login();
			aRegistry.addDataSource("cass2", aSource, false, false);
			aRegistry.removeDataSource("cass2", false);
		}
	}
}
