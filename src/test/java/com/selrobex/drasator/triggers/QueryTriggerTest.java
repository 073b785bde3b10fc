/*
 * Checks the trigger path end to end. A loopback HTTP server stands in for the webhook and queues
 * each request body, and a webhook data source carries its URL and secret. A stored trigger query
 * over k12 is then added. The test parses the queued bodies as notifications, first for the
 * initial result and then, after one more subject is added, for the changed result. Each wait is
 * bounded by poll, and the whole test by the timeout.
 */
package com.selrobex.drasator.triggers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import com.drasator.stark.Values;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.ImmutableStoredQuery;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.StoredQuery;
import com.selrobex.drasator.TestKernel;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.virtual.VirtualGraphRegistry;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * A trigger query of a database calls the webhook of the database's trigger data source, on this machine, when its
 * results change.
 */
public class QueryTriggerTest {

	@TempDir
	Path mHome;

	/**
	 * Adds one triple with the given subject in its own transaction, then hands the still-open
	 * connection back for the caller to close.
	 */
	private static DatabaseConnection add(final Kernel theKernel, final String theSubject) throws Exception {
		final DatabaseConnection aConn = theKernel.getConnection("k12", Options.empty());
		aConn.begin();
		aConn.add(MemoryStatementSource.of(List.of(Values.statement(Values.iri(theSubject), Values.iri("urn:k12:p"), Values.literal("o")))));
		aConn.commit();
		return aConn;
	}

	@Test
	@Timeout(120)
	public void triggerCallsWebhook() throws Exception {
		// Filled on the server's handler thread and drained by the test thread, so a blocking
		// queue joins the two.
		final BlockingQueue<String> aBodies = new LinkedBlockingQueue<>();
		final HttpServer aWebhook = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		aWebhook.createContext("/hook", theExchange -> {
			aBodies.add(new String(theExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// -1 sends the 200 status with no response body.
			theExchange.sendResponseHeaders(200, -1);
			theExchange.close();
		});
		aWebhook.start();
		try (TestKernel aTest = TestKernel.start(mHome.toFile())) {
			final Kernel aKernel = aTest.kernel();
			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "k12"));
			add(aKernel, "urn:k12:a").close();
			aTest.login();

			final Properties aWebhookSource = new Properties();
			aWebhookSource.setProperty("trigger.url", "http://127.0.0.1:" + aWebhook.getAddress().getPort() + "/hook");
			aWebhookSource.setProperty("trigger.secret", "s3cret");
			aTest.injector().getInstance(VirtualGraphRegistry.class).addDataSource("trigger_webhook_k12", aWebhookSource, false, false);

			// The query selects every subject that has urn:k12:p, so after the first add its
			// result is the single row urn:k12:a. The Full payload type makes the notification
			// carry those rows, which the assertions read.
			aKernel.getStoredQueries().add(ImmutableStoredQuery.builder().name("subjects").database("k12").creator("admin")
			                                                   .query("select ?s { ?s <urn:k12:p> ?o }")
			                                                   .trigger(true).triggerSchedule(1).triggerLimit(10)
			                                                   .triggerPayloadType(StoredQuery.TriggerPayloadType.Full).build());

			// the webhook reads the results back as plain values
			final TriggerNotification aFirst = TriggerNotification.fromJson(new StringReader(poll(aBodies)));
			assertEquals("subjects", aFirst.getName());
			assertEquals("k12", aFirst.getDatabase());
			// Subjects are compared as literals because the notification gives values back as
			// plain literals of their labels.
			assertEquals(Set.of(Values.literal("urn:k12:a")), aFirst.getQueryData().stream().map(theRow -> theRow.get("s")).collect(Collectors.toSet()));

			// a change of the results is notified again
			add(aKernel, "urn:k12:b").close();
			aTest.login();
			TriggerNotification aNext = TriggerNotification.fromJson(new StringReader(poll(aBodies)));
			// Notifications sent before the second subject was seen still carry one row, so bodies
			// are read until one has at least two; each read still fails after 30 seconds without
			// a call.
			while (aNext.getQueryData().size() < 2) {
				aNext = TriggerNotification.fromJson(new StringReader(poll(aBodies)));
			}
			assertEquals(Set.of(Values.literal("urn:k12:a"), Values.literal("urn:k12:b")), aNext.getQueryData().stream().map(theRow -> theRow.get("s")).collect(Collectors.toSet()));
			// A status is present once the trigger has run.
			assertNotNull(aKernel.getStoredQueries().get("subjects").getTriggerStatus());
			aKernel.getStoredQueries().remove("subjects");
		}
		finally {
			aWebhook.stop(0);
		}
	}

	/**
	 * Waits up to 30 seconds for the next body; a null from poll means no webhook call came in
	 * that time, and the test fails.
	 */
	private static String poll(final BlockingQueue<String> theBodies) throws InterruptedException {
		final String aBody = theBodies.poll(30, TimeUnit.SECONDS);
		assertTrue(aBody != null, "no call of the webhook");
		return aBody;
	}
}
