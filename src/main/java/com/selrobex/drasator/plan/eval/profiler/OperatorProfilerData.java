/*
 * Collects profiling figures for one operator. A single stopwatch adds up the time spent inside
 * next, skip and reset calls, and separate counters record how often each call ran and how many
 * results came out. Each start call must be matched by its stop call before the next start,
 * because a Guava stopwatch keeps a running total and cannot be started while it is already
 * running. Memory metrics arrive once through the Consumer interface, and adaptation notes are
 * appended as strings.
 */
package com.selrobex.drasator.plan.eval.profiler;

import com.selrobex.drasator.plan.eval.OperatorMemoryMetrics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import shadow.com.google.common.google.common.base.Stopwatch;

/**
 * Metrics about the evaluation of an individual Operator
 *
 */
public final class OperatorProfilerData implements Consumer<OperatorMemoryMetrics> {

	private final Stopwatch mTimer;
    /**
     * Set by the constructor argument and reported by isBlockBased.
     */
    private final boolean mBARQ;

	private long mResultsCounter  = 0L;
	private long mNextCounter = 0L;
	private long mSkipCounter = 0L;
	private long mResetCounter = 0L;
    private OperatorMemoryMetrics mMemMetrics = OperatorMemoryMetrics.EMPTY;
    private final List<String> mAdaptations;


	public OperatorProfilerData(boolean barq) {
		mTimer = Stopwatch.createUnstarted();
        mAdaptations = new ArrayList<>(1);
        mBARQ = barq;
	}

    @Override
    public void accept(OperatorMemoryMetrics metrics) {
        // Allows memory metrics to be delivered only once; with assertions enabled, a second
        // delivery fails here.
        assert mMemMetrics == OperatorMemoryMetrics.EMPTY;
        mMemMetrics = metrics;

    }

    public boolean isBlockBased() {
        return mBARQ;
    }

    public void recordAdaptation(String adaptation) {
        mAdaptations.add(adaptation);
    }

    public OperatorMemoryMetrics getMemoryMetrics() {
        return mMemMetrics;
    }

    public List<String> getAdaptations() {
        return mAdaptations;
    }

	public void startNext() {
		mTimer.start();
		mNextCounter++;
	}

	public void stopNext() {
		mTimer.stop();
	}

	public void startSkip() {
		mTimer.start();
		mSkipCounter++;
	}

	/**
	 * A skip that lands on a solution counts as one result, so the result counter covers both next
	 * calls and successful skips.
	 */
	public void stopSkip(boolean hasMore) {
		mTimer.stop();
		if (hasMore) {
			mResultsCounter++;
        }
	}

	public void startReset() {
		mTimer.start();
		mResetCounter++;
	}

	public void stopReset() {
		mTimer.stop();
	}

	public void incResults() {
		mResultsCounter++;
	}

    /**
     * Adds a batch of results at once, for example 64 rows from one block.
     */
    public void incResults(int numRes) {
        mResultsCounter += numRes;
    }

	public long getResultsCounter() {
		return mResultsCounter;
	}

	public long getNextCounter() {
		return mNextCounter;
	}

	public long getSkipCounter() {
		return mSkipCounter;
	}

	public long getResetCounter() {
		return mResetCounter;
	}
	
	public long getElapsedTime(TimeUnit timeUnit) {
		return mTimer.elapsed(timeUnit);
	}
}
