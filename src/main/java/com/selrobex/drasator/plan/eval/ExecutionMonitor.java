/*
 * Defines the callbacks a query run reports to (pre-execution, start, profile, metrics, exceptions
 * and log messages) along with a query id and timeout, on top of ProcessMonitor. The static
 * factories build a minimal monitor that routes its cancellation calls and close to one lazily
 * created CancellationPoint while its other hooks do nothing. A further factory wraps a monitor so
 * that close is ignored and the wrapped monitor outlives a context that closes it.
 */
package com.selrobex.drasator.plan.eval;

import com.selrobex.common.base.ProgressReporter;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.cancellation.DummyCancellationPoint;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.eval.profiler.ProfilingResults;
import com.selrobex.drasator.process.ProcessInfo;
import com.selrobex.drasator.process.ProcessMonitor;

import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.event.Level;

import shadow.com.google.common.google.common.base.Suppliers;

public interface ExecutionMonitor extends ProcessMonitor {

	void preExecution();

	void executionStarted(final Plan thePlan);

	void executionProfile(final ProfilingResults theResults);

	void updateMetrics(final QueryMetrics theMetrics);

	default void exceptionTriggered(final Throwable theThrowable) {

	}

	String getQueryId();

	void setTimeout(long theTimeout);

	long getTimeout();

	default void logQueryMessage(String theMessage, Level theLevel) {
		// no-op
	}

	static ExecutionMonitor noop() {
		// Each monitor made here gets one DummyCancellationPoint, because the supplier is memoized
		// below.
		return cancellable(DummyCancellationPoint::new);
	}

	static ExecutionMonitor cancellable(final String processDescr, final CancelCheck check) {
		return cancellable(() -> CancellationPoint.forCancelCheck(processDescr, check));
	}

	/**
	 * Convenient collaborator that creates a CancellationPoint and represent the aggregation of
	 * ProgressReporter and CancelCheck.
	 *
	 * @param theGetCancellationPoint the cancellation point supplier
	 */
	static ExecutionMonitor cancellable(Supplier<CancellationPoint> theGetCancellationPoint) {
		return new ExecutionMonitor() {

			// Memoized so the supplier runs at most once; cancel, check, isCancelled, the message
			// getter and close all use the same point and create it if needed.
			private final Supplier<CancellationPoint> mMemoizer = Suppliers.memoize(theGetCancellationPoint::get);

			@Override
			public Optional<ProgressReporter> reporter() {
				return Optional.empty();
			}

			@Override
			public void preExecution() {
				// early initialization of the cancellation point
				@SuppressWarnings("unused")
				CancellationPoint unused = mMemoizer.get();
			}

			@Override
			public void executionStarted(final Plan thePlan) {
			}

			@Override
			public void cancel(final String cause) {
				mMemoizer.get().cancel(cause);
			}

			@Override
			public void close() {
				mMemoizer.get().close();
			}

			@Override
			public ProcessInfo info() {
				return null;
			}

			@Override
			public void executionProfile(final ProfilingResults theResults) {

			}

			@Override
			public void updateMetrics(final QueryMetrics theMetrics) {

			}

			@Override
			public String getQueryId() {
				return "";
			}

			// The timeout is ignored, so getTimeout always reports -1 for this monitor.
			@Override
			public void setTimeout(final long theTimeout) {

			}

			@Override
			public long getTimeout() {
				return -1;
			}

			@Override
			public void check() {
				mMemoizer.get().check();
			}

			@Override
			public boolean isCancelled() {
				return mMemoizer.get().isCancelled();
			}

			@Override
			public String getCancellationMessage() {
				return mMemoizer.get().getCancellationMessage();
			}
		};
	}

	static ExecutionMonitor uncloseable(final ExecutionMonitor monitor) {
		// Overrides only close and makes it a no-op, so closing a context that holds this wrapper
		// leaves the wrapped monitor open.
		return new DelegatingExecutionMonitor(monitor) {
			@Override
			public void close() {

			}
		};
	}
}
