/*
 * Tests full-text search on databases created as SEARCHABLE. searchOverHttp uses the client's
 * searcher against a server, and argumentForms uses the textMatch property function under two IRIs
 * and the fts:textMatch service in SPARQL. removalRestartBackupRestore checks that the index
 * follows removal and rollback and survives a restart and a backup and restore. The helpers t,
 * create and change build statements under QueryRows.NS and commit them in one transaction per
 * call. select and hits turn results into strings through QueryRows, so the assertions compare
 * plain lists.
 */
package com.selrobex.drasator.query;

import static com.selrobex.drasator.query.QueryRows.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Options;
import com.selrobex.common.protocols.server.Server;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.TestKernel;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionConfiguration;
import com.selrobex.drasator.api.search.SearchConnection;
import com.selrobex.drasator.api.search.SearchResult;
import com.selrobex.drasator.api.search.Searcher;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.db.index.search.SearchOptions;
import com.selrobex.drasator.metadata.Metadata;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * Full-text search over the index of a database's literals, through the HTTP client's searcher against the
 * server and through the textMatch property function and the fts:textMatch service of the kernel's queries; the index
 * follows the transactions of the database and comes back after a restart and a backup and restore.
 */
public class FullTextSearchTest {

	/**
	 * Two IRIs for the same property function; argumentForms expects the same matches from both.
	 */
	private static final String PF = "<tag:drasator:api:property:textMatch>";

	private static final String JENA_PF = "<http://jena.hpl.hp.com/ARQ/property#textMatch>";

	/**
	 * A text longer than a term of the index may be
	 */
	private static final String LONG = "Alice wrote " + "many words ".repeat(4000);

	/**
	 * A new directory for each test, used as the kernel home.
	 */
	@TempDir
	Path mDir;

	private static Statement t(final String theSubject, final String thePredicate, final String theText) {
		// Subject and predicate are IRIs under QueryRows.NS, and the object is a plain literal,
		// the kind the index holds.
		return Values.statement(Values.iri(QueryRows.NS + theSubject), Values.iri(QueryRows.NS + thePredicate), Values.literal(theText));
	}

