/*
 * Drives a TestKernel on a temporary home and watches what it reports: a KernelEventListener that
 * collects events into a list, and the audit and slow-query log files that LogOptions turn on.
 * Events and log lines arrive on other threads, so await and awaitLine poll every 50 ms for up to
 * 200 rounds, about 10 seconds, before failing with what they saw. unzip reads the zip that
 * getLogs returns into a map from entry name to text and deletes the file. addTriples commits a
 * given number of distinct triples in one transaction.
 */
package com.selrobex.drasator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.IntStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.drasator.stark.Values;
import com.drasator.stark.query.SelectQueryResult;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.logging.LogOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.util.report.LogRetriever;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import shadow.com.google.common.google.common.collect.ImmutableList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Kernel events reach a registered listener (as the audit log's listeners receive them), with their user, database
 * and flags, formatted and filtered by their fields.
 */
public class KernelEventsTest {

	@TempDir
	Path mHome;

	/**
	 * Rescans the whole list each round and returns the first match in arrival order, so events
	 * may arrive in any order and need not be awaited in sequence.
	 */
	private static KernelEvent<?> await(final List<KernelEvent<?>> theEvents, final Predicate<KernelEvent<?>> theMatch) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			for (KernelEvent<?> aEvent : theEvents) {
				if (theMatch.test(aEvent)) {
					return aEvent;
				}
			}
			Thread.sleep(50);
		}
		// The failure message lists every event received, so a missing type or field shows against
		// what did arrive.
		throw new AssertionError("no such event in " + theEvents);
	}

	@Test
	public void listenersReceiveEvents() throws Exception {
		// Listener threads add to this list while the test iterates it; copy-on-write hands each
		// iteration a snapshot, so neither side sees a ConcurrentModificationException.
		final List<KernelEvent<?>> aEvents = new CopyOnWriteArrayList<>();
		// The method reference stores every event unfiltered; the tests choose among them
		// afterwards.
		final KernelEventListener aListener = aEvents::add;
		try (TestKernel aTest = TestKernel.start(mHome.toFile())) {
			final Kernel aKernel = aTest.kernel();
			// Registered before any action, so that the creation below is heard.
			aKernel.registerListener(aListener);

			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "k13"));
			try (DatabaseConnection aConn = aKernel.getConnection("k13", Options.empty())) {
				aConn.begin();
				aConn.add(MemoryStatementSource.of(List.of(Values.statement(Values.iri("urn:k13:s"), Values.iri("urn:k13:p"), Values.literal("o")))));
				aConn.commit();
			}
			// A wrong password must be refused and must give an Authentication event with the
			// Failure flag; aTest.login() then restores a session for the drop.
			assertThrows(DrasatorException.class, () -> aKernel.login("127.0.0.1", "admin", "wrong".toCharArray()));
			aTest.login();
			aKernel.drop("k13");

			// Each event is awaited separately rather than read by index, since delivery is
			// asynchronous and its order relative to this point is not fixed.
			final KernelEvent<?> aCreate = await(aEvents, theEvent -> theEvent.getType() == KernelEventType.CreateDatabase);
			assertEquals("k13", aCreate.getDB());
			assertEquals("admin", aCreate.getUser());
			// The TxCommit event comes from the commit on k13 above.
			await(aEvents, theEvent -> theEvent.getType() == KernelEventType.TxCommit && "k13".equals(theEvent.getDB()));
			final KernelEvent<?> aFailed = await(aEvents, theEvent -> theEvent.getType() == KernelEventType.Authentication
			                                                          && theEvent.getFlags().contains(KernelEvent.Flags.Failure));
			assertEquals("admin", aFailed.getUser());
			assertEquals("127.0.0.1", aFailed.getIP());
			await(aEvents, theEvent -> theEvent.getType() == KernelEventType.DropDatabase && "k13".equals(theEvent.getDB()));

			// the fields of an event as an audit log shows and filters them
			assertEquals("CreateDatabase", KernelEventLogging.getFormattedFieldValue(aCreate, KernelEventLogging.Field.EVENT));
			assertEquals("k13", KernelEventLogging.getFormattedFieldValue(aCreate, KernelEventLogging.Field.DATABASE));
			// The single flag is formatted as its name followed by a space.
			assertEquals("Failure ", KernelEventLogging.getFormattedFieldValue(aFailed, KernelEventLogging.Field.FLAGS));
			// TIME is formatted as an ISO-8601 date-time that begins with a four-digit year.
			assertTrue(KernelEventLogging.getFormattedFieldValue(aCreate, KernelEventLogging.Field.TIME).matches("\\d{4}-\\d\\d-\\d\\dT.*"));
			// getField finds the field by the lower-case name "event", and parseFieldValue matches
			// the type without regard to case: "createdatabase" gives CreateDatabase.
			assertEquals(KernelEventType.CreateDatabase, KernelEventLogging.parseFieldValue(KernelEventLogging.getField("event"), "createdatabase"));
			// VALUE cannot be parsed into a filter value, and an unknown field name is refused
			// with IllegalArgumentException.
			assertThrows(UnsupportedOperationException.class, () -> KernelEventLogging.parseFieldValue(KernelEventLogging.Field.VALUE, "x"));
			assertThrows(IllegalArgumentException.class, () -> KernelEventLogging.getField("nofield"));

			// an unregistered listener hears nothing more: events reach the listeners in turn, so once a listener
			// registered later has heard of the drop that follows, the creation has passed every listener
			aKernel.unregisterListener(aListener);
			final List<KernelEvent<?>> aLater = new CopyOnWriteArrayList<>();
			aKernel.registerListener(aLater::add);
			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "k13b"));
			aKernel.drop("k13b");
			await(aLater, theEvent -> theEvent.getType() == KernelEventType.DropDatabase && "k13b".equals(theEvent.getDB()));
			// The message is a supplier, so the list is turned into a string only if the assertion
			// fails.
			assertTrue(aEvents.stream().noneMatch(theEvent -> "k13b".equals(theEvent.getDB())), aEvents::toString);
		}
	}

	/**
	 * The audit log the settings turn on: each event of the kernel a text line of audit.log in the home, which the
	 * kernel's logs of the AUDIT type return (whole: line counts need json); the last entry is the shutdown.
	 */
	@Test
	public void auditLog() throws Exception {
		// The audit file lies directly in the home, under LogOptions.DEFAULT_AUDIT_FILE.
		final Path aAudit = mHome.resolve(LogOptions.DEFAULT_AUDIT_FILE);
		// LOG_AUDIT is passed at start; without it no audit file is written, as slowQueryLog
		// checks.
		try (TestKernel aTest = TestKernel.start(mHome.toFile(), Options.create().set(LogOptions.LOG_AUDIT, true))) {
			final Kernel aKernel = aTest.kernel();
			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "k25"));
			addTriples(aKernel, "k25", 1);
			aTest.login();
			// The query is run only to produce a Query entry.
			assertEquals(1, aTest.select("k25", "select ?o { ?s ?p ?o }").size());
			assertThrows(DrasatorException.class, () -> aKernel.login("127.0.0.1", "admin", "wrong".toCharArray()));
			aTest.login();

			// Fields are written as key=value joined by " | ", and fields an event lacks are left
			// out: a failed login line has user, ip, value and flags but no database. The failed
			// login is the last action, so once its line is present the earlier entries are
			// checked against the same snapshot of the file.
			final List<String> aLines = awaitLine(aAudit, "event=Authentication | user=admin | ip=127.0.0.1 | value=Invalid credentials | flags=Failure");
			// Every line must begin with time and then event, whatever fields follow.
			assertTrue(aLines.stream().allMatch(aLine -> aLine.matches("time=\\d{4}-\\d\\d-\\d\\dT[^|]+ \\| event=\\w+ \\| .*")), aLines.toString());
			for (String aEntry : List.of("event=CreateDatabase | database=k25 | user=admin | ip=127.0.0.1",
			                             "event=TxCommit | database=k25 | user=admin",
			                             "event=Query | database=k25 | user=admin")) {
				assertTrue(aLines.stream().anyMatch(aLine -> aLine.contains(aEntry)), aEntry);
			}

			// getLogs returns a zip file; with only AUDIT asked for, it must hold exactly one
			// entry, named like the audit file.
			final Map<String, String> aLogs = unzip(aKernel.getLogs(Options.create().set(LogRetriever.Options.LOG_TYPES, EnumSet.of(LogRetriever.LogType.AUDIT))));
			assertEquals(List.of(LogOptions.DEFAULT_AUDIT_FILE), List.copyOf(aLogs.keySet()));
			assertTrue(aLogs.get(LogOptions.DEFAULT_AUDIT_FILE).contains("event=CreateDatabase | database=k25"));
			// A line count is refused for the text audit log; auditLogJsonRotated shows it working
			// on json.
			assertThrows(DrasatorException.class, () -> aKernel.getLogs(Options.create().set(LogRetriever.Options.LOG_TYPES, EnumSet.of(LogRetriever.LogType.AUDIT))
			                                                                      .set(LogRetriever.Options.LINE_COUNT, 2)));
		}
		// the listeners hear of the shutdown on a thread of their own
		final List<String> aLines = awaitLine(aAudit, "event=Shutdown");
		// Shutdown must be the final entry, so nothing is logged after it.
		assertTrue(aLines.get(aLines.size() - 1).contains("event=Shutdown"), aLines.get(aLines.size() - 1));
	}

	/**
	 * In json an entry is an object of the fields, the flags an array; the kernel's logs return the last lines of it.
	 * The log is rolled over at its size limit to audit.log.1, returned with the rotated logs. A log type other than
	 * text or json is refused.
	 */
	@Test
	public void auditLogJsonRotated() throws Exception {
		// A json audit log with a 2KB rotation limit.
		try (TestKernel aTest = TestKernel.start(mHome.toFile(), Options.create()
		                                                                .set(LogOptions.LOG_AUDIT, true)
		                                                                .set(LogOptions.LOG_AUDIT_TYPE, LogOptions.LOG_FORMAT_JSON)
		                                                                .set(LogOptions.LOG_AUDIT_ROTATION_LIMIT, "2KB"))) {
			final Kernel aKernel = aTest.kernel();
			// Four creations; the rotated file is expected to exist once the last one is logged.
			for (int i = 0; i < 4; i++) {
				aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "k25j" + i));
			}
			// In json the keys follow each other with no spaces, event before database.
			awaitLine(mHome.resolve(LogOptions.DEFAULT_AUDIT_FILE), "\"event\":\"CreateDatabase\",\"database\":\"k25j3\"");
			final Path aRotated = mHome.resolve(LogOptions.DEFAULT_AUDIT_FILE + ".1");
			// The rotated file may exceed the 2048-byte limit by at most 1024 bytes.
			assertTrue(Files.size(aRotated) <= 2048 + 1024, String.valueOf(Files.size(aRotated)));

			final Options aAudit = Options.create().set(LogRetriever.Options.LOG_TYPES, EnumSet.of(LogRetriever.LogType.AUDIT));
			// copy() keeps aAudit free of LINE_COUNT for the rotated-logs call below; LINE_COUNT 2
			// returns the last two lines of the current file.
			final List<String> aLast = unzip(aKernel.getLogs(aAudit.copy().set(LogRetriever.Options.LINE_COUNT, 2))).get(LogOptions.DEFAULT_AUDIT_FILE).lines().toList();
			assertEquals(2, aLast.size(), aLast.toString());
			// The second of the two lines is the newest entry, the creation of k25j3.
			final JsonNode aEntry = new ObjectMapper().readTree(aLast.get(1));
			// fieldNames gives the keys in document order, so the seven keys must appear in
			// exactly this order.
			assertEquals(List.of("time", "event", "database", "user", "ip", "value", "flags"), ImmutableList.copyOf(aEntry.fieldNames()));
			assertEquals("CreateDatabase", aEntry.get("event").asText());
			assertEquals("k25j3", aEntry.get("database").asText());
			assertTrue(aEntry.get("flags").isArray());

			// The map is a TreeMap, so the current file's name sorts before its rotated file,
			// whose name ends in ".1".
			assertEquals(List.of(LogOptions.DEFAULT_AUDIT_FILE, LogOptions.DEFAULT_AUDIT_FILE + ".1"),
			             List.copyOf(unzip(aKernel.getLogs(aAudit.copy().set(LogRetriever.Options.INCLUDE_ROTATED_LOGS, true))).keySet()));
		}

		// Uses a subdirectory of mHome as the home, so this start does not reuse the home of the
		// kernel above; String.valueOf copes with an exception that has no message.
		final Exception aBinary = assertThrows(Exception.class, () -> TestKernel.start(mHome.resolve("binary").toFile(), Options.create()
		                                                                                                                      .set(LogOptions.LOG_AUDIT, true)
		                                                                                                                      .set(LogOptions.LOG_AUDIT_TYPE, LogOptions.LOG_FORMAT_BINARY)));
		assertTrue(String.valueOf(aBinary.getMessage()).contains("Unsupported log type: binary"), String.valueOf(aBinary.getMessage()));
	}

	/**
	 * The slow query log holds the end of a query that ran longer than logging.slow_query.time, not that of a quick
	 * one; with the audit log off no audit log is written. A query runs until its result is closed: the slow one is
	 * held open past the time, which a quick one, some milliseconds, does not come near on any machine.
	 */
	@Test
	public void slowQueryLog() throws Exception {
		// The slow-query threshold in milliseconds, used both for the setting and for how long the
		// second query is held open.
		final long aSlow = 2_000;
		try (TestKernel aTest = TestKernel.start(mHome.toFile(), Options.create()
		                                                                .set(LogOptions.LOG_SLOW_QUERY, true)
		                                                                .set(LogOptions.LOG_SLOW_QUERY_TIMEOUT, aSlow + "ms"))) {
			aTest.kernel().createDatabase(Metadata.create().set(DatabaseOptions.NAME, "k25s"));
			// 200 triples with subjects s0 to s199, so the quick query on s1 matches exactly one.
			addTriples(aTest.kernel(), "k25s", 200);
			aTest.login();
			// A quick query that must not appear in the slow-query log.
			assertEquals(1, aTest.select("k25s", "select ?o { <urn:k25:s1> ?p ?o }").size());
			aTest.login();
			try (DatabaseConnection aConn = aTest.kernel().getConnection("k25s", Options.empty());
			     SelectQueryResult aResult = aConn.select("select (count(*) as ?n) { ?s ?p ?o }").execute()) {
				// Timing starts at the first hasNext; the loop sleeps in 100 ms steps until more
				// than 2000 ms have passed, about 21 steps, so the query is open past the
				// threshold when its result is closed.
				final long aStarted = System.currentTimeMillis();
				assertTrue(aResult.hasNext());
				while (System.currentTimeMillis() - aStarted <= aSlow) {
					Thread.sleep(100);
				}
			}
			// Awaited while the kernel still runs, since the entry is written once the result
			// closes.
			awaitLine(mHome.resolve(LogOptions.DEFAULT_SLOW_QUERY_FILE), "count(*)");
		}
		// Read after shutdown: the file must hold exactly one line, the end of the slow count
		// query, and nothing for the quick one.
		final List<String> aLines = Files.readAllLines(mHome.resolve(LogOptions.DEFAULT_SLOW_QUERY_FILE));
		assertEquals(1, aLines.size(), aLines.toString());
		assertTrue(aLines.get(0).contains("event=QueryEnd | database=k25s") && aLines.get(0).contains("count(*)"), aLines.get(0));
		// LOG_AUDIT was not set for this kernel, so no audit file may exist.
		assertFalse(Files.exists(mHome.resolve(LogOptions.DEFAULT_AUDIT_FILE)));
	}

	/**
	 * Subject s<i>, one shared predicate and object o<i> for each i from 0 to theCount - 1, all in
	 * one committed transaction; every triple is distinct, so the database grows by theCount.
	 */
	private static void addTriples(final Kernel theKernel, final String theDb, final int theCount) {
		try (DatabaseConnection aConn = theKernel.getConnection(theDb, Options.empty())) {
			aConn.begin();
			aConn.add(MemoryStatementSource.of(IntStream.range(0, theCount)
			                                            .mapToObj(i -> Values.statement(Values.iri("urn:k25:s" + i), Values.iri("urn:k25:p"), Values.literal("o" + i)))
			                                            .toList()));
			aConn.commit();
		}
	}

	/**
	 * The lines of a log once one of them holds the text.
	 */
	private static List<String> awaitLine(final Path theLog, final String theText) throws Exception {
		// The log may not exist yet, so a missing file counts as no match for that round; the
		// whole file is read again on each round.
		for (int i = 0; i < 200; i++) {
			if (Files.exists(theLog)) {
				final List<String> aLines = Files.readAllLines(theLog);
				if (aLines.stream().anyMatch(aLine -> aLine.contains(theText))) {
					return aLines;
				}
			}
			Thread.sleep(50);
		}
		// The failure message gives the file's lines, or "no log" if it never appeared.
		throw new AssertionError("no entry " + theText + " in " + (Files.exists(theLog) ? Files.readAllLines(theLog) : "no log"));
	}

	/**
	 * The entries of a zip of logs by name, and deletes it.
	 */
	private static Map<String, String> unzip(final Path theZip) throws IOException {
		// A TreeMap, so keySet lists entry names in sorted order, which the callers compare with
		// lists.
		final Map<String, String> aEntries = new TreeMap<>();
		try (ZipInputStream aZip = new ZipInputStream(Files.newInputStream(theZip))) {
			// readAllBytes on the zip stream reads only up to the end of the current entry, so
			// each name gets just its own text.
			for (ZipEntry aEntry = aZip.getNextEntry(); aEntry != null; aEntry = aZip.getNextEntry()) {
				aEntries.put(aEntry.getName(), new String(aZip.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		// The zip is deleted once read, so no file from getLogs is left behind.
		Files.delete(theZip);
		return aEntries;
	}
}
