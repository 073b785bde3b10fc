/*
 * Describes one server process read-only: who started it, against which database, when it started,
 * its status and any progress. The two default methods derive the running and ended tests from
 * getProcessStatus alone.
 */
package com.selrobex.drasator.process;

import java.util.Optional;

import com.selrobex.common.base.Progress;

/**
 * Information about a process running in the server: a query, a transaction, a backup, ...
 */
public interface ProcessInfo {

	/**
	 * The state of a process
	 */
	enum Status {
		NOT_STARTED,
		RUNNING,
		KILLED,
		FINISHED
	}

	/**
	 * @return the id of the kernel the process runs in
	 */
	String getKernelID();

	/**
	 * @return the id of the process
	 */
	String getID();

	/**
	 * @return the name of the database the process runs against
	 */
	String getDBName();

	/**
	 * @return the user who started the process
	 */
	String getUser();

	/**
	 * @return when the process started, in milliseconds since the epoch
	 */
	long getStartTime();

	Status getProcessStatus();

	ProcessType getType();

	/**
	 * @return the progress of the process, if it reports any
	 */
	Optional<Progress> progress();

	/**
	 * @return whether the process is managed by this server, rather than by the storage layer
	 */
	boolean isManaged();

	default boolean isRunning() {
		return getProcessStatus() == Status.RUNNING;
	}

	/**
	 * Only FINISHED counts as ended, so a KILLED process is neither running nor ended by these two
	 * tests.
	 */
	default boolean isEnded() {
		return getProcessStatus() == Status.FINISHED;
	}
}
