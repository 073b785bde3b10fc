/*
 * Adds the creation of process monitors to the process manager. A caller either chains a
 * MonitorBuilder from create(type), setting database, user, external id, parent or the global flag
 * before build, or passes every value at once to createMonitor. The two default methods go through
 * these paths: the four-argument createMonitor passes a null cancel check, and createGlobal uses
 * the builder. close shuts the manager down without a checked exception.
 */
package com.selrobex.drasator.process;

import javax.annotation.Nonnull;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.cancellation.CancellationManager;

/**
 * The process manager of a kernel, which creates the monitors of the processes it runs.
 */
public interface KernelProcessManager extends ProcessManager, AutoCloseable {

	/**
	 * Builds the monitor of a new process, which starts running once built.
	 */
	interface MonitorBuilder {

		/**
		 * @param theDb the database the process runs against
		 */
		MonitorBuilder db(String theDb);

		/**
		 * @param theUser the user who started the process
		 */
		MonitorBuilder user(String theUser);

		/**
		 * @param theExternalId the id of the process given by the caller
		 */
		MonitorBuilder externalId(String theExternalId);

		/**
		 * Only one such process runs at a time for the same type, database and user.
		 */
		MonitorBuilder global();

		/**
		 * @param theParent the cancel check of the process this one runs for; its database and user are taken unless
		 *                  set
		 */
		MonitorBuilder parent(CancelCheck theParent);

		/**
		 * Ends the chain; the process starts running as soon as its monitor is built, so the
		 * caller owns the returned monitor and must close it when the process ends.
		 */
		ProcessMonitor build();
	}

	void registerListener(ProcessListener theListener);

	CancellationManager getCancellationManager();

	String getKernelId();

	/**
	 * Starts a builder for a process of the given type; nothing runs until build is called on it.
	 */
	MonitorBuilder create(ProcessType theType);

	/**
	 * Create and start the monitor of a process.
	 *
	 * @param theCheck      the cancel check of the process, or null to cancel it through the cancellation manager
	 * @param theType       the process type
	 * @param theExternalID external ID of the process or null
	 * @param theDB         the database for which the operation is performed
	 * @param theUser       the user who triggered the process
	 */
	@Nonnull
	ProcessMonitor createMonitor(CancelCheck theCheck, ProcessType theType, String theExternalID, String theDB, String theUser);

	/**
	 * Create and start the monitor of a process that is cancelled through the cancellation manager.
	 */
	@Nonnull
	default ProcessMonitor createMonitor(final ProcessType theType, final String theExternalID, final String theDB, final String theUser) {
		// A null check means the process is cancelled through the cancellation manager, as the
		// full overload documents.
		return createMonitor(null, theType, theExternalID, theDB, theUser);
	}

	/**
	 * Create and start the monitor of a process of which only one runs at a time for the database and user.
	 */
	@Nonnull
	default ProcessMonitor createGlobal(final ProcessType theType, final String theDB, final String theUser) {
		// The builder is the only way to get a global process, since createMonitor has no
		// parameter for the global flag.
		return create(theType).db(theDB).user(theUser).global().build();
	}

	/**
	 * Redeclared without a throws clause, so callers can close the manager without handling the
	 * checked exception of AutoCloseable.
	 */
	@Override
	void close();
}
