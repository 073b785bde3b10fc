package com.selrobex.drasator.virtual;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.SelectQueryResult;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.TestKernel;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.virtual.vega.csv.DelimitedToStatementSource;
import com.selrobex.drasator.virtual.vega.json.JsonToStatementSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * V4: CSV and JSON files imported as RDF through SMS2 mappings into a database, as the import of a virtual graph
 * admin does: the mapped statements of the file added in a transaction.
 */
public class FileImportTest {

	@TempDir
	Path mHome;

	private static void add(final Kernel theKernel, final StatementSource theSource) throws Exception {
		try (DatabaseConnection aConn = theKernel.getConnection("imports", Options.empty())) {
			aConn.begin();
			aConn.add(theSource);
			aConn.commit();
		}
	}

	@Test
	public void importCsvAndJson() throws Exception {
		final String aCsv = "id,name,age\n1,Ann,34\n2,\"Bob, Jr.\",27\n";
		final String aCsvMappings = "PREFIX ex: <http://example.com/>\n"
		                            + "MAPPING FROM CSV { }\n"
		                            + "TO { ?p a ex:Person ; ex:name ?name ; ex:age ?years }\n"
		                            + "WHERE { BIND(template(\"http://example.com/person/{id}\") AS ?p)\n"
		                            + "        BIND(xsd:integer(?age) AS ?years) }";
		final String aJson = "{ \"cities\": [ { \"code\": \"BER\", \"name\": \"Berlin\", \"size\": 3.6 },"
		                     + " { \"code\": \"PAR\", \"name\": \"Paris\", \"size\": 2.1 } ] }";
		final String aJsonMappings = "PREFIX ex: <http://example.com/>\n"
		                             + "MAPPING FROM JSON { { \"cities\": [ { \"code\": \"?code\", \"name\": \"?name\" } ] } }\n"
		                             + "TO { ?c a ex:City ; ex:name ?name }\n"
		                             + "WHERE { BIND(template(\"http://example.com/city/{code}\") AS ?c) }";

		try (TestKernel aTest = TestKernel.start(mHome.toFile())) {
			final Kernel aKernel = aTest.kernel();
			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "imports"));

			aTest.login();
			add(aKernel, DelimitedToStatementSource.from(aCsvMappings, new ByteArrayInputStream(aCsv.getBytes(StandardCharsets.UTF_8)),
			                                             new Properties()).getStatementSource());
			aTest.login();
			add(aKernel, JsonToStatementSource.from(aJsonMappings, new ByteArrayInputStream(aJson.getBytes(StandardCharsets.UTF_8)))
			                                  .getStatementSource());

			aTest.login();
			final Set<List<String>> aRows = new HashSet<>();
			try (DatabaseConnection aConn = aKernel.getConnection("imports", Options.empty());
			     SelectQueryResult aResult = aConn.select("SELECT ?s ?type ?name ?age { ?s a ?type ; <http://example.com/name> ?name "
			                                              + "OPTIONAL { ?s <http://example.com/age> ?age } }").execute()) {
				while (aResult.hasNext()) {
					final BindingSet aBinding = aResult.next();
					aRows.add(List.of(aBinding.get("s").toString(), aBinding.get("type").toString(), aBinding.get("name").toString(),
					                  String.valueOf(aBinding.get("age"))));
				}
			}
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
