/*
 * Counts work done against work expected, from any thread, and prints a line through the formatter
 * each time the percentage done moves ahead by the report interval. It always prints once more, at
 * 100, when stopped. Every increment, change of expected work, stage and stop is also forwarded to
 * the optional delegate, so monitors can feed a shared parent reporter. The static factories build
 * variants: a silent shared monitor, one that only prints when stopped, and wrappers that forward
 * increments to another monitor in batches or scaled by a weight. Instances are made through the
 * Builder, or through the protected constructor by subclasses.
 */
package com.selrobex.common.base;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import com.selrobex.common.timer.DurationFormat;

/**
 * A {@link ProgressReporter} that writes the progress of a task as lines of text ("Loading: 45% complete in
 * 00:01:02.003") each time it passes another report interval (a percentage of the expected work), and passes every
 * report on to an optional delegate.
 */
public class ProgressMonitor implements ProgressReporter {

    /**
     * Formats a progress line.
     */
    public interface ProgressFormatter {
        /**
         * The percentage is 0 to 100, and the elapsed time is the milliseconds since the monitor
         * was created.
         */
        String format(String theName, int theProgressPercentage, long theElapsedTime);
    }

    /**
     * The usual line: name, percentage and elapsed time.
     */
    public static class DefaultProgressFormatter implements ProgressFormatter {
        @Override
        public String format(final String theName, final int theProgressPercentage, final long theElapsedTime) {
            // %3d pads the percentage to three characters so successive lines line up.
            return String.format("%s: %3d%% complete in %s", theName, theProgressPercentage, DurationFormat.LONG.format(theElapsedTime));
        }
    }

    /**
     * Has no output, no delegate and a maximum of 0, so it never prints and its percentage is
     * always 0. One instance is shared by every caller of silent(), so its counters add up across
     * all of them.
     */
    private static final ProgressMonitor SILENT_MONITOR = new ProgressMonitor("", 0, null, 100, Optional.empty(), new DefaultProgressFormatter());

    private final String mName;

    /**
     * Atomic because incrementMaxProgress may be called from several threads.
     */
    private final AtomicLong mMaxProgress;

    /**
     * LongAdder keeps frequent concurrent increments cheap; current() sums its cells, and the sum
     * may miss adds that are still in flight.
     */
    private final LongAdder mCurrent = new LongAdder();

    private final PrintStream mOutput;

    private final int mReportIntervalPercent;

    private final Optional<ProgressReporter> mDelegate;

    private final ProgressFormatter mFormatter;

    private final long mStartTime = System.currentTimeMillis();

    /**
     * The percentage at which the last interval line was printed. The compare-and-set in increment
     * lets only one thread print for a given jump.
     */
    private final AtomicLong mLastReported = new AtomicLong(0);

    /**
     * Volatile, so a stage set on one thread is seen by readers on others.
     */
    private volatile String mStage;

    /**
     * Makes stop take effect only once and makes print report 100.
     */
    private volatile boolean mStopped = false;

    protected ProgressMonitor(final String theName, final long theMaxProgress, final OutputStream theOutput,
                              final int theReportIntervalPercent, final Optional<ProgressReporter> theDelegate,
                              final ProgressFormatter theFormatter) {
        mName = theName;
        mMaxProgress = new AtomicLong(theMaxProgress);
        // A plain OutputStream is wrapped in an autoflushing UTF-8 PrintStream, so each line is
        // written at once. A null output means print writes nothing.
        mOutput = theOutput == null ? null
                  : theOutput instanceof PrintStream ? (PrintStream) theOutput : new PrintStream(theOutput, true, StandardCharsets.UTF_8);
        // Clamped to at least 1. With 0, the check in increment would pass on every call and print
        // a line each time.
        mReportIntervalPercent = Math.max(1, theReportIntervalPercent);
        mDelegate = theDelegate == null ? Optional.empty() : theDelegate;
        mFormatter = theFormatter;
        // The delegate's expected work grows by this monitor's at construction, so several
        // monitors sharing one delegate add their totals together.
        mDelegate.ifPresent(theReporter -> theReporter.incrementMaxProgress(theMaxProgress));
    }

