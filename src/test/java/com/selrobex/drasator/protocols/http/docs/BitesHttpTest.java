/*
 * Tests the document store of a database over HTTP against one server process that the class
 * starts once and stops at the end. Each test creates its own database through the admin
 * connection, then puts, reads, counts, deletes, reindexes and clears documents through a
 * BitesConnection. values checks the RDF drawn from documents with SPARQL, and search checks the
 * full-text index. pdf builds PDFs in memory with a known title, producer and text, so the tests
 * can assert exact values and bytes. All tests share the one server and its home, so each uses its
 * own database name, and documentsOnS3 keeps its objects under HOME/s3.
 */
package com.selrobex.drasator.protocols.http.docs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.query.SelectQueryResult;
import com.drasator.stub.s3.S3StandIn;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionConfiguration;
import com.selrobex.drasator.api.search.SearchConnection;
import com.selrobex.drasator.api.search.SearchResult;
import com.selrobex.drasator.db.index.search.SearchOptions;
import com.selrobex.drasator.docs.Adobe;
import com.selrobex.drasator.docs.BitesConnection;
import com.selrobex.drasator.docs.BitesOptions;
import com.selrobex.drasator.docs.Docs;
import com.selrobex.drasator.docs.UnknownDocumentException;
import com.selrobex.drasator.protocols.http.client.HttpClientTest;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.security.Permissions;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * The document store of a database through the documents client, as users connect it, against the server of a kernel
 * started behind the licence check in a JVM of its own (as HttpClientTest starts it, in the same surefire execution,
 * so no kernel starts in the client's JVM).
 */
public class BitesHttpTest {

	@TempDir
	static Path HOME;

	/**
	 * The server's process and its URL.
	 */
	private static Map.Entry<Process, String> SERVER;

	@BeforeAll
	public static void start() throws Exception {
		// The entry's key is the server process and its value is the URL that admin and connect
		// use, so this must run before any test.
		SERVER = HttpClientTest.startServer(HOME);
	}

	@AfterAll
	public static void stop() throws Exception {
		// SERVER stays null if start failed, and the ternary passes null then instead of failing
		// here with a NullPointerException that would hide the first error.
		HttpClientTest.stopServer(SERVER == null ? null : SERVER.getKey());
	}

	private static AdminConnection admin() {
		// Callers close the connection with try-with-resources; every database here is created
		// through it as the admin user.
		return AdminConnectionConfiguration.toServer(SERVER.getValue()).credentials("admin", "admin").connect();
	}

	private static BitesConnection connect(final String theDb, final String theUser, final String thePassword) {
		// The plain connection is viewed as a BitesConnection so the document calls are available;
		// callers close it.
		return ConnectionConfiguration.to(theDb).server(SERVER.getValue()).credentials(theUser, thePassword).connect().as(BitesConnection.class);
	}

	/**
	 * The text of the first value of each row of a query.
	 */
	private static Set<String> values(final Connection theConn, final String theQuery) {
		// A set, so duplicate values collapse and order does not matter; callers compare with
		// singletons or sort first.
		final Set<String> aValues = new HashSet<>();
		try (SelectQueryResult aResult = theConn.select(theQuery).execute()) {
			aResult.forEachRemaining(aRow -> {
				// Only the first projected variable is read, so each query given here selects one
				// variable, ?v.
				final Object aValue = aRow.get(aResult.variables().get(0));
				// A literal gives its label, so "Drasator docs test" compares equal to a plain
				// string; any other value, such as an IRI, gives its string form.
				aValues.add(aValue instanceof Literal ? ((Literal) aValue).label() : String.valueOf(aValue));
			});
		}
		return aValues;
	}

	/**
	 * The subjects a full-text search of the word finds in every graph.
	 */
	private static Set<String> search(final Connection theConn, final String theWord) {
		// Contexts.ALL searches every graph; the document statements sit in a named graph per
		// document, and a hit is turned into a string so it can be compared with IRI.toString().
		try (CloseableIterator<SearchResult> aResults = theConn.as(SearchConnection.class).search().query(theWord).in(Contexts.ALL).search().iterator()) {
			final Set<String> aHits = new HashSet<>();
			aResults.forEachRemaining(aResult -> aHits.add(aResult.getHit().toString()));
			return aHits;
		}
	}

	private static byte[] pdf(final String theTitle, final String theText) throws Exception {
		// The document and the byte stream are both closed once the saved bytes are returned.
		try (PDDocument aPdf = new PDDocument(); ByteArrayOutputStream aOut = new ByteArrayOutputStream()) {
			final PDPage aPage = new PDPage();
			aPdf.addPage(aPage);
			try (PDPageContentStream aContent = new PDPageContentStream(aPdf, aPage)) {
				aContent.beginText();
				// One page with a single line of 12 point Helvetica at offset (72, 700); the text
				// is what the full-text search later finds, such as "zebra".
				aContent.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
				aContent.newLineAtOffset(72, 700);
				aContent.showText(theText);
				aContent.endText();
			}
			// Title and producer go into the document information, which the tests read back as
			// the title and producer statements of the document's graph.
			aPdf.getDocumentInformation().setTitle(theTitle);
			aPdf.getDocumentInformation().setProducer("Drasator docs test");
			aPdf.save(aOut);
			// The exact saved bytes are returned, so a later getDocument can be compared byte for
			// byte.
			return aOut.toByteArray();
		}
	}

	private static byte[] read(final InputStream theIn) throws Exception {
		// The stream from getDocument is closed here once all of it is read, so callers need not
		// close it.
		try (InputStream aIn = theIn) {
			return aIn.readAllBytes();
		}
	}

	/**
	 * A text file and a PDF are stored, counted, read back, their metadata is in their graphs and their words are
	 * found by a full-text search; one is deleted with its statements; reindex and clear act on all; a missing
	 * document, an unknown extractor and a document the extractors cannot read fail, leaving the documents as they were.
	 */
	@Test
	public void documents() throws Exception {
		try (AdminConnection aAdmin = admin()) {
			// SEARCHABLE makes the database keep a full-text index; without it search would find
			// nothing.
			aAdmin.newDatabase("d1").set(SearchOptions.SEARCHABLE, true).create();
		}
		final byte[] aText = "Notes about the aardvark migration".getBytes(StandardCharsets.UTF_8);
		final byte[] aPdf = pdf("Quarterly report", "The zebra crossing budget");

		try (BitesConnection aDocs = connect("d1", "admin", "admin")) {
			final IRI aNotes = aDocs.putDocument("notes.txt", new ByteArrayInputStream(aText));
			final IRI aReport = aDocs.putDocument("report.pdf", new ByteArrayInputStream(aPdf));
			// The document IRI is derived from the database and document name by
			// Docs.docIriString.
			assertEquals(Docs.docIriString("d1", "report.pdf"), aReport.toString());
			assertEquals(2, aDocs.documentCount());
			assertArrayEquals(aText, read(aDocs.getDocument("notes.txt")));
			assertArrayEquals(aPdf, read(aDocs.getDocument("report.pdf")));

			// Kept as a variable because it is asked again after each reindex to show whether the
			// metadata is there.
			final String aProducer = "select ?v { graph <" + aReport + "> { <" + aReport + "> <" + Adobe.PDF.producer + "> ?v } }";
			assertEquals(Collections.singleton("Drasator docs test"), values(aDocs, aProducer));
			assertTrue(values(aDocs, "select ?v { graph <" + aReport + "> { <" + aReport + "> <http://purl.org/dc/elements/1.1/title> ?v } }").contains("Quarterly report"));
			// Only the start of the format is checked, so anything after text/plain is accepted.
			assertTrue(values(aDocs, "select ?v { graph <" + aNotes + "> { <" + aNotes + "> <http://purl.org/dc/elements/1.1/format> ?v } }")
			           .stream().anyMatch(aFormat -> aFormat.startsWith("text/plain")));
			// Each word is found only in its own document, so the two documents' texts are indexed
			// apart.
			assertEquals(Collections.singleton(aReport.toString()), search(aDocs, "zebra"));
			assertEquals(Collections.singleton(aNotes.toString()), search(aDocs, "aardvark"));

			aDocs.deleteDocument("notes.txt");
			assertEquals(1, aDocs.documentCount());
			// Deleting the document also empties its named graph.
			assertFalse(aDocs.ask("ask { graph <" + aNotes + "> { ?s ?p ?o } }").execute());
			assertTrue(search(aDocs, "aardvark").isEmpty());
			// A read of a missing document reaches the client as a DrasatorException whose cause
			// is the UnknownDocumentException, while the delete below throws it directly.
			assertTrue(assertThrows(DrasatorException.class, () -> aDocs.getDocument("notes.txt")).getCause() instanceof UnknownDocumentException);
			assertThrows(UnknownDocumentException.class, () -> aDocs.deleteDocument("notes.txt"));

			// reindexed with the text extractor only: the metadata is gone, the text is found; then with the RDF one only
			aDocs.reindex(Collections.emptyList(), ImmutableList.of("tika"), false);
			// The first list names RDF extractors and the second text extractors; with none for
			// RDF, the producer statement is gone, yet "zebra" is still found.
			assertTrue(values(aDocs, aProducer).isEmpty());
			assertEquals(Collections.singleton(aReport.toString()), search(aDocs, "zebra"));
			// The lists swapped: the producer is back and the text is no longer indexed.
			aDocs.reindex(ImmutableList.of("tika"), Collections.emptyList(), false);
			assertEquals(Collections.singleton("Drasator docs test"), values(aDocs, aProducer));
			assertTrue(search(aDocs, "zebra").isEmpty());

			final DrasatorException aUnknown = assertThrows(DrasatorException.class,
			                                               () -> aDocs.putDocument("other.txt", new ByteArrayInputStream(aText), ImmutableList.of("nosuch"), null));
			assertTrue(aUnknown.getMessage().contains("nosuch"), aUnknown.getMessage());
			// The count stays 1, so the failed put stored nothing.
			assertEquals(1, aDocs.documentCount());

			// a put the extractors cannot read (an empty file; a PDF that is none, in place of the stored one) leaves the
			// documents as they were
			assertThrows(DrasatorException.class, () -> aDocs.putDocument("empty.txt", new ByteArrayInputStream(new byte[0])));
			// A replacement of report.pdf with bytes that only start like a PDF fails.
			assertThrows(DrasatorException.class, () -> aDocs.putDocument("report.pdf", new ByteArrayInputStream("%PDF-1.4\nnot really a pdf\n".getBytes(StandardCharsets.UTF_8))));
			assertEquals(1, aDocs.documentCount());
			// The stored report still reads back as the original bytes after the failed
			// replacement.
			assertArrayEquals(aPdf, read(aDocs.getDocument("report.pdf")));

			aDocs.clear();
			assertEquals(0, aDocs.documentCount());
			// clear removes every statement of the database as well as the documents, so size is
			// 0.
			assertEquals(0, aDocs.size());
			assertTrue(search(aDocs, "crossing").isEmpty());
		}
	}

	/**
	 * The documents test on Amazon S3 (the stand-in): the documents are objects under the bucket and path of docs.path.
	 */
	@Test
	public void documentsOnS3() throws Exception {
		// The bucket directory is created first; createDirectories returns HOME/s3/bucket and
		// getParent gives HOME/s3, which S3StandIn serves, so "bucket" is a bucket of it.
		try (S3StandIn aS3 = S3StandIn.start(0, Files.createDirectories(HOME.resolve("s3/bucket")).getParent())) {
			try (AdminConnection aAdmin = admin()) {
				// The file-system URI carries the key, secret, host and port of S3StandIn;
				// DOCS_PATH starts with the bucket name, and the rest is the key prefix of the
				// objects.
				aAdmin.newDatabase("d3")
				      .set(BitesOptions.DOCS_FILESYSTEM_URI, "s3://key:secret@" + aS3.host() + ":" + aS3.port() + "/")
				      .set(BitesOptions.DOCS_S3_PROTOCOL, "HTTP")
				      .set(BitesOptions.DOCS_PATH, "/bucket/docs/d3")
				      .create();
			}
			final byte[] aPdf = pdf("On S3", "Stored as an object");
			try (BitesConnection aDocs = connect("d3", "admin", "admin")) {
				aDocs.putDocument("report.pdf", new ByteArrayInputStream(aPdf));
				aDocs.putDocument("notes.txt", new ByteArrayInputStream("Kept in a bucket".getBytes(StandardCharsets.UTF_8)));
				// The object for report.pdf is the file HOME/s3/bucket/docs/d3/report.pdf, which
				// has the same bytes as the put.
				assertArrayEquals(aPdf, Files.readAllBytes(HOME.resolve("s3/bucket/docs/d3/report.pdf")));
				assertEquals(2, aDocs.documentCount());
				assertArrayEquals(aPdf, read(aDocs.getDocument("report.pdf")));
				aDocs.deleteDocument("notes.txt");
				// Deleting the document removes its object file.
				assertFalse(Files.exists(HOME.resolve("s3/bucket/docs/d3/notes.txt")));
				assertThrows(UnknownDocumentException.class, () -> aDocs.deleteDocument("notes.txt"));
				assertEquals(1, aDocs.documentCount());
			}
		}
	}

	/**
	 * A new version replaces what was extracted from the earlier one unless the assertions are kept; names with
	 * spaces, plus signs, slashes and other letters are kept apart and read back.
	 */
	@Test
	public void versionsAndNames() throws Exception {
		try (AdminConnection aAdmin = admin()) {
			// Not searchable: this test only reads the title statements of document graphs.
			aAdmin.newDatabase("d4").create();
		}
		try (BitesConnection aDocs = connect("d4", "admin", "admin")) {
			// A name with a space, a plus sign, a slash, a non-ASCII letter and a question mark,
			// each of which must survive the URL and the IRI.
			final String aName = "a b+c/é?.pdf";
			final IRI aDoc = aDocs.putDocument(aName, new ByteArrayInputStream(pdf("First", "one")));
			final String aTitles = "select ?v { graph <" + aDoc + "> { <" + aDoc + "> <http://purl.org/dc/elements/1.1/title> ?v } }";
			// The last argument true keeps the statements drawn from the first version, so both
			// titles are there.
			aDocs.putDocument(aName, new ByteArrayInputStream(pdf("Second", "two")), null, null, true);
			// Sorted because values returns a HashSet with no order.
			assertEquals(ImmutableList.of("First", "Second"), ImmutableList.sortedCopyOf(values(aDocs, aTitles)));
			final byte[] aThird = pdf("Third", "three");
			// With false the earlier statements are replaced, leaving only "Third".
			aDocs.putDocument(aName, new ByteArrayInputStream(aThird), null, null, false);
			assertEquals(Collections.singleton("Third"), values(aDocs, aTitles));

			// A name that differs from aName in the plus sign, the slash and the later characters;
			// a count of 2 shows the two are stored apart.
			aDocs.putDocument("a b c.pdf", new ByteArrayInputStream(pdf("Other", "other")));
			assertEquals(2, aDocs.documentCount());
			// The name still reads back the third version's bytes after the other put.
			assertArrayEquals(aThird, read(aDocs.getDocument(aName)));
			aDocs.deleteDocument(aName);
			// Deleting the document empties its graph, so no title is left.
			assertTrue(values(aDocs, aTitles).isEmpty());
			assertEquals(1, aDocs.documentCount());
		}
	}

	/**
	 * A database whose documents are not stored refuses them; a user who reads the database reads its documents and
	 * is refused every change of them.
	 */
	@Test
	public void refusals() throws Exception {
		try (AdminConnection aAdmin = admin()) {
			// With the file-system URI "none" the database stores no documents.
			aAdmin.newDatabase("d5").set(BitesOptions.DOCS_FILESYSTEM_URI, "none").create();
			aAdmin.newDatabase("d6").create();
			aAdmin.getUserManager().addUser("d6user", false, "d6pwd".toCharArray());
			// The user gets only READ on database d6, which lets it read documents and nothing
			// more.
			aAdmin.getPermissionManager().addUserPerm(Permissions.create("d6user", ActionType.READ, CoreResourceType.DATABASE, "d6"));
		}
		try (BitesConnection aDocs = connect("d5", "admin", "admin")) {
			final DrasatorException aNone = assertThrows(DrasatorException.class, () -> aDocs.putDocument("a.txt", new ByteArrayInputStream(new byte[] { 1 })));
			// The refusal names the cause, so the message is checked for "not stored".
			assertTrue(aNone.getMessage().contains("not stored"), aNone.getMessage());
		}
		try (BitesConnection aDocs = connect("d6", "admin", "admin")) {
			// The document is put as admin because d6user may not add it.
			aDocs.putDocument("a.txt", new ByteArrayInputStream("Readable".getBytes(StandardCharsets.UTF_8)));
		}
		try (BitesConnection aDocs = connect("d6", "d6user", "d6pwd")) {
			assertEquals(1, aDocs.documentCount());
			assertEquals("Readable", new String(read(aDocs.getDocument("a.txt")), StandardCharsets.UTF_8));
			// Every change the BitesConnection offers is listed, and each must fail with
			// DrasatorAuthorizationException rather than a general error.
			for (Runnable aChange : List.<Runnable>of(() -> aDocs.putDocument("b.txt", new ByteArrayInputStream(new byte[] { 1 })),
			                                          () -> aDocs.deleteDocument("a.txt"), aDocs::clear, () -> aDocs.reindex(null, null, false))) {
				assertThrows(DrasatorAuthorizationException.class, aChange::run);
			}
			// The count is still 1, so none of the refused changes took effect.
			assertEquals(1, aDocs.documentCount());
		}
	}
}
