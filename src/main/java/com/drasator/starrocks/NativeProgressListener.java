package com.drasator.starrocks;

import com.selrobex.common.base.ProgressReporter;
import com.selrobex.drasator.process.Liveness;

/**
 * Represents a Java class which implements an interface for native code to call into.
 */
public interface NativeProgressListener {

	/**
	 * Called by the native code to indicate a progress update.
	 *
	 * @param work_done The incremental amount of work completed (a value of zero indicates no work, only added work)
	 * @param work_estimated The incremental amount of work estimated (a value of zero indicates work estimation complete)
	 * @return {@code true} if the operation should be cancelled, {@code false} if it should continue
	 */
	boolean onProgress(long work_done, long work_estimated);

	/**
	 * Adapts a Liveness to the native callback. Without a reporter, progress goes to
	 * ProgressReporter.SILENT, but cancellation is still checked on every call.
	 */
	public static NativeProgressListener wrap(Liveness theAlive) {
		final ProgressReporter reporter = theAlive.reporter().orElse(ProgressReporter.SILENT);
		return (work_done, work_estimated) -> {
			// Zero or negative deltas are ignored, so a call with both values zero only checks for
			// cancellation.
			if (work_estimated > 0) {
				reporter.incrementMaxProgress(work_estimated);
			}
			if (work_done > 0) {
				reporter.increment(work_done);
			}
			return theAlive.isCancelled();
		};
	}
}
