/*
 * Passes every ExecutionMonitor call unchanged to a delegate that is fixed and non-null from
 * construction, including close, cancellation and timeout. The wrapper keeps no state of its own.
 * A subclass changes one behaviour by overriding that method, and every other call still reaches
 * the wrapped monitor.
 */
package com.selrobex.drasator.plan.eval;

import com.selrobex.common.base.ProgressReporter;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.eval.profiler.ProfilingResults;
import com.selrobex.drasator.process.ProcessInfo;

import java.util.Objects;
import java.util.Optional;

import org.slf4j.event.Level;

/**
 * An {@link ExecutionMonitor} passing every call on to another one; subclasses change some of the
 * calls (e.g. not closing the other monitor, or also checking the monitor of an outer query).
 */
public class DelegatingExecutionMonitor implements ExecutionMonitor {

	/**
	 * Protected so a subclass that overrides a method can still call the wrapped monitor directly.
	 */
	protected final ExecutionMonitor mDelegate;

	public DelegatingExecutionMonitor(final ExecutionMonitor theDelegate) {
		// A null delegate fails here with NullPointerException rather than on the first forwarded
		// call.
		mDelegate = Objects.requireNonNull(theDelegate);
	}

	/**
	 * The monitor the calls are passed on to.
	 */
	public ExecutionMonitor getDelegate() {
		return mDelegate;
	}

	@Override
	public void preExecution() {
		mDelegate.preExecution();
	}

	@Override
	public void executionStarted(final Plan thePlan) {
		mDelegate.executionStarted(thePlan);
	}

	@Override
	public void executionProfile(final ProfilingResults theResults) {
		mDelegate.executionProfile(theResults);
	}

	@Override
	public void updateMetrics(final QueryMetrics theMetrics) {
		mDelegate.updateMetrics(theMetrics);
	}

	@Override
	public void exceptionTriggered(final Throwable theThrowable) {
		mDelegate.exceptionTriggered(theThrowable);
	}

	@Override
	public String getQueryId() {
		return mDelegate.getQueryId();
	}

	@Override
	public void setTimeout(final long theTimeout) {
		// No copy is kept here: getTimeout reads back whatever the delegate reports.
		mDelegate.setTimeout(theTimeout);
	}

	@Override
	public long getTimeout() {
		return mDelegate.getTimeout();
	}

	@Override
	public void logQueryMessage(final String theMessage, final Level theLevel) {
		mDelegate.logQueryMessage(theMessage, theLevel);
	}

	@Override
	public Optional<ProgressReporter> reporter() {
		return mDelegate.reporter();
	}

	@Override
	public ProcessInfo info() {
		return mDelegate.info();
	}

	@Override
	public void cancel(final String cause) {
		// Cancels the delegate itself, so isCancelled, check and getCancellationMessage answer
		// from its state.
		mDelegate.cancel(cause);
	}

	@Override
	public void close() {
		// Closes the delegate too; a subclass that must leave the delegate open has to override
		// this.
		mDelegate.close();
	}

	@Override
	public void check() {
		mDelegate.check();
	}

	@Override
	public boolean isCancelled() {
		return mDelegate.isCancelled();
	}

	@Override
	public String getCancellationMessage() {
		return mDelegate.getCancellationMessage();
	}

	@Override
	public String toString() {
		// Wrappers around wrappers print nested, showing the whole chain.
		return "Delegating(" + mDelegate + ")";
	}
}
