/*
 * Starts a kernel in a temporary home and an HTTP server on a free loopback port, then fills a
 * "remote" database. It points a data source and a virtual graph "people" at the server's query
 * URL for that database, and queries "people" from a "local" database. The registry entries are
 * removed before the server is stopped in finally, and the kernel is closed last by the outer
 * try-with-resources.
 */
package com.selrobex.drasator.virtual.vega.sparql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import com.selrobex.common.base.Options;
import com.selrobex.common.protocols.server.Server;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.TestKernel;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.virtual.VirtualGraphRegistry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A virtual graph over a remote SPARQL endpoint (the HTTP endpoint of a database of the same server, on
 * loopback), added through the kernel's registry as the server's admin does and queried with SPARQL.
 */
public class SparqlVirtualGraphTest {

	/**
	 * JUnit makes a new empty directory for each test and deletes it afterwards, so the kernel
	 * starts with no databases.
	 */
	@TempDir
	Path mHome;

	/**
	 * Runs one SPARQL update on the named database; try-with-resources closes the connection even
	 * if the update throws.
	 */
	private static void update(final Kernel theKernel, final String theDb, final String theUpdate) throws Exception {
		try (DatabaseConnection aConn = theKernel.getConnection(theDb, Options.empty())) {
			aConn.update(theUpdate, "urn:").execute();
		}
	}

	@Test
	public void queryRemoteEndpoint() throws Exception {
		try (TestKernel aTest = TestKernel.start(mHome.toFile())) {
			final Kernel aKernel = aTest.kernel();
			// Port 0 lets the system pick a free port; the URL below reads the real one back
			// through getAddress.
			final Server aServer = aTest.drasator().newServer().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			try {
				aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "remote"));
				aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "local"));
				aTest.login();
				// Graph urn:g gets five triples, three about Ann and two about Bob; the Cid triple
				// goes to the default graph, outside the virtual graph.
				update(aKernel, "remote", "INSERT DATA { GRAPH <urn:g> { <urn:ann> a <urn:Person> ; <urn:name> \"Ann\" ; <urn:knows> <urn:bob> . "
				                          + "<urn:bob> a <urn:Person> ; <urn:name> \"Bob\" } <urn:cid> <urn:name> \"Cid\" }");
				// the endpoint's statistics (the term frequencies the graph reads to leave out scans that cannot match)
				aTest.login().optimize("remote", Metadata.create());

				final Properties aSource = new Properties();
				aSource.setProperty("sparql.url", "http://127.0.0.1:" + ((InetSocketAddress) aServer.getAddress()).getPort() + "/remote/query");
				aSource.setProperty("sparql.username", "admin");
				aSource.setProperty("sparql.password", "admin");
				aSource.setProperty("sparql.graphname", "urn:g");
				aTest.login();
				final VirtualGraphRegistry aRegistry = aTest.injector().getInstance(VirtualGraphRegistry.class);
				aRegistry.addDataSource("endpoint", aSource, false, false);
				aRegistry.addGraph("people", "endpoint", "*", "sparql.graphname=urn:g", "", false);

				aTest.login();
				// Ann knows Bob, so her ?f is "Bob"; Bob knows nobody, so the OPTIONAL leaves his
				// ?f unbound, which select gives as "null".
				assertEquals(Set.of(List.of("urn:ann", "\"Ann\"", "\"Bob\""), List.of("urn:bob", "\"Bob\"", "null")),
				             aTest.select("local", "SELECT ?p ?n ?f { GRAPH <virtual://people> { ?p a <urn:Person> ; <urn:name> ?n "
				                             + "OPTIONAL { ?p <urn:knows>/<urn:name> ?f } } }"));
				aTest.login();
				// Counts every triple of the virtual graph, which are the five of urn:g.
				assertEquals(5, aTest.select("local", "SELECT * { GRAPH <virtual://people> { ?s ?p ?o } }").size());
				aTest.login();
				// Removes the entries in the reverse order of adding them: first the graph, then
				// the source it reads from.
				aRegistry.removeGraph("people");
				aRegistry.removeDataSource("endpoint", false);
			}
			finally {
				aServer.stop();
			}
		}
	}
}
