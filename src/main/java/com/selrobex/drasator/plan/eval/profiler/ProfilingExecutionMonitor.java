/*
 * Execution monitor that forwards each interface call to a wrapped monitor and also times the
 * query's phases in its own RootProfilerData. preExecution starts the pre-execution timer, and
 * executionStarted stops it and starts the execution timer. Either close or an exception stops the
 * execution timer; when an exception occurs, the error is recorded first.
 */
package com.selrobex.drasator.plan.eval.profiler;

import com.selrobex.common.base.ProgressReporter;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.eval.ExecutionMonitor;
import com.selrobex.drasator.plan.eval.QueryMetrics;
import com.selrobex.drasator.process.ProcessInfo;

import java.util.Optional;

import org.slf4j.event.Level;

public class ProfilingExecutionMonitor implements ExecutionMonitor {

	private final ExecutionMonitor mMonitor;
	private final RootProfilerData mProfilerData;

	public ProfilingExecutionMonitor(ExecutionMonitor theMonitor) {
		mMonitor = theMonitor;
		// One root record per monitor, created here and shared with no other monitor.
		mProfilerData = new RootProfilerData();

	}

	@Override
	public Optional<ProgressReporter> reporter() {
		return mMonitor.reporter();
	}

	@Override
	public void cancel(String cause) {
		mMonitor.cancel(cause);
	}

	@Override
	public ProcessInfo info() {
		return mMonitor.info();
	}

	@Override
	public void executionProfile(ProfilingResults theResults) {
		mMonitor.executionProfile(theResults);
	}

	@Override
	public void updateMetrics(QueryMetrics metrics) {
		mMonitor.updateMetrics(metrics);
	}

	@Override
	public void preExecution() {
		mMonitor.preExecution();
		// Starts only after the delegate's preExecution returns, so the delegate's own work is not
		// timed.
		mProfilerData.startPreExecution();
	}
	
	@Override
	public void executionStarted(Plan thePlan) {
		mMonitor.executionStarted(thePlan);
		// The two phases are timed back to back: pre-execution ends where execution begins.
		mProfilerData.stopPreExecution();
		mProfilerData.startExecution();
	}

	@Override
	public void close() {
		// Execution timing stops before the delegate closes, so the delegate's close work is not
		// counted.
		mProfilerData.stopExecution();
		mMonitor.close();
	}

	@Override
	public void exceptionTriggered(Throwable theThrowable) {
		mMonitor.exceptionTriggered(theThrowable);
		// The error is stored before the timer stops, so the root data holds the throwable once
		// execution timing ends.
		mProfilerData.setError(theThrowable);
		mProfilerData.stopExecution();
	}

    @Override
    public String getQueryId() {
        return mMonitor.getQueryId();
    }

   @Override
    public void setTimeout(long theTimeout) {
        mMonitor.setTimeout(theTimeout);
    }

    @Override
    public long getTimeout() {
        return mMonitor.getTimeout();
    }

	@Override
	public void check() {
		mMonitor.check();
	}

	@Override
	public boolean isCancelled() {
		return mMonitor.isCancelled();
	}

	@Override
	public String getCancellationMessage() {
		return mMonitor.getCancellationMessage();
	}

	@Override
	public void logQueryMessage(String message, Level level) {
		mMonitor.logQueryMessage(message, level);
	}

	public RootProfilerData getProfilerData() {
		return mProfilerData;
	}
}
