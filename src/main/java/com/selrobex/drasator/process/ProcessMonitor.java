package com.selrobex.drasator.process;

import java.util.Optional;

import com.selrobex.common.base.ProgressReporter;
import com.selrobex.common.cancellation.CancelCheck;

/**
 * Tracks a running process: it is checked for cancellation, gets its progress reported, and is closed when the
 * process ends.
 */
public interface ProcessMonitor extends CancelCheck, AutoCloseable {

	/**
	 * @return where the process reports its progress, if it has progress
	 */
	Optional<ProgressReporter> reporter();

	/**
	 * @return the information of the process
	 */
	ProcessInfo info();

	/**
	 * Cancel the process.
	 *
	 * @param theCause why the process is cancelled, or null
	 */
	void cancel(String theCause);

	/**
	 * Cancel the process without giving a cause.
	 */
	default void cancel() {
		cancel(null);
	}

	/**
	 * The process ended
	 */
	@Override
	void close();
}
