/*
 * Checks the kernel process manager from creation to close: a process with an explicit id and a
 * global one whose id comes from its type, database and user are listed, read back and cancelled.
 * A child built with a parent takes over the parent's database and user. A listener records start
 * and end events, which are counted after all monitors are closed. The manager is closed before
 * the cancellation manager it was built with is disposed.
 */
package com.selrobex.drasator.process.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.stream.Collectors;

import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.drasator.process.KernelProcessManager;
import com.selrobex.drasator.process.Liveness;
import com.selrobex.drasator.process.ProcessInfo;
import com.selrobex.drasator.process.ProcessListener;
import com.selrobex.drasator.process.ProcessMonitor;
import com.selrobex.drasator.process.ProcessType;
import com.selrobex.drasator.server.ProcessDuplicateIDException;
import com.selrobex.drasator.server.ProcessNotFoundException;

import org.junit.jupiter.api.Test;

public class KernelProcessManagerImplTest {

	@Test
	public void processesAreListedAndCancelled() throws Exception {
		final CancellationManager aCancellations = new CancellationManager();
		final KernelProcessManager aManager = KernelProcessManagerImpl.builder("kernel-1")
		                                                              .cancellationManager(aCancellations)
		                                                              .build();
		final List<String> aEvents = new ArrayList<>();
		// Each process adds one start and one end entry, so the event list shows how many
		// processes really ran.
		aManager.registerListener(new ProcessListener() {
			@Override
			public void onStart(final ProcessInfo theProcess) {
				aEvents.add("start " + theProcess.getID());
			}

			@Override
			public void onEnd(final ProcessInfo theProcess) {
				aEvents.add("end " + theProcess.getID());
			}
		});

		// Both monitors are closed when the try block ends, which is what removes them from the
		// manager and fires their end events.
		try (ProcessMonitor aBackup = aManager.createMonitor(ProcessType.DBBackup, "backup-1", "db1", "alice");
		     ProcessMonitor aOptimize = aManager.createGlobal(ProcessType.Optimize, "db2", "bob")) {
			// The global process has no given id, so the expected id is computed with internalId
			// from the same database and user, and the ids are sorted so the order of listing
			// doesn't matter.
			assertEquals(List.of("backup-1", ProcessType.Optimize.internalId("db2", "bob")),
			             aManager.getAllProcesses(Options.empty()).stream().map(ProcessInfo::getID).sorted().collect(Collectors.toList()));

			final ProcessInfo aInfo = aManager.getProcess("backup-1");
			assertEquals("db1", aInfo.getDBName());
			assertEquals("alice", aInfo.getUser());
			assertEquals(ProcessInfo.Status.RUNNING, aInfo.getProcessStatus());
			// Only the backup is asked for a reporter; the optimize process is never checked for
			// one.
			assertTrue(aBackup.reporter().isPresent(), "backups report their progress");

			// a process started for another one takes its database and user, and a second global optimize of db2 is refused
			try (ProcessMonitor aChild = aManager.create(ProcessType.Statistics).parent(aBackup).build()) {
				assertEquals("db1", aChild.info().getDBName());
				assertEquals("alice", aChild.info().getUser());
			}
			// The refused duplicate throws before any process is added, so it adds no events, and
			// the first optimize is still found by the same derived id.
			assertThrows(ProcessDuplicateIDException.class, () -> aManager.createGlobal(ProcessType.Optimize, "db2", "bob"));
			assertEquals("db2", aManager.getProcess(ProcessType.Optimize.internalId("db2", "bob")).getDBName());
			assertThrows(ProcessNotFoundException.class, () -> aManager.getProcess("no-such-process"));

			// cancelling stops the process at its next check, and the work it runs for sees it through its liveness
			aManager.cancelProcess("backup-1");
			// After cancelProcess the status reads KILLED while the monitor is still open; the
			// process is only removed when its monitor closes.
			assertEquals(ProcessInfo.Status.KILLED, aManager.getProcess("backup-1").getProcessStatus());
			// Liveness wraps the monitor, so work holding only the liveness sees the cancellation
			// through isCancelled and a CancellationException from check.
			final Liveness aAlive = Liveness.wrap(aBackup);
			assertTrue(aAlive.isCancelled());
			assertThrows(CancellationException.class, aAlive::check);
			// Cancelling one process leaves the other running.
			assertFalse(aOptimize.isCancelled());
		}

		// closed processes are gone
		assertTrue(aManager.getAllProcesses(Options.empty()).isEmpty());
		assertThrows(ProcessNotFoundException.class, () -> aManager.getProcess("backup-1"));
		// Six events are three processes (backup, optimize, child) times a start and an end each.
		assertEquals(6, aEvents.size());
		assertTrue(aEvents.contains("end backup-1"));
		// The manager is closed before the cancellation manager it uses is disposed.
		aManager.close();
		aCancellations.dispose();
	}
}
