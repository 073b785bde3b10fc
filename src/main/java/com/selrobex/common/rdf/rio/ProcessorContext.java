/*
 * Tracks how many producer and consumer tasks are running against limits, so callers can decide
 * whether to start or stop one. The shared Global context holds process-wide counters and the
 * shared executor. A Local context keeps its own counters and per-job limits, reports each start
 * and stop to the Global one, and combines both counts in its decisions. Callers pair each started
 * call with a stopped call. In a Local context the local consumer count is instead lowered by
 * mustStopConsumer or reset by willStopAllConsumers.
 */
package com.selrobex.common.rdf.rio;

import com.selrobex.common.util.concurrent.SharedExecutor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import shadow.com.google.common.google.common.base.Preconditions;

public abstract class ProcessorContext {

	/**
	 * Half the available processors, rounded down, but at least 1: 8 processors give 4, and 1
	 * processor gives 1 rather than 0.
	 */
	public static final int DEFAULT_MAX_PARSER_COUNT   =  Math.max(1, Runtime.getRuntime().availableProcessors()/2);
	public static final int DEFAULT_MAX_HANDLER_COUNT  = DEFAULT_MAX_PARSER_COUNT;

    /**
     * Atomic because tasks on the executor may start and stop concurrently.
     */
    protected final AtomicInteger mProducersRunning = new AtomicInteger(0);

    protected final AtomicInteger mConsumersRunning = new AtomicInteger(0);

    /**
     * Not final so that Local can change its limits after construction.
     */
    protected int mMaxProducers;

    protected int mMaxConsumers;

	protected ProcessorContext(final int theMaxProducerCount, final int theMaxConsumerCount) {
		this.mMaxProducers = theMaxProducerCount;
		this.mMaxConsumers = theMaxConsumerCount;
	}

    abstract ExecutorService getExecutor();

	public int maxProducerCount() {

		return mMaxProducers;
	}

	public int maxConsumerCount() {

		return mMaxConsumers;
	}

	public boolean mayStartProducer() {

		return mProducersRunning.get() < maxProducerCount();
	}

	public boolean mayStartConsumer() {

		return mConsumersRunning.get() < maxConsumerCount();
	}

	/**
	 * Strictly greater, so a count equal to the limit keeps every consumer running.
	 */
	public boolean mustStopConsumer() {

		return mConsumersRunning.get() > maxConsumerCount();
	}

	public int startedProducer() {

		return mProducersRunning.incrementAndGet();
	}

	public int startedConsumer() {

		return mConsumersRunning.incrementAndGet();
	}

	public int stoppedProducer() {

		return mProducersRunning.decrementAndGet();
	}

	public void stoppedConsumer() {

		mConsumersRunning.decrementAndGet();
	}

	int getRunningProducers() {

		return mProducersRunning.get();
	}

	int getRunningConsumers() {

		return mConsumersRunning.get();
	}

    /**
     * Global.INSTANCE reads this field when Global is first initialized on the first shared()
     * call, after this class's static fields are set.
     */
    private static final ExecutorService EXECUTOR = SharedExecutor.get();

	public static ProcessorContext shared() {

        return Global.INSTANCE;
    }

    private static final class Global extends ProcessorContext {

        private final ExecutorService mExecutor;

        private static final ProcessorContext INSTANCE = new Global(EXECUTOR, DEFAULT_MAX_PARSER_COUNT, DEFAULT_MAX_HANDLER_COUNT);

        public Global(final ExecutorService theExecutor, final int theMaxParserCount, final int theMaxHandlerCount) {
            super(theMaxParserCount, theMaxHandlerCount);
            this.mExecutor = theExecutor;
        }

        @Override
        public ExecutorService getExecutor() {
            return mExecutor;
        }
    }

    static final class Local extends ProcessorContext {

        private final ProcessorContext mGlobal;
        /**
         * Counts consumers that really started and have not yet called stoppedConsumer;
         * willStopAllConsumers does not reset it, and mustStopConsumer does not decrement it.
         */
        private final AtomicInteger mActualConsumers = new AtomicInteger(0);
        private boolean mResizeConsumers = true;

        public Local(final ProcessorContext theDelegate) {
            // Starts unlimited, so until the setters are called only the global limits apply
            // through maxProducerCount and maxConsumerCount.
            super(Integer.MAX_VALUE, Integer.MAX_VALUE);
            this.mGlobal = theDelegate;
        }

        public void setMaxProducers(int theMaxProducers) {
            this.mMaxProducers = theMaxProducers;
        }