    public static Builder builder(final String theName) {
        return new Builder(theName);
    }

    /**
     * Returns a monitor of the given amount of work that writes its progress to the output.
     */
    public static ProgressMonitor create(final String theName, final long theMaxProgress, final PrintStream theOutput) {
        // Uses the Builder defaults: a report interval of 10 percent, the default formatter and no
        // delegate.
        return builder(theName).maxProgress(theMaxProgress).output(theOutput).build();
    }

    /**
     * Returns a monitor that writes and passes on nothing.
     */
    public static ProgressMonitor silent() {
        return SILENT_MONITOR;
    }

    /**
     * Returns a monitor of unknown amount of work that writes to the output only when stopped.
     */
    public static ProgressMonitor minimal(final String theName, final OutputStream theOutput) {
        // With a maximum of 0 the percentage stays 0, so increment never prints and the only line
        // comes from stop, at 100.
        return builder(theName).maxProgress(0).output(theOutput).build();
    }

    /**
     * Returns a formatter that adds the rate of work done per second to the usual line.
     */
    public static ProgressFormatter tpsFormatter(final long theSize) {
        return new DefaultProgressFormatter() {
            @Override
            public String format(final String theName, final int theProgressPercentage, final long theElapsedTime) {
                // Estimates the work done from the percentage. For example, theSize 2,000,000 at
                // 45 percent gives 900,000.
                final long aDone = theSize * theProgressPercentage / 100;
                // Work per millisecond, which is the same figure as thousands per second, hence
                // "K/sec". For example, 900,000 in 3,000 ms gives 300.0.
                final double aRate = theElapsedTime == 0 ? 0 : (double) aDone / theElapsedTime;
                return super.format(theName, theProgressPercentage, theElapsedTime)
                       + String.format(" (%s - %1.1fK/sec)", Numbers.readable(aDone), aRate);
            }
        };
    }

    /**
     * Returns a monitor that passes the increments on to the given one in batches of at least the given size (the
     * rest when stopped), for work counted from many places.
     */
    public static ProgressMonitor newBufferedMonitor(final ProgressMonitor theMonitor, final long theBufferSize) {
        // The wrapper has a maximum of 0, no output and no delegate, so its own counting never
        // prints. It only keeps a local count and feeds the target.
        return new ProgressMonitor(theMonitor.mName, 0, null, 100, Optional.empty(), theMonitor.mFormatter) {
            private final LongAdder mBuffer = new LongAdder();

            @Override
            public void increment(final long theDelta) {
                super.increment(theDelta);
                mBuffer.add(theDelta);
                // With a buffer size of 1,000 and increments of 300, nothing is forwarded until
                // the buffer holds 1,200, which is then forwarded in one call. Whatever the buffer
                // holds at that moment is forwarded, so a batch can exceed theBufferSize.
                if (mBuffer.sum() >= theBufferSize) {
                    theMonitor.increment(mBuffer.sumThenReset());
                }
            }

            @Override
            public void stop() {
                // Forwards only the remainder. The target is not stopped, and mStopped is never
                // set here, so each later call forwards whatever has built up since.
                theMonitor.increment(mBuffer.sumThenReset());
            }
        };
    }

    /**
     * Returns a monitor that passes each increment on to the given one multiplied by the given weight.
     */
    public static ProgressMonitor newMultiplyingMonitor(final ProgressMonitor theMonitor, final long theMultiplier) {
        return new ProgressMonitor(theMonitor.mName, 0, null, 100, Optional.empty(), theMonitor.mFormatter) {
            @Override
            public void increment(final long theDelta) {
                super.increment(theDelta);
                // A multiplier of 8 turns an increment of 3 into 24 on the target, so coarse units
                // of this monitor count as finer units there.
                theMonitor.increment(theDelta * theMultiplier);
            }

            @Override
            public void stop() {
                // Stops the target itself, unlike the buffered variant, so stopping this wrapper
                // ends the shared target monitor.
                theMonitor.stop();
            }
        };
    }

