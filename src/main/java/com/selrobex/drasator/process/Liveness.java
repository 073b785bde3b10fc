/*
 * Pairs a cancel check with an optional progress reporter, so a long task can both poll for
 * cancellation and report progress through one object. wrap(check) never nests: it returns a
 * liveness as is, turns null or the dummy check into DUMMY, and lets a ProcessMonitor lend its own
 * reporter. wrap(check, reporter) first unwraps a liveness to reach its inner check. Wrapper
 * passes every cancellation call to the wrapped check and only adds the reporter.
 */
package com.selrobex.drasator.process;

import java.util.Optional;

import com.selrobex.common.base.ProgressReporter;
import com.selrobex.common.cancellation.CancelCheck;

/**
 * What a long running task checks while it runs: whether it was cancelled, and where to report its progress.
 */
public interface Liveness extends CancelCheck {

	/**
	 * Never cancelled, reports nowhere.
	 */
	Liveness DUMMY = new Liveness() {
		@Override
		public void check() {
		}

		@Override
		public boolean isCancelled() {
			return false;
		}

		@Override
		public Optional<ProgressReporter> reporter() {
			return Optional.empty();
		}

		@Override
		public CancelCheck wrapped() {
			// Unwrapping DUMMY in wrap(check, reporter) therefore gives a check that is never
			// cancelled.
			return CancelCheck.DUMMY;
		}

		@Override
		public String toString() {
			return "Liveness.DUMMY";
		}
	};

	/**
	 * @return where to report progress, if anywhere
	 */
	Optional<ProgressReporter> reporter();

	/**
	 * @return the cancel check this liveness wraps, e.g. the monitor of the process the task runs in
	 */
	CancelCheck wrapped();

	static Liveness dummy() {
		return DUMMY;
	}

	/**
	 * Wrap a cancel check. The progress goes to the check's own reporter when it is a {@link ProcessMonitor}.
	 *
	 * @param theCheck the cancel check
	 * @return the liveness
	 */
	static Liveness wrap(final CancelCheck theCheck) {
		// Returning the liveness unchanged means wrapping twice never adds a layer.
		if (theCheck instanceof Liveness) {
			return (Liveness) theCheck;
		}
		// Null and the dummy check both map to the one shared DUMMY, so nothing is allocated for a
		// task that can't be cancelled.
		if (theCheck == null || theCheck == CancelCheck.DUMMY) {
			return DUMMY;
		}
		return new Wrapper(theCheck, theCheck instanceof ProcessMonitor
		                             ? ((ProcessMonitor) theCheck).reporter()
		                             : Optional.empty());
	}

	/**
	 * Wrap a cancel check with the reporter where progress goes.
	 *
	 * @param theCheck    the cancel check; when it is a liveness, the new one wraps what it wraps
	 * @param theReporter the reporter
	 * @return the liveness
	 */
	static Liveness wrap(final CancelCheck theCheck, final ProgressReporter theReporter) {
		// Unwrapping prevents a chain of wrappers. The old reporter is dropped and only the given
		// one is kept; a null reporter leaves the reporter empty.
		final CancelCheck aCheck = theCheck instanceof Liveness ? ((Liveness) theCheck).wrapped() : theCheck;
		return new Wrapper(aCheck == null ? CancelCheck.DUMMY : aCheck, Optional.ofNullable(theReporter));
	}

	/**
	 * A cancel check with a reporter
	 */
	final class Wrapper implements Liveness {

		private final CancelCheck mCheck;

		private final Optional<ProgressReporter> mReporter;

		/**
		 * The cast holds because the Optional is only read: a reporter of a subtype is still a
		 * ProgressReporter.
		 */
		@SuppressWarnings("unchecked")
		private Wrapper(final CancelCheck theCheck, final Optional<? extends ProgressReporter> theReporter) {
			mCheck = theCheck;
			mReporter = (Optional<ProgressReporter>) theReporter;
		}

		@Override
		public void check() {
			mCheck.check();
		}

		@Override
		public boolean isCancelled() {
			return mCheck.isCancelled();
		}

		@Override
		public String getCancellationMessage() {
			return mCheck.getCancellationMessage();
		}

		@Override
		public Optional<ProgressReporter> reporter() {
			return mReporter;
		}

		@Override
		public CancelCheck wrapped() {
			return mCheck;
		}

		@Override
		public String toString() {
			return "Liveness(" + mCheck + ")";
		}
	}
}
