package com.selrobex.drasator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import com.drasator.stark.Values;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.Metadata;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Kernel events reach a registered listener (as the audit log's listeners receive them), with their user, database
 * and flags, formatted and filtered by their fields.
 */
public class KernelEventsTest {

	@TempDir
	Path mHome;

	private static KernelEvent<?> await(final List<KernelEvent<?>> theEvents, final Predicate<KernelEvent<?>> theMatch) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			for (KernelEvent<?> aEvent : theEvents) {
				if (theMatch.test(aEvent)) {
					return aEvent;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no such event in " + theEvents);
	}

	@Test
	public void listenersReceiveEvents() throws Exception {
		final List<KernelEvent<?>> aEvents = new CopyOnWriteArrayList<>();
		final KernelEventListener aListener = aEvents::add;
		try (TestKernel aTest = TestKernel.start(mHome.toFile())) {
			final Kernel aKernel = aTest.kernel();
			aKernel.registerListener(aListener);

			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "k13"));
			try (DatabaseConnection aConn = aKernel.getConnection("k13", Options.empty())) {
				aConn.begin();
				aConn.add(MemoryStatementSource.of(List.of(Values.statement(Values.iri("urn:k13:s"), Values.iri("urn:k13:p"), Values.literal("o")))));
				aConn.commit();
			}
			assertThrows(DrasatorException.class, () -> aKernel.login("127.0.0.1", "admin", "wrong".toCharArray()));
			aTest.login();
			aKernel.drop("k13");

			final KernelEvent<?> aCreate = await(aEvents, theEvent -> theEvent.getType() == KernelEventType.CreateDatabase);
			assertEquals("k13", aCreate.getDB());
			assertEquals("admin", aCreate.getUser());
			await(aEvents, theEvent -> theEvent.getType() == KernelEventType.TxCommit && "k13".equals(theEvent.getDB()));
			final KernelEvent<?> aFailed = await(aEvents, theEvent -> theEvent.getType() == KernelEventType.Authentication
			                                                          && theEvent.getFlags().contains(KernelEvent.Flags.Failure));
			assertEquals("admin", aFailed.getUser());
			assertEquals("127.0.0.1", aFailed.getIP());
			await(aEvents, theEvent -> theEvent.getType() == KernelEventType.DropDatabase && "k13".equals(theEvent.getDB()));

			// the fields of an event as an audit log shows and filters them
			assertEquals("CreateDatabase", KernelEventLogging.getFormattedFieldValue(aCreate, KernelEventLogging.Field.EVENT));
			assertEquals("k13", KernelEventLogging.getFormattedFieldValue(aCreate, KernelEventLogging.Field.DATABASE));
			assertEquals("Failure ", KernelEventLogging.getFormattedFieldValue(aFailed, KernelEventLogging.Field.FLAGS));
			assertTrue(KernelEventLogging.getFormattedFieldValue(aCreate, KernelEventLogging.Field.TIME).matches("\\d{4}-\\d\\d-\\d\\dT.*"));
			assertEquals(KernelEventType.CreateDatabase, KernelEventLogging.parseFieldValue(KernelEventLogging.getField("event"), "createdatabase"));
			assertThrows(UnsupportedOperationException.class, () -> KernelEventLogging.parseFieldValue(KernelEventLogging.Field.VALUE, "x"));
			assertThrows(IllegalArgumentException.class, () -> KernelEventLogging.getField("nofield"));

			// an unregistered listener hears nothing more
			aKernel.unregisterListener(aListener);
			Thread.sleep(200);
			final int aCount = aEvents.size();
			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "k13b"));
			Thread.sleep(500);
			assertEquals(aCount, aEvents.size());
		}
	}
}