    public String getName() {
        return mName;
    }

    @Override
    public long maxProgress() {
        return mMaxProgress.get();
    }

    @Override
    public long current() {
        return mCurrent.sum();
    }

    @Override
    public String stage() {
        return mStage;
    }

    @Override
    public void stage(final String theStage) {
        mStage = theStage;
        mDelegate.ifPresent(theReporter -> theReporter.stage(theStage));
    }

    @Override
    public void increment(final long theDelta) {
        // The count and the delegate are updated before the percentage check, so a printed line
        // already includes this delta.
        mCurrent.add(theDelta);
        mDelegate.ifPresent(theReporter -> theReporter.increment(theDelta));

        final int aPercent = percentage();
        final long aLast = mLastReported.get();
        // Prints only when the percentage has moved at least one interval past the last printed
        // one and is still below 100, since 100 is left for stop. With an interval of 10, a last
        // value of 20 and a current 34 percent, it prints and sets last to 34, so the next line
        // comes at 44 or more. Lines therefore need not fall on multiples of the interval.
        if (aPercent >= aLast + mReportIntervalPercent && aPercent < 100 && mLastReported.compareAndSet(aLast, aPercent)) {
            print();
        }
    }

    @Override
    public void incrementMaxProgress(final long theDelta) {
        // Raising the maximum can lower the percentage. mLastReported is not lowered, so lines
        // pause until the percentage again passes last plus the interval.
        mMaxProgress.addAndGet(theDelta);
        mDelegate.ifPresent(theReporter -> theReporter.incrementMaxProgress(theDelta));
    }

    /**
     * Returns the percentage of the expected work done, 0 if the amount of work is unknown.
     */
    public int percentage() {
        final long aMax = maxProgress();
        // Uses integer division and caps at 100. For example, 45 done of 200 gives 22, and 250
        // done of 200 gives 100.
        return aMax <= 0 ? 0 : (int) Math.min(100, current() * 100 / aMax);
    }

    public long getElapsedTime() {
        return System.currentTimeMillis() - mStartTime;
    }

    @Override
    public void print() {
        if (mOutput != null) {
            // After stop the line always shows 100, even if less work than expected was counted.
            mOutput.println(mFormatter.format(mName, mStopped ? 100 : percentage(), getElapsedTime()));
        }
    }

    @Override
    public void stop() {
        // Only the first call prints the final line and stops the delegate; later calls do
        // nothing.
        if (!mStopped) {
            mStopped = true;
            print();
            mDelegate.ifPresent(ProgressReporter::stop);
        }
    }

    public static class Builder {

        private final String mName;

        /**
         * A maximum of 0 means unknown, so no interval lines are printed.
         */
        private long mMaxProgress = 0;

        private OutputStream mOutput = null;

        private int mReportIntervalPercent = 10;

        private Optional<ProgressReporter> mDelegate = Optional.empty();

        private ProgressFormatter mFormatter = new DefaultProgressFormatter();

        protected Builder(final String theName) {
            mName = theName;
        }

        public Builder maxProgress(final long theMaxProgress) {
            mMaxProgress = theMaxProgress;
            return this;
        }

        /**
         * Sets where the progress lines are written; {@code null} for nowhere.
         */
        public Builder output(final OutputStream theOutput) {
            mOutput = theOutput;
            return this;
        }

        public Builder reportIntervalPercent(final int thePercent) {
            mReportIntervalPercent = thePercent;
            return this;
        }

        public Builder reportingDelegate(final Optional<? extends ProgressReporter> theDelegate) {
            // The map only widens the Optional's type to ProgressReporter; a null Optional is
            // turned into an empty one.
            mDelegate = theDelegate == null ? Optional.empty() : theDelegate.map(ProgressReporter.class::cast);
            return this;
        }

        public Builder messageFormatter(final ProgressFormatter theFormatter) {
            mFormatter = theFormatter;
            return this;
        }

        public ProgressMonitor build() {
            return new ProgressMonitor(mName, mMaxProgress, mOutput, mReportIntervalPercent, mDelegate, mFormatter);
        }
    }
}
