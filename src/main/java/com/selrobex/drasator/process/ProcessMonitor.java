/*
 * A monitor is its own cancel check, because wrapped returns itself. Liveness.wrap(monitor)
 * therefore keeps the monitor as it is, and wrap(monitor, reporter) pairs the monitor itself with
 * the new reporter. The process is cancelled through cancel and ends on close.
 */
package com.selrobex.drasator.process;

import java.util.Optional;

import com.selrobex.common.base.ProgressReporter;
import com.selrobex.common.cancellation.CancelCheck;

/**
 * Tracks a running process: it is the liveness of the process, checked for cancellation and given its progress, and
 * it is closed when the process ends.
 */
public interface ProcessMonitor extends Liveness, AutoCloseable {

	/**
	 * @return where the process reports its progress, if it has progress
	 */
	@Override
	Optional<ProgressReporter> reporter();

	/**
	 * @return this monitor, the cancel check of the process
	 */
	@Override
	default CancelCheck wrapped() {
		return this;
	}

	/**
	 * @return the information of the process
	 */
	ProcessInfo info();

	/**
	 * Cancel the process.
	 *
	 * @param theCause why the process is cancelled, empty if not known
	 */
	void cancel(String theCause);

	/**
	 * Cancel the process without giving a cause (an empty one).
	 */
	default void cancel() {
		// Passes the empty cause, which cancel(String) treats as an unknown cause.
		cancel("");
	}

	/**
	 * The process ended
	 */
	@Override
	void close();
}