        public void setMaxConsumers(int theMaxConsumers) {
            Preconditions.checkState(theMaxConsumers > 0, "Must have at least one consumer");
            this.mMaxConsumers = theMaxConsumers;
        }

        public void setResizeConsumers(boolean theResizeConsumers) {
            this.mResizeConsumers = theResizeConsumers;
        }

        @Override
        public ExecutorService getExecutor() {
            return mGlobal.getExecutor();
        }
        @Override
        public int maxProducerCount() {
            return Math.min(mGlobal.maxProducerCount(), mMaxProducers);
        }

        @Override
        public int maxConsumerCount() {

            // Takes the smaller of the global and local limits, then raises it to at least 1: a
            // global 4 and a local 2 give 2.
            return Math.max(1, Math.min(mGlobal.maxConsumerCount(), mMaxConsumers));
        }

        public boolean mayStartProducer() {

            assert mMaxProducers > 0 : "Must be configured to start a single producer thread";

            final int localProds = mProducersRunning.get();

            // The first producer ignores the global limit, so a job is never left without work
            // while other jobs fill the pool.
            if (localProds == 0) {
                //We have to launch at least one producer, if there's enough work
                return true;
            }

            // Compares against the raw local limit, and the global context must also have room.
            return localProds < mMaxProducers && mGlobal.mayStartProducer();
        }

        public boolean cannotStartProducer() {

            // Covers the case that mayStartProducer lets through: this job has no producer and the
            // global limit is already reached.
            return mProducersRunning.get() == 0 && !mGlobal.mayStartProducer();
        }

        public boolean mayStartConsumer() {

            final int consumerCount = mConsumersRunning.get();

            // With resizing on and 3 producers running, the limit is 3; with 0 producers running
            // it is 1.
            final int localConsLimit = mResizeConsumers
                                       ? Math.max(1, mProducersRunning.get()) //we can only start a new consumer with a new producer
                                       : maxConsumerCount();

            assert localConsLimit >= 1 : "Must have at least one consumer";

            // The first consumer ignores the global limit, so output from running producers is
            // still consumed.
            return consumerCount < localConsLimit && (consumerCount == 0 || mGlobal.mayStartConsumer());
        }

        public boolean mustStopConsumer() {

            final int consumerCount = mConsumersRunning.get();

            // Without resizing, consumers are capped by both the configured maximum and the
            // effective producer limit.
            final int localConsLimit = mResizeConsumers
                                       ? Math.max(1, mProducersRunning.get()) //no point in having more consumers than active producers
                                       : Math.min(mMaxConsumers, maxProducerCount()); //if we're not re-sizing, don't have more consumers than producers

            assert localConsLimit >= 1 : "Must have at least one consumer";

            // With resizing, 3 consumers and 2 producers give a limit of 2, so one consumer stops;
            // a single consumer never stops for global pressure.
            final boolean doStop = consumerCount > localConsLimit || //stop consumers which are no longer needed (should normally be just one)
                                   consumerCount > 1 && mGlobal.mustStopConsumer(); //stop any consumer if there are too many in total

            if (doStop) {

                //possible race condition if two threads are calling this at the same time, but not an issue.

                return mConsumersRunning.compareAndSet(consumerCount, consumerCount - 1);
            }

            return false;
        }

        /**
         * To be called BEFORE all consumers are stopped, so that new sources of producers don't stay there for ever.
         */
        public void willStopAllConsumers() {
            // Zeroes only the local count; the global count and mActualConsumers are still lowered
            // by stoppedConsumer as each consumer ends.
            mConsumersRunning.set(0);
        }

        public int startedProducer() {

            // The global count rises first so other jobs see this producer; the local count is
            // what is returned.
            mGlobal.startedProducer();
            return mProducersRunning.incrementAndGet();
        }

        public int startedConsumer() {

            mGlobal.startedConsumer();
            // Both local counters rise here, while mustStopConsumer and willStopAllConsumers later
            // lower only mConsumersRunning.
            mActualConsumers.getAndIncrement();
            return mConsumersRunning.incrementAndGet();
        }

        public int stoppedProducer() {

            mGlobal.stoppedProducer();
            return mProducersRunning.decrementAndGet();
        }

        public void stoppedConsumer() {

            // Lowers the real-consumer count and the global count but not mConsumersRunning, which
            // mustStopConsumer already lowered.
            mActualConsumers.decrementAndGet();

            assert (mActualConsumers.get() < mGlobal.getRunningConsumers()) : "Should always be smaller than the global tracker";

            mGlobal.stoppedConsumer();
        }
    }
}