	private static void create(final Kernel theKernel, final String theDb, final Statement... theData) throws Exception {
		// Creating the database as searchable has to come before the data is added.
		theKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, theDb).set(SearchOptions.SEARCHABLE, true));
		change(theKernel, theDb, true, theData);
	}

	/**
	 * Adds or removes all the statements in one transaction, so the index sees them in one commit.
	 */
	private static void change(final Kernel theKernel, final String theDb, final boolean theAdd, final Statement... theData) {
		try (DatabaseConnection aConn = theKernel.getConnection(theDb, Options.empty())) {
			aConn.begin();
			if (theAdd) {
				aConn.add(MemoryStatementSource.of(List.of(theData)));
			}
			else {
				aConn.remove(MemoryStatementSource.of(List.of(theData)));
			}
			// Committed before the connection closes; the rollback test below shows that
			// uncommitted additions do not reach the index.
			aConn.commit();
		}
	}

	private static List<String> select(final TestKernel theTest, final String theDb, final String theQuery, final String... theVars) {
		try (DatabaseConnection aConn = theTest.login().getConnection(theDb, Options.empty())) {
			// Returns a row per result, taking the named variables in the order given.
			return rows(aConn.select(theQuery).execute(), theVars);
		}
	}

	/**
	 * The subjects and scores a searcher finds, in its order
	 */
	private static List<SearchResult> search(final Searcher theSearcher) {
		final List<SearchResult> aResults = new ArrayList<>();
		// The iterator is closed after the results are copied in its order, which is best first.
		try (CloseableIterator<SearchResult> aIter = theSearcher.search().iterator()) {
			aIter.forEachRemaining(aResults::add);
		}
		return aResults;
	}

	private static List<String> hits(final List<SearchResult> theResults) {
		return theResults.stream().map(theResult -> QueryRows.text(theResult.getHit())).toList();
	}

	/**
	 * A search of a database over HTTP (the client's searcher against the server) finds the subjects of the literals
	 * holding the word, best first, in the graphs it names; a threshold and a limit cut the list; a semantic search is
	 * refused.
	 */
	@Test
	public void searchOverHttp() throws Exception {
		try (TestKernel aTest = TestKernel.start(mDir.toFile())) {
			// Not in the try-with-resources; it is stopped in the finally below.
			final Server aServer = aTest.drasator().newServer().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			final String aURL = "http://127.0.0.1:" + ((InetSocketAddress) aServer.getAddress()).getPort();
			try (AdminConnection aAdmin = AdminConnectionConfiguration.toServer(aURL).credentials("admin", "admin").connect()) {
				aAdmin.newDatabase("fts").set(SearchOptions.SEARCHABLE, true).create();
			}
			try (Connection aConn = ConnectionConfiguration.to("fts").server(aURL).credentials("admin", "admin").connect()) {
				aConn.begin();
				for (Statement aStatement : ImmutableList.of(t("a", "name", "Alice Smith"), t("b", "name", "Bob Jones"), t("c", "nick", "Alice"),
				                                             t("d", "note", "Alice met Bob and then Carol and Dave at the station"), t("e", "name", "Eve"))) {
					aConn.add().statement(aStatement);
				}
				// The fourth argument puts this statement in graph urn:q:g, away from the default
				// graph the other five are in.
				aConn.add().statement(Values.iri("urn:q:g1"), Values.iri("urn:q:name"), Values.literal("Alice in a graph"), Values.iri("urn:q:g"));
				aConn.commit();

				final List<SearchResult> aAll = search(aConn.as(SearchConnection.class).search().query("alice"));
				// Only default-graph subjects are found, best first: c with the bare literal ranks
				// above a, and a above the long note of d.
				assertEquals(ImmutableList.of("c", "a", "d"), hits(aAll));
				for (int i = 1; i < aAll.size(); i++) {
					// Scores must strictly fall, so ties would also fail.
					assertTrue(aAll.get(i - 1).getScore() > aAll.get(i).getScore(), aAll::toString);
				}

				assertEquals(ImmutableList.of("c", "a"), hits(search(aConn.as(SearchConnection.class).search().query("alice").limit(2))));
				// The midpoint between the second and third scores keeps exactly two; with scores
				// 1.0, 0.8 and 0.4 the threshold is 0.6, which drops d.
				final double aThreshold = (aAll.get(1).getScore() + aAll.get(2).getScore()) / 2;
				assertEquals(ImmutableList.of("c", "a"), hits(search(aConn.as(SearchConnection.class).search().query("alice").threshold(aThreshold))));
				assertEquals(ImmutableList.of("b", "d"), hits(search(aConn.as(SearchConnection.class).search().query("bob"))));
				// the graphs searched
				assertEquals(ImmutableList.of("g1"), hits(search(aConn.as(SearchConnection.class).search().query("alice").in(Values.iri("urn:q:g")))));
				// Every graph gives 4: c, a and d plus g1.
				assertEquals(4, search(aConn.as(SearchConnection.class).search().query("alice").in(Contexts.ALL)).size());

				final Exception aSemantic = assertThrows(Exception.class, () -> search(aConn.as(SearchConnection.class).search().query("alice").semantic(true)));
				// Checked through the whole stack trace because the message may be on a cause.
				assertTrue(Throwables.getStackTraceAsString(aSemantic).contains("Invalid service IRI tag:drasator:api:search:textMatch"), aSemantic::toString);
			}
			finally {
				aServer.stop();
			}
		}
	}

	/**
	 * The forms of the property function in both spellings and of the service: the literal alone or with its score,
	 * the search string alone or with threshold, limit and offset; FROM graphs restrict the matches as any pattern.
	 */
	@Test
	public void argumentForms() throws Exception {
		try (TestKernel aTest = TestKernel.start(mDir.toFile())) {
			create(aTest.kernel(), "forms", t("a", "name", "Alice Smith"), t("b", "name", "Bob Jones"), t("c", "nick", "Alice"),
			       t("d", "note", "Alice met Bob and then Carol and Dave at the station"));
			try (DatabaseConnection aConn = aTest.login().getConnection("forms", Options.empty())) {
				aConn.begin();
				// A literal in a named graph, to show below how the graphs of a query limit the
				// matches.
				aConn.update("insert data { graph <urn:q:g> { <urn:q:g1> <urn:q:name> 'Alice in a graph' } }", null).execute();
				aConn.commit();
			}

			assertEquals(ImmutableList.of("Alice", "Alice Smith", "Alice met Bob and then Carol and Dave at the station"),
			             select(aTest, "forms", "select ?o { ?o " + PF + " 'alice' }", "o").stream().sorted().toList());
			final List<String> aScored = select(aTest, "forms", "select ?o ?score { (?o ?score) " + JENA_PF + " 'alice' } order by desc(?score)", "o");
			// Ordered by score, the matches come in the same order as over HTTP.
			assertEquals(ImmutableList.of("Alice", "Alice Smith", "Alice met Bob and then Carol and Dave at the station"), aScored);
			// threshold, limit and offset: the second best of the matches
			assertEquals(ImmutableList.of("Alice Smith"), select(aTest, "forms", "select ?o { (?o ?score) " + JENA_PF + " ('alice' 0.0 1 1) }", "o"));
			// No match scores 100.0, so none is returned.
			assertEquals(ImmutableList.of(), select(aTest, "forms", "select ?o { ?o " + PF + " ('alice' 100.0) }", "o"));
			// the search string in the query syntax of the index
			assertEquals(ImmutableList.of("Alice Smith"), select(aTest, "forms", "select ?o { ?o " + PF + " 'alice AND smi*' }", "o"));

			// the service
			assertEquals(ImmutableList.of("b Bob Jones", "d Alice met Bob and then Carol and Dave at the station"),
			             select(aTest, "forms", "prefix fts: <tag:drasator:api:search:> select ?s ?o { ?s ?p ?o service fts:textMatch { [] fts:query 'bob' ; fts:result ?o ; fts:score ?sc } } order by desc(?sc)", "s", "o"));

			// the graphs a query reads
			assertEquals(ImmutableList.of("Alice in a graph"), select(aTest, "forms", "select ?o from <urn:q:g> { ?o " + PF + " 'alice' } ", "o"));
			// Inside graph ?g only named graphs are matched, so only g1.
			assertEquals(ImmutableList.of("g1"), select(aTest, "forms", "select ?s { graph ?g { ?s ?p ?o . ?o " + PF + " 'alice' } }", "s"));
			// Three, not four, because the named-graph literal is not in the default graph.
			assertEquals(3, select(aTest, "forms", "select ?o { ?o " + PF + " 'alice' }", "o").size());

			// wrong calls
			for (String aQuery : ImmutableList.of("select ?o { (?o ?score ?x) " + PF + " 'alice' }",
			                                      "select ?o { ?o " + PF + " ('alice' 0.5 1 0 2) }",
			                                      "select ?o { ?o " + PF + " 'alice AND (' }")) {
				assertThrows(RuntimeException.class, () -> select(aTest, "forms", aQuery, "o"), aQuery);
			}
			// a database without the index
			aTest.login().createDatabase(Metadata.create().set(DatabaseOptions.NAME, "plain"));
			final Exception aPlain = assertThrows(RuntimeException.class, () -> select(aTest, "plain", "select ?o { ?o " + PF + " 'alice' }", "o"));
			// The failure on a database without an index names the search.enabled setting.
			assertTrue(Throwables.getStackTraceAsString(aPlain).contains("search.enabled"), aPlain::toString);
		}
	}

	/**
	 * The index follows the transactions: a literal removed is no longer found, unless another statement still
	 * holds it; a rolled back addition is not found; a long text is found. It comes back after a restart and after a backup, a drop and a
	 * restore of the database.
	 */
	@Test
	public void removalRestartBackupRestore() throws Exception {
		// The first 12 characters keep the long text's row short, and ordering by the literal
		// makes the list stable.
		final String aQuery = "select (substr(?o, 1, 12) as ?t) { ?o " + PF + " 'alice' } order by ?o";
		// A named home below the temp directory, so the second kernel can reopen the same home.
		try (TestKernel aTest = TestKernel.start(mDir.resolve("home").toFile())) {
			final Kernel aKernel = aTest.kernel();
			create(aKernel, "tx", t("a", "name", "Alice Smith"), t("b", "name", "Alice"), t("c", "nick", "Alice"));
			// b and c hold the same literal "Alice", yet it makes only one row.
			assertEquals(ImmutableList.of("Alice", "Alice Smith"), select(aTest, "tx", aQuery, "t"));

			change(aTest.login(), "tx", false, t("a", "name", "Alice Smith"), t("b", "name", "Alice"));
			// "Alice Smith" is gone, but "Alice" is still found because c still holds it.
			assertEquals(ImmutableList.of("Alice"), select(aTest, "tx", aQuery, "t"));

			try (DatabaseConnection aConn = aTest.login().getConnection("tx", Options.empty())) {
				aConn.begin();
				aConn.add(MemoryStatementSource.of(List.of(t("d", "name", "Alice Rolled"))));
				// Rolled back, so "Alice Rolled" must not be indexed.
				aConn.rollback();
			}
			assertEquals(ImmutableList.of("Alice"), select(aTest, "tx", aQuery, "t"));
			// Committed before the kernel closes, so the restart shows whether these index entries
			// were kept.
			change(aTest.login(), "tx", true, t("e", "name", "Alice Cooper"), t("f", "text", LONG));
		}

		try (TestKernel aTest = TestKernel.start(mDir.resolve("home").toFile())) {
			// After the restart all three literals are found, the long one as "Alice wrote ".
			assertEquals(ImmutableList.of("Alice", "Alice Cooper", "Alice wrote "), select(aTest, "tx", aQuery, "t"));

			final Kernel aKernel = aTest.login();
			aKernel.backup("tx", Optional.of(mDir.resolve("backups").toString()), Options.empty());
			// Added after the backup, so the restored database must not have it.
			change(aTest.login(), "tx", true, t("g", "name", "Alice Later"));
			aTest.login().drop("tx");
			final Path aBackup;
			try (Stream<Path> aDirs = Files.list(mDir.resolve("backups").resolve("tx"))) {
				// The backup goes under backups/tx in a directory of its own, and the first entry
				// found is that directory.
				aBackup = aDirs.findFirst().orElseThrow();
			}
			try (Stream<Path> aFiles = Files.list(aBackup)) {
				// A file whose name starts with "search." shows the index is part of the backup.
				assertTrue(aFiles.anyMatch(theFile -> theFile.getFileName().toString().startsWith("search.")), aBackup::toString);
			}
			aTest.login().restore(aBackup.toFile(), false, null);
			// The restored index matches the state at backup time: "Alice Later" is not found.
			assertEquals(ImmutableList.of("Alice", "Alice Cooper", "Alice wrote "), select(aTest, "tx", aQuery, "t"));
		}
	}
}
