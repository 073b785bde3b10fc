/*
 * Imports a CSV file and a JSON stream into the imports database over HTTP, each through its own
 * SMS2 mapping. It then checks the stored triples directly through a kernel connection. The server
 * is bound to a free loopback port and stopped before the query runs. The query unions the named
 * graph, which alone carries ages, with the default graph, and all rows are compared as one set.
 */
package com.selrobex.drasator.virtual;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import com.drasator.stark.Values;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.SelectQueryResult;
import com.selrobex.common.base.Options;
import com.selrobex.common.protocols.server.Server;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.TestKernel;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionConfiguration;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphAdminConnection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CSV and JSON files imported as RDF through SMS2 mappings into a database by the virtual graph admin of the HTTP
 * client (importFile) against the server of a kernel: the CSV into a named graph, the JSON into the default graph.
 */
public class FileImportTest {

	@TempDir
	Path mHome;

	@Test
	public void importCsvAndJson() throws Exception {
		// The second data row quotes a name that holds a comma, so the import must honour CSV
		// quoting to read that name as one value and 27 as its age.
		final String aCsv = "id,name,age\n1,Ann,34\n2,\"Bob, Jr.\",27\n";
		// The template and the BIND refer to the CSV columns by their header names; age goes
		// through xsd:integer, which gives the ^^xsd:integer literals expected below.
		final String aCsvMappings = "PREFIX ex: <http://example.com/>\n"
		                            + "MAPPING FROM CSV { }\n"
		                            + "TO { ?p a ex:Person ; ex:name ?name ; ex:age ?years }\n"
		                            + "WHERE { BIND(template(\"http://example.com/person/{id}\") AS ?p)\n"
		                            + "        BIND(xsd:integer(?age) AS ?years) }";
		// size is in the data but not in the mapping, so no triple carries it.
		final String aJson = "{ \"cities\": [ { \"code\": \"BER\", \"name\": \"Berlin\", \"size\": 3.6 },"
		                     + " { \"code\": \"PAR\", \"name\": \"Paris\", \"size\": 2.1 } ] }";
		final String aJsonMappings = "PREFIX ex: <http://example.com/>\n"
		                             + "MAPPING FROM JSON { { \"cities\": [ { \"code\": \"?code\", \"name\": \"?name\" } ] } }\n"
		                             + "TO { ?c a ex:City ; ex:name ?name }\n"
		                             + "WHERE { BIND(template(\"http://example.com/city/{code}\") AS ?c) }";

		try (TestKernel aTest = TestKernel.start(mHome.toFile())) {
			final Kernel aKernel = aTest.kernel();
			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "imports"));

			final Server aServer = aTest.drasator().newServer().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			try (AdminConnection aAdmin = AdminConnectionConfiguration.toServer("http://127.0.0.1:" + ((InetSocketAddress) aServer.getAddress()).getPort() + "/")
			                                                         .credentials("admin", "admin").connect()) {
				final VirtualGraphAdminConnection aVirtual = aAdmin.as(VirtualGraphAdminConnection.class);
				final Path aCsvFile = Files.writeString(mHome.resolve("people.csv"), aCsv);
				// Given the graph urn:csv, the CSV triples land in that named graph, which the
				// query's first branch reads.
				aVirtual.importFile("imports", new Properties(), aCsvMappings, Values.iri("urn:csv"), aCsvFile.toFile(),
				                    VirtualGraphAdminConnection.InputFileType.DELIMITED);
				// null as the graph sends the JSON triples to the default graph, which the query's
				// second branch reads.
				aVirtual.importFile("imports", new Properties(), aJsonMappings, null, new ByteArrayInputStream(aJson.getBytes(StandardCharsets.UTF_8)),
				                    "cities.json", Values.iri("file:///cities.json"), VirtualGraphAdminConnection.InputFileType.JSON);
			}
			finally {
				// The login and the server stop run whether or not the imports succeeded.
				aTest.login();
				aServer.stop();
			}

			aTest.login();
			final Set<List<String>> aRows = new HashSet<>();
			try (DatabaseConnection aConn = aKernel.getConnection("imports", Options.empty());
			     SelectQueryResult aResult = aConn.select("SELECT ?s ?type ?name ?age { { GRAPH <urn:csv> { ?s a ?type ; <http://example.com/name> ?name ; <http://example.com/age> ?age } } "
			                                              + "UNION { ?s a ?type ; <http://example.com/name> ?name } }").execute()) {
				while (aResult.hasNext()) {
					final BindingSet aBinding = aResult.next();
					// An age left unbound in the default-graph branch becomes the string null
					// through String.valueOf.
					aRows.add(List.of(aBinding.get("s").toString(), aBinding.get("type").toString(), aBinding.get("name").toString(),
					                  String.valueOf(aBinding.get("age"))));
				}
			}
			// Four rows in all. Persons come only from the urn:csv branch, with integer ages.
			// Cities come only from the default-graph branch, with age null. No person row with
			// age null appears, so the CSV triples did not also land in the default graph.
			assertEquals(Set.of(List.of("http://example.com/person/1", "http://example.com/Person", "\"Ann\"",
			                            "\"34\"^^<http://www.w3.org/2001/XMLSchema#integer>"),
			                    List.of("http://example.com/person/2", "http://example.com/Person", "\"Bob, Jr.\"",
			                            "\"27\"^^<http://www.w3.org/2001/XMLSchema#integer>"),
			                    List.of("http://example.com/city/BER", "http://example.com/City", "\"Berlin\"", "null"),
			                    List.of("http://example.com/city/PAR", "http://example.com/City", "\"Paris\"", "null")),
			             aRows);
		}
	}
}
