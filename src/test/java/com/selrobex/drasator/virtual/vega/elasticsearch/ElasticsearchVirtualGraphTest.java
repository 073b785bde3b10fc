/*
 * Starts a local REST server through ElasticsearchStandIn.start(0) together with a TestKernel,
 * then creates and fills a books index over the low-level RestClient. It registers a data source
 * and an SMS2 JSON mapping through the VirtualGraphRegistry and checks SPARQL answers over the
 * virtual graph. A filter, a grouping and a full scan are checked against three documents. The
 * test logs in before each select and before the later registry calls, and it removes the graph
 * before its data source.
 */
package com.selrobex.drasator.virtual.vega.elasticsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import com.drasator.stub.elasticsearch.ElasticsearchStandIn;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.TestKernel;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.virtual.VirtualGraphRegistry;

import org.apache.http.HttpHost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A virtual graph over Elasticsearch (the stand-in of stubs/elasticsearch on loopback, its index made and filled
 * through the REST API), added through the kernel's registry as the server's admin does and queried with SPARQL.
 */
public class ElasticsearchVirtualGraphTest {

	/**
	 * Maps the books index: _id gives the book IRI, title and genre become plain literals, and
	 * year is cast to xsd:integer so it can be filtered numerically.
	 */
	private static final String MAPPINGS = "PREFIX ex: <http://example.com/>\n"
	                                       + "MAPPING <urn:books>\n"
	                                       + "FROM JSON { \"books\": { \"_id\": \"?id\", \"title\": \"?title\", \"year\": \"?year\", "
	                                       + "\"genre\": \"?genre\" } }\n"
	                                       + "TO { ?b a ex:Book ; ex:title ?title ; ex:year ?y ; ex:genre ?genre }\n"
	                                       + "WHERE { BIND(template(\"http://example.com/book/{id}\") AS ?b)\n"
	                                       + "        BIND(xsd:integer(?year) AS ?y) }\n";

	@TempDir
	Path mHome;

	/**
	 * Sends one JSON request and ignores the response body; RestClient.performRequest throws on an
	 * error status, which fails the test.
	 */
	private static void send(final RestClient theClient, final String theMethod, final String theEndpoint, final String theBody)
		throws Exception {
		final Request aRequest = new Request(theMethod, theEndpoint);
		aRequest.setEntity(new StringEntity(theBody, ContentType.APPLICATION_JSON));
		theClient.performRequest(aRequest);
	}

	@Test
	public void queryElasticsearch() throws Exception {
		try (ElasticsearchStandIn aServer = ElasticsearchStandIn.start(0);
		     RestClient aClient = RestClient.builder(HttpHost.create(aServer.getUrl())).build();
		     TestKernel aTest = TestKernel.start(mHome.toFile())) {
			// title and genre are keyword fields so they match exactly, and year is an integer
			// field.
			send(aClient, "PUT", "/books", "{\"mappings\": {\"properties\": {\"title\": {\"type\": \"keyword\"}, "
			                               + "\"year\": {\"type\": \"integer\"}, \"genre\": {\"type\": \"keyword\"}}}}");
			send(aClient, "PUT", "/books/_doc/b1", "{\"title\": \"Dune\", \"year\": 1965, \"genre\": \"sf\"}");
			send(aClient, "PUT", "/books/_doc/b2", "{\"title\": \"Emma\", \"year\": 1815, \"genre\": \"novel\"}");
			send(aClient, "PUT", "/books/_doc/b3", "{\"title\": \"Solaris\", \"year\": 1961, \"genre\": \"sf\"}");

			final Kernel aKernel = aTest.kernel();
			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "local"));
			final Properties aSource = new Properties();
			// The source is pointed at the URL the server reports, not at a fixed port.
			aSource.setProperty("elasticsearch.rest.urls", aServer.getUrl());
			aTest.login();
			final VirtualGraphRegistry aRegistry = aTest.injector().getInstance(VirtualGraphRegistry.class);
			aRegistry.addDataSource("es", aSource, false, false);
			aRegistry.addGraph("books", "es", "*", "mappings.syntax=SMS2", MAPPINGS, false);

			aTest.login();
			// Genre sf gives Dune (1965) and Solaris (1961), both after 1900; Emma is a novel and
			// drops out on genre.
			assertEquals(Set.of(List.of("http://example.com/book/b1", "\"Dune\""), List.of("http://example.com/book/b3", "\"Solaris\"")),
			             aTest.select("local", "SELECT ?b ?t { GRAPH <virtual://books> { ?b <http://example.com/title> ?t ; "
			                             + "<http://example.com/genre> \"sf\" ; <http://example.com/year> ?y FILTER(?y > 1900) } }"));
			aTest.login();
			// Two sf books and one novel give counts 2 and 1.
			assertEquals(Set.of(List.of("\"sf\"", "\"2\"^^<http://www.w3.org/2001/XMLSchema#integer>"),
			                    List.of("\"novel\"", "\"1\"^^<http://www.w3.org/2001/XMLSchema#integer>")),
			             aTest.select("local", "SELECT ?g (COUNT(*) AS ?n) { GRAPH <virtual://books> { ?b <http://example.com/genre> ?g } } "
			                             + "GROUP BY ?g"));
			aTest.login();
			// Twelve triples: type, title, year and genre for each of the three books.
			assertEquals(12, aTest.select("local", "SELECT * { GRAPH <virtual://books> { ?s ?p ?o } }").size());
			aTest.login();
			aRegistry.removeGraph("books");
			aRegistry.removeDataSource("es", false);
		}
	}
}
