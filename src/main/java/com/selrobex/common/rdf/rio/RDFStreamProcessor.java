/*
 * Parses RDF streams into batches of statements and hands them to statement handlers, or to a pull
 * iterator when no handler factory is set. Small streams, or streams arriving when no parser can
 * start, are parsed on the calling thread. Other streams go to a largest-first queue that producer
 * workers drain, filling reusable StatementList batches into a bounded work queue. Consumer
 * workers take those batches, call their own handler, and return the lists to an idle pool.
 * Identity sentinels end one or all consumers. Configuration must precede the first add, and
 * process, processSilently or iteration close the loader to further streams.
 */
package com.selrobex.common.rdf.rio;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Numbers;
import com.selrobex.common.base.ProgressMonitor.DefaultProgressFormatter;
import com.selrobex.common.base.ProgressReporter;
import com.selrobex.common.base.ReportIntervalCounter;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.collect.BoundedBuffer;
import com.selrobex.common.dataexporter.TextTabularOutput;
import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.util.concurrent.ExecutionGroup;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.impl.ImmutableNamespaces;
import com.drasator.stark.io.AbstractRDFHandler;
import com.drasator.stark.io.InvalidRDF;
import com.drasator.stark.io.RDFHandlerException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.base.Stopwatch;
import shadow.com.google.common.google.common.collect.AbstractIterator;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.primitives.Longs;

import static com.selrobex.common.base.Disposables.markCreated;
import static com.selrobex.common.base.Disposables.markReleased;
import static com.selrobex.common.base.ProgressMonitor.builder;
import static com.selrobex.common.rdf.rio.ProcessorContext.shared;
import static com.selrobex.common.rdf.rio.RDFStreams.EMPTY;
import static com.selrobex.common.rdf.rio.RDFStreams.formatParseException;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static shadow.com.google.common.google.common.base.Preconditions.checkState;
import static shadow.com.google.common.google.common.base.Throwables.getRootCause;
import static shadow.com.google.common.google.common.base.Throwables.throwIfInstanceOf;
import static shadow.com.google.common.google.common.collect.Queues.newArrayBlockingQueue;

/**
 * <p>
 * An entry point for loading RDF streams to a RDF handler.
 * </p>
 */
public final class RDFStreamProcessor {

	// Report every 1mil statements processed
	private final ReportIntervalCounter mReportInterval = new ReportIntervalCounter(1_000_000);

	private static final Logger LOGGER = LoggerFactory.getLogger(RDFStreamProcessor.class);

	/**
	 * Per-processor context built from the one passed in; its counters and limits decide when a
	 * producer or consumer may start or must stop.
	 */
	private final ProcessorContext.Local mContext;

	/**
	 * Built lazily by getLoadManager; its constructor captures the cancel check, handler factory,
	 * progress reporter and worker counts current at that moment, so settings changed afterwards
	 * do not reach it.
	 */
	private ConcurrentLoadManager mLoadManager;

	/**
	 * When null, the manager runs in iteration mode: every stream is queued for producers, no
	 * consumers start, and a namespace latch is created.
	 */
	private RDFStatementHandler.Factory mConsumerFactory;

	/**
	 * Invoked once, by the manager constructor, to obtain the reporter used for the whole load.
	 */
	private Supplier<ProgressReporter> mProgressReporterSupplier;
	private RDFNamespaceHandler mNamespaceHandler;
	private CancelCheck mCancelCheck;

	/**
	 * Stack trace of where this processor was built, captured only when debug logging is on and
	 * logged with every loading error.
	 */
	private final Exception mCreatedTrace = LOGGER.isDebugEnabled() ? new Exception() : null;

	// Streams shorter than this are parsed on the calling thread
	static final long SYNC_UPDATE_LIMIT = 65_536L;

	public static RDFStreamProcessor create(ProcessorContext cxt) {
		return new RDFStreamProcessor(cxt);
	}

	/**
	 * Builds a processor on the shared context with a NamespaceCollector and no statement handler
	 * factory, so all streams are queued to producer threads. The returned iterator reads batches
	 * straight from the work queue, and its namespaces() cast of the handler relies on this
	 * collector.
	 */
	public static StatementIterator iteration(List<RDFStream> theStreams) {
		RDFStreamProcessor aProcessor = create(shared()).handler(new NamespaceCollector()).add(theStreams);
		return aProcessor.getLoadManager().iteration();
	}

	/**
	 * Defaults are a silent reporter, a no-op namespace handler and a cancel check that never
	 * cancels.
	 */
	private RDFStreamProcessor(ProcessorContext ctx) {
		mProgressReporterSupplier = () -> ProgressReporter.SILENT;
		mNamespaceHandler = (prefix, uri) -> {
		};
		mCancelCheck = CancelCheck.DUMMY;

		mContext = new ProcessorContext.Local(ctx);
	}

	/**
	 * Creates the manager on first call and reuses it afterwards; pause, resume and cancel do
	 * nothing until something has created it.
	 */
	private ConcurrentLoadManager getLoadManager() {
		if (mLoadManager == null) {
			mLoadManager = new ConcurrentLoadManagerImpl();
		}
		return mLoadManager;
	}

	@VisibleForTesting
	int activeConsumers() {
		return getLoadManager().activeConsumers();
	}

	public RDFStreamProcessor handler(RDFStatementHandler.Factory theHandler) {
		mConsumerFactory = theHandler;
		return this;
	}

	public RDFStreamProcessor handler(RDFNamespaceHandler theNamespaceHandler) {
		mNamespaceHandler = theNamespaceHandler;
		return this;
	}

	public RDFStreamProcessor check(CancelCheck theCheck) {
		mCancelCheck = theCheck;
		return this;
	}

	/**
	 * A null stream leaves the current reporter in place. The existing reporter is fetched now and
	 * becomes the delegate of the new monitor, which is only built when the manager calls the
	 * supplier. Its maximum progress starts at zero and grows by the length of each queued stream.
	 */
	public RDFStreamProcessor monitorOutput(OutputStream theStream) {
		if (theStream == null) {
			return this;
		}

		// If there's already a monitor in place (if this method is called multiple times)
		// then pull the current monitor out of the supplier
		ProgressReporter reporter = mProgressReporterSupplier.get();
		mProgressReporterSupplier = () -> {
			return builder("Parsing triples").maxProgress(0).output(theStream).reportIntervalPercent(1).reportingDelegate(Optional.of(reporter)).messageFormatter(new DefaultProgressFormatter() {
				@Override
				public String format(String theName, int theProgressPercentage, long theElapsedTime) {

					// Count and time come from the shared 1,000,000-statement report counter that
					// putList advances.
					long aTripleCount = mReportInterval.getCount();
					long aTime = mReportInterval.getElapsedTime();
					// The zero check keeps the speed from becoming infinite or NaN; for example
					// 2,000,000 triples over an elapsed value of 1,000 gives 2000.0.
					float aSpeed = aTime == 0 ? 0 : (float) aTripleCount / aTime;

					String aFormat = " (%s triples - %1.1fK triples/sec)";
					return super.format(theName, theProgressPercentage, theElapsedTime) + String.format(aFormat, Numbers.readable(aTripleCount), aSpeed);
				}
			}).build();
		};

		return this;
	}

	public RDFStreamProcessor monitorOutput(ProgressReporter reporter) {
		mProgressReporterSupplier = () -> reporter;
		return this;
	}

	/**
	 * The manager sizes its idle-list pool from these counts when it is created, so call this
	 * before the first add.
	 */
	public RDFStreamProcessor maxParsers(int count) {
		mContext.setMaxProducers(count);
		return this;
	}

	public RDFStreamProcessor maxHandlers(int count) {
		mContext.setMaxConsumers(count);
		return this;
	}

	public RDFStreamProcessor resizeHandlers(boolean value) {
		mContext.setResizeConsumers(value);
		return this;
	}

	/**
	 * May parse the stream synchronously on the calling thread, in which case this call blocks
	 * until the stream is handled and any error is recorded rather than thrown.
	 */
	public RDFStreamProcessor add(RDFStream theStream) {
		getLoadManager().add(theStream);
		return this;
	}

	public RDFStreamProcessor add(Iterable<RDFStream> theStreams) {
		ConcurrentLoadManager aLoadManager = getLoadManager();
		for (RDFStream aStream : theStreams) {
			aLoadManager.add(aStream);
		}
		return this;
	}

	/**
	 * Returns the stream's own error, otherwise the pipeline-wide error stored under EMPTY,
	 * otherwise null.
	 */
	public Throwable getException(RDFStream theStream) {
		return getLoadManager().getException(theStream);
	}

	/**
	 * Takes the first exception in the map's iteration order and unwraps one level of
	 * RDFHandlerException. IOException, InvalidRDF and CancellationException are rethrown as they
	 * are, and anything else becomes an InvalidRDF with the message and positions -1, -1.
	 */
	public void process() throws InvalidRDF, IOException {
		Map<RDFStream, Exception> aExceptions = processSilently();
		if (!aExceptions.isEmpty()) {
			Throwable e = aExceptions.values().iterator().next();
			if (e instanceof RDFHandlerException && e.getCause() != null) {
				e = e.getCause();
			}
			throwIfInstanceOf(e, IOException.class);
			throwIfInstanceOf(e, InvalidRDF.class);
			throwIfInstanceOf(e, CancellationException.class);
			// TODO: improve line/col resolution
			throw new InvalidRDF(e.getMessage(), -1, -1);
		}
	}

	/**
	 * Closes the loader to new streams and waits for the consumers; the result is the manager's
	 * own exception map, empty when every stream loaded.
	 */
	public Map<RDFStream, Exception> processSilently() {
		checkState(mConsumerFactory != null, "No handler provided");
		return getLoadManager().processAndWait();
	}

	public void pause() {
		if (mLoadManager != null) {
			mLoadManager.pause();
		}
	}

	public void resume() {
		if (mLoadManager != null) {
			mLoadManager.resume();
		}
	}

	public void cancel(String theCause) {
		if (mLoadManager != null) {
			mLoadManager.cancel(theCause);
		}
	}

	/**
	 * Contract between the worker classes and the loader: batch exchange, stream hand-out, error
	 * bookkeeping and lifecycle control.
	 */
	private interface ConcurrentLoadManager {
		void putList(StatementList theList) throws InterruptedException;
		void add(RDFStream theStream);
		StatementList takeList() throws InterruptedException;
		void returnList(StatementList theList) throws InterruptedException;
		StatementList newList(RDFStream theStream) throws InterruptedException;
		RDFStream nextStream();
		void setException(RDFStream theStream, Exception theException);
		boolean isException(RDFStream theStream);
		Throwable getException(RDFStream theStream);
		void handleNamespace(String prefix, String uri);
		Map<RDFStream, Exception> processAndWait();
		StatementIterator iteration();
		void incrementProgress(long theProgress);
		void pause();
		void resume();
		void cancel(String theCause);
		void cancelAsync(String theCause);
		@VisibleForTesting
		int activeConsumers();
	}

	@SuppressWarnings("serial")
	private class ConcurrentLoadManagerImpl implements ConcurrentLoadManager {

	    /**
	     * With a handler factory set, once this many streams are queued every further add is
	     * parsed on the calling thread.
	     */
	    private static final int MAX_STREAM_CAPACITY = 32;

        /**
         * Bounds the work queue, so producers wait once 16 batches are pending. It is also the
         * initial capacity of the unbounded stream priority queue.
         */
        private static final int MAX_QUEUE_CAPACITY = 16;

		/**
		 * Ordered by descending length, so the largest queued stream is parsed first.
		 */
		private final BlockingQueue<RDFStream> mStreams;
		private final BoundedBuffer<StatementList> mWorkQueue = new BoundedBuffer<>(MAX_QUEUE_CAPACITY);
		/**
		 * Pool of emptied lists for reuse, sized for the work-queue bound plus one list in hand
		 * per producer and consumer.
		 */
		private final BlockingQueue<StatementList> mIdleQueue;

		/**
		 * Errors keyed by stream; EMPTY holds errors not tied to a stream, and ConcurrentHashMap
		 * rejects null keys, so EMPTY stands in for them.
		 */
		private final ConcurrentMap<RDFStream, Exception> mExceptions = new ConcurrentHashMap<>();

		/**
		 * Set by stopAcceptingWork; afterwards add fails and the last producer to finish sends
		 * STOP_ALL_CONSUMERS.
		 */
		private volatile boolean mClosed = false;
		/**
		 * Exists only in iteration mode. It is released on the first batch put, on any error, when
		 * a producer finishes, or when the iterator closes, and namespaces() waits on it.
		 */
		private final CountDownLatch mNamespaceLatch;

		private final ProgressReporter mMonitor;
		private final Stopwatch logElapsedTime = Stopwatch.createStarted();

		private final ExecutionGroup mConsumerGroup;
		private final ExecutionGroup mProducerGroup;

		/**
		 * One cancellation point shared by every producer, so cancelling it stops all parsing.
		 */
		private final CancellationPoint mProducerCancellation;

		private ConcurrentLoadManagerImpl() {
			LOGGER.debug("Loader initialized with {} max parsers and {} max handlers", mContext.maxProducerCount(), mContext.maxConsumerCount());

			this.mProducerCancellation = CancellationPoint.forCancelCheck("RDF parser", mCancelCheck);

			// Comparing s2 to s1 reverses the order: with lengths 10 and 500 queued, 500 is polled
			// first.
			this.mStreams = new PriorityBlockingQueue<>(MAX_QUEUE_CAPACITY, (s1, s2) -> Longs.compare(s2.length(), s1.length()));
			this.mIdleQueue = new ArrayBlockingQueue<>(MAX_QUEUE_CAPACITY + mContext.maxProducerCount() + mContext.maxConsumerCount());
			// If we have a statement handler then we won't collect and return namespaces
			this.mNamespaceLatch = mConsumerFactory != null ? null : new CountDownLatch(1);
			// Separate groups let processAndWait wait on consumers alone and cancel wait on each
			// group in turn.
			this.mConsumerGroup = ExecutionGroup.concurrent(mContext.getExecutor());
			this.mProducerGroup = ExecutionGroup.concurrent(mContext.getExecutor());
			this.mMonitor = mProgressReporterSupplier.get();
		}

		public int activeConsumers() {
			return mContext.getRunningConsumers();
		}

		/**
		 * Starts consumers until the context refuses; none are started in iteration mode.
		 */
		private void startConsumers() {
			if (mConsumerFactory != null) {
				while (mContext.mayStartConsumer()) {
					startConsumer();
				}
			}
		}

		/**
		 * Sends one STOP_ONE_CONSUMER per consumer the context says must stop; each sentinel ends
		 * exactly one consumer. The put can wait while the work queue is full.
		 */
		private void stopConsumers() {
			if (mConsumerFactory != null) {
				while (mContext.mustStopConsumer()) {
					LOGGER.debug("Finishing a consumer, remaining {}", mContext.getRunningConsumers());
					mWorkQueue.putUninterruptibly(STOP_ONE_CONSUMER);
				}
			}
		}

		/**
		 * Synchronized with processAndWait so a stream cannot slip in while the loader is closing.
		 * A stream counts as small only for a known positive length below 65,536; for example
		 * 40,000 is parsed directly and 100,000 is queued. A length of zero or less is never
		 * small.
		 */
		public synchronized void add(RDFStream theStream) {
			checkState(!mClosed, "Already closed");

			long length = theStream.length();
			boolean small = length > 0 && length < SYNC_UPDATE_LIMIT;

			if (mConsumerFactory != null &&
			    (small ||
			     mStreams.size() >= MAX_STREAM_CAPACITY ||
			     mContext.cannotStartProducer())) {

				// If the number of parsers is limited, process it on the calling thread.
				// If it is small - also directly to prevent the overhead of empty statement list creation
				LOGGER.debug("Processing RDFStream on the calling thread");
				parseDirectly(theStream);

			} else {
				mStreams.add(theStream);
				// Only queued streams add to the progress maximum; direct parses report no byte
				// progress.
				mMonitor.incrementMaxProgress(theStream.length());
				// Consumers are started only alongside a new producer. Locked with a finishing
				// producer, which starts one for this stream if it is queued before that one stops.
				synchronized (mStreams) {
					if (mContext.mayStartProducer()) {
						startProducer();
						startConsumers();
					}
				}
			}
		}

		/**
		 * Each direct parse gets a fresh handler, which DirectProducer finishes at end of input.
		 * Any parse error is recorded against the stream, and the stream is closed in every case.
		 */
		private void parseDirectly(RDFStream theStream) {
			RDFStatementHandler aStmtHandler = mConsumerFactory.create();
			DirectProducer aProducer = new DirectProducer(this, theStream, aStmtHandler);
			try {
				theStream.parse(aProducer);
			} catch (Exception e) {
				setException(theStream, e);
			} finally {
				AutoCloser.close(err -> LOGGER.error("Unexpected error when closing an RDF stream"), theStream);
			}
		};

		/**
		 * Returns a list of parsed statements for processing
		 *
		 * @return a filled to capacity array of statements
		 * @throws InterruptedException
		 */
		public StatementList takeList() throws InterruptedException {
			// Waits on the work queue and may return one of the stop sentinels instead of a real
			// batch.
			return mWorkQueue.take();
		}

		/**
		 * Sentinels are not counted; real batches advance the report counter, and each crossing of
		 * the 1,000,000-statement interval logs stats and prints the monitor. The put waits when
		 * 16 batches are already queued.
		 */
		public void putList(StatementList theList) throws InterruptedException {
			assert theList != null;
			assert (theList == STOP_ALL_CONSUMERS || theList.mSize > 0);
			if (theList != STOP_ALL_CONSUMERS) {
				if (mReportInterval.increment(theList.mSize)) {
					logStats();
					mMonitor.print();
				}
			}
			this.mWorkQueue.put(theList);

			if (mNamespaceLatch != null) {
				// Namespaces have just arrived
				mNamespaceLatch.countDown();
			}
		}

		/**
		 * If the pool is full and producers are still running, it retries with a 50 ms wait;
		 * otherwise the list is dropped for garbage collection.
		 */
		public void returnList(StatementList theList) throws InterruptedException {
			if (!mIdleQueue.offer(theList) && mContext.getRunningProducers() > 0) {
				// Idle queue capacity is big enough so there should never be unbounded block
				mIdleQueue.offer(theList, 50, MILLISECONDS);
			}
		}

		/**
		 * Reuses a pooled list when one is available, else allocates a 10,000-slot list; reset
		 * binds it to the stream and empties it.
		 */
		public StatementList newList(RDFStream theStream) {
			StatementList aList = mIdleQueue.poll();
			if (aList == null) {
				aList = new StatementList();
			}

			aList.reset(theStream);
			return aList;
		}

		/**
		 * Reads the handler field at call time and may be called from several producer threads at
		 * once.
		 */
		public void handleNamespace(String prefix, String uri) {
			mNamespaceHandler.handleNamespace(prefix, uri);
		}

		public RDFStream nextStream() {
			return mStreams.poll();
		}

		/**
		 * Parse-type root causes are logged without a stack trace. A null stream is stored under
		 * EMPTY, and a later error for the same stream replaces the earlier one. A root cause of
		 * CancellationException or Error stops the entire pipeline.
		 */
		public void setException(RDFStream theStream, Exception theException) {
			String aMsg = formatParseException(theStream, theException);
			Throwable aCause = getRootCause(theException);
			if (aCause instanceof FileNotFoundException || aCause instanceof InvalidRDF || aCause instanceof CancellationException) {
				// Only log the exception message for parser errors
				LOGGER.warn("Error during loading {}", aMsg);
			} else {
				LOGGER.warn("Error during loading {}", aMsg, theException);
			}

			if (mCreatedTrace != null) {
				LOGGER.warn("Parse process creator: ", mCreatedTrace);
			}

			if (mNamespaceLatch != null) {
				// Let the statement or namespace consumers know that no namespaces will be consumed
				mNamespaceLatch.countDown();
			}

			mExceptions.put(theStream != null ? theStream : EMPTY, theException);

			// Stop the entire pipeline to avoid creating empty streams
			if(aCause instanceof CancellationException || aCause instanceof Error) {
				stopAll(aCause.getMessage());
			}
		}

		private void setException(Exception theException) {
			setException(EMPTY, theException);
		}

		/**
		 * True when this stream failed or any pipeline-wide error exists, so a single EMPTY entry
		 * stops every producer at its next flush.
		 */
		public boolean isException(RDFStream theStream) {
			return mExceptions.containsKey(theStream) || mExceptions.containsKey(EMPTY);
		}

		/**
		 * The EMPTY lookup is evaluated even when the stream has its own entry; the result is null
		 * when neither exists.
		 */
		public Throwable getException(RDFStream theStream) {
			return mExceptions.getOrDefault(theStream, mExceptions.get(EMPTY));
		}

		@Override
		public void pause() {
			mWorkQueue.pause();
		}

		@Override
		public void resume() {
			mWorkQueue.resume();
		}

		public void incrementProgress(long theProgress) {
			mMonitor.increment(theProgress);
		}

		/**
		 * The context counter is raised before the task is submitted; each producer runs
		 * mProducerFinishedTask when its loop exits.
		 */
		private void startProducer() {
			int running = mContext.startedProducer();

			ProducerThread aProducer = new ProducerThread(this, mProducerFinishedTask, mProducerCancellation);
			LOGGER.debug("Starting producer " + running);
			mProducerGroup.add(aProducer);
		}

		/**
		 * Each consumer owns a handler from the factory, and stoppedConsumer decrements the
		 * context count when it exits.
		 */
		private void startConsumer() {
			int running = mContext.startedConsumer();
			LOGGER.debug("Starting consumer " + running);
			Consumer aConsumer = new Consumer(this, mContext::stoppedConsumer, mConsumerFactory.create());
			mConsumerGroup.add(aConsumer);
		}

		/**
		 * One sentinel is enough because every consumer that takes it puts it back, so it reaches
		 * all consumers and stays visible to later takers.
		 */
		private void stopAllConsumers() {
			mContext.willStopAllConsumers();
			mWorkQueue.putUninterruptibly(STOP_ALL_CONSUMERS);

			// Allow garbage collection of statement lists
			// Don't block though as it may interfere with cancellation
			mIdleQueue.clear();
		}

		/**
		 * Runs once per producer exit. Holding the mStreams lock while deciding, it starts a
		 * replacement producer if streams remain, so a stream added during the exit is not left
		 * unparsed. It then ends all consumers when the loader is closed and this was the last
		 * producer, or when parsing was cancelled, and otherwise trims consumers to the context's
		 * limit.
		 */
		private final Runnable mProducerFinishedTask = new Runnable() {
			@Override
			public void run() {
				final int aProducersRunning;
				synchronized (mStreams) {
					// A stream queued after this producer found none left started no producer of its
					// own; one is started for it before this one stops counting.
					if (!mStreams.isEmpty() && !mProducerCancellation.isCancelled()) {
						startProducer();
					}
					aProducersRunning = mContext.stoppedProducer();
				}
				LOGGER.debug("Producer finished, remaining {}", aProducersRunning);

				if (mNamespaceLatch != null) {
					// At this point we know for sure that there aren't any namespaces
					mNamespaceLatch.countDown();
				}

				assert aProducersRunning >= 0;
				if ((aProducersRunning == 0 && mClosed) || mProducerCancellation.isCancelled()) {
					stopAllConsumers();
				} else {
					stopConsumers();
				}
			}
		};

		/**
		 * Logs queue sizes at most once every ten minutes, and only at debug level.
		 */
		private void logStats() {
			if (LOGGER.isDebugEnabled() && logElapsedTime.elapsed(TimeUnit.SECONDS) > 10 * 60) {
				logElapsedTime.reset().start();
				LOGGER.debug(String.format("Queue size: %,d Idle size: %,d (P=%d C=%d)", mWorkQueue.size(), mIdleQueue.size(),
				                           mContext.getRunningProducers(), mContext.getRunningConsumers()));
			}
		}

		/**
		 * With no producer running, consumers are told to stop now; otherwise the last producer to
		 * finish does it.
		 */
		private void stopAcceptingWork() {
			mClosed = true;
			if (mContext.getRunningProducers() == 0) {
				stopAllConsumers();
			}
		}

		/**
		 * Synchronized with add. Errors raised while waiting are recorded under EMPTY and returned
		 * in the same map.
		 */
		public synchronized Map<RDFStream, Exception> processAndWait() {
			try {
				stopAcceptingWork();

				mConsumerGroup.executeAndWait();

				logStats();

				mMonitor.stop();
			} catch (Exception e) {
				setException(e);
			}

			return mExceptions;
		}

		void cancelQuietly() {
			cancel("Execution has been cancelled");
		}

		/**
		 * putIfAbsent ensures only the first cancellation records an error and stops the pipeline;
		 * a null cause gives the message "Processing canceled".
		 */
		public void cancelAsync(String theCause) {
			stopAcceptingWork();
			// not sure if we should be filling the stream map or not...
			String aMsg = theCause == null ? "Processing canceled" : theCause;
			Exception prevException = mExceptions.putIfAbsent(EMPTY, new CancellationException(aMsg));
			if (prevException == null) {
				LOGGER.debug("Canceling the concurrent RDF load manager, waiting for all producers and consumers to stop");
				stopAll(theCause);
			}
		}

		/**
		 * Cancels producers, discards pending and pooled batches, then posts STOP_ALL_CONSUMERS so
		 * consumers and the iterator both end.
		 */
		private void stopAll(String cause) {
			mProducerCancellation.cancel(cause);
			mWorkQueue.clear();
			mIdleQueue.clear();
			mWorkQueue.putUninterruptibly(STOP_ALL_CONSUMERS);
		}

		@Override
		public void cancel(String theCause) {
			// Blocks until both worker groups return; CancellationException is expected here, and
			// other errors are only logged at debug level.
			cancelAsync(theCause);
			waitSilently(mProducerGroup, "producers");
			waitSilently(mConsumerGroup, "consumers");
		}

		private void waitSilently(ExecutionGroup group, String theTask) {
			try {
			    group.executeAndWait();
			} catch (CancellationException e) {
				// Cancellation is expected
			} catch (Exception t) {
				LOGGER.debug("Error while waiting for RDF " + theTask + " to stop on cancel",  t);
			}
		}

		/**
		 * Closes the loader to new streams; the iterator takes the consumer's place, so it relies
		 * on no consumers having been started.
		 */
		public StatementIterator iteration() {
			stopAcceptingWork();
			return new StmtIter();
		}

		/**
		 * Single-threaded reader of the work queue; its mClosed shadows the manager's field.
		 */
		private final class StmtIter extends AbstractIterator<Statement> implements StatementIterator {

			private StatementList mList;

			/**
			 * Starts exhausted, so the first computeNext call fetches a batch.
			 */
			private Iterator<Statement> mIter = ImmutableSet.<Statement>of().iterator();

			private boolean mClosed = false;

			private StmtIter() {
				markCreated(this);
			}

			@Override
			public void close() {
				markReleased(this);

				if (!mClosed) {
					cancelQuietly();
					mClosed = true;
					// Make sure we don't block while waiting for the namespaces
					mNamespaceLatch.countDown();
				}
			}

			/**
			 * Throws the first recorded exception wrapped, with every other recorded exception
			 * attached as suppressed.
			 */
			private void checkException() {
				if (mClosed) {
					throw new IllegalStateException("Closed iteration");
				}
				if (!mExceptions.isEmpty()) {
                    Iterator<Exception> exceptionIterator = mExceptions.values().iterator();
                    Exception firstException = exceptionIterator.next();
				    RDFStreamProcessorException rspe = new RDFStreamProcessorException(firstException.getClass()
							.getSimpleName() + " processing RDF stream: " + firstException.getMessage(), firstException);
					while (exceptionIterator.hasNext()) {
					    rspe.addSuppressed(exceptionIterator.next());
					}
					throw rspe;
				}
			}

			@Override
			public Statement computeNext() {
				try {
					if (!mIter.hasNext()) {
						if (mList != null) {
							returnList(mList);
						}
						mList = mWorkQueue.take();
						if (mList == STOP_ALL_CONSUMERS) {
							checkException();
							return endOfData();
						}
						mIter = ArrayUtil.iterator(mList.statements(), 0, mList.size());
					}

					checkException();

					Statement aStmt = mIter.next();
					if (mList.getContext() != null) {
						aStmt = Values.statement(aStmt.subject(), aStmt.predicate(), aStmt.object(), mList.getContext());
					}
					return aStmt;
				} catch (Exception e) {
					throwIfInstanceOf(e, RuntimeException.class);
					throw new RuntimeException(e);
				}
			}

			@Override
			public Namespaces namespaces() {
				try {
					mNamespaceLatch.await();
					return new ImmutableNamespaces(((NamespaceCollector) mNamespaceHandler).namespaces());
				} catch (InterruptedException e) {
					throw new RuntimeException();
				}
			}
		}
	}

	private static class RDFStreamProcessorException extends RuntimeException {
        RDFStreamProcessorException(String message, Throwable cause) {
            super(message, cause);
        }
	}

	/**
	 * The final task runs even when work() throws, so producer and consumer counts are always
	 * brought back down.
	 */
	private abstract static class Worker implements Callable<Void> {

		protected final ConcurrentLoadManager mManager;
		private final Runnable mFinalTask;

		public Worker(ConcurrentLoadManager theManager, Runnable theFinalTask) {
			mManager = theManager;
			mFinalTask = theFinalTask;
		}

		@Override
		public Void call() {
			try {
				work();
			} finally {
				if (mFinalTask != null) {
					mFinalTask.run();
				}
			}
			return null;
		}

		protected abstract void work();
	}

	/**
	 * Polls streams until the queue is empty. A CancellationException ends the loop, other
	 * failures are recorded and the loop moves on, and each stream is closed after its parse.
	 */
	private static class ProducerThread extends Worker {

		private final CancellationPoint mCancel;

		private ProducerThread(ConcurrentLoadManager mManager, Runnable theFinalTask, CancellationPoint theCancel) {
			super(mManager, theFinalTask);

			mCancel = theCancel;
		}

		@Override
		protected void work() {
			while (true) {
				RDFStream aStream = null;

				try {
					aStream = mManager.nextStream();
					if (aStream == null) {
						return;
					}

					LOGGER.debug("Start parsing {}", aStream.getName());

					Producer aProducer = new Producer(mManager, aStream, mCancel);
					aStream.parse(aProducer);

					LOGGER.debug("Finished parsing {}", aStream.getName());
				} catch (Exception e) {
					mManager.setException(aStream, e);
					if (e instanceof CancellationException) {
						return;
					}
				} catch (Throwable e) {
					mManager.setException(aStream, new RuntimeException(e));
				} finally {
					AutoCloser.close(err -> LOGGER.error("Unexpected error closing an RDF stream", err), aStream);
				}
			}
		}
	}

	/**
	 * Parser callback that fills batches for the shared work queue and reports byte progress at
	 * each flush and at the end.
	 */
	private static class Producer extends AbstractRDFHandler {

		private final ConcurrentLoadManager mManager;
		private final RDFStream mStream;

		private StatementList mCurrentList;

		private long mBytesRead = 0;

		private final CancelCheck mCancel;

		public Producer(ConcurrentLoadManager theManager, RDFStream theStream, CancelCheck theCancel) {
			mManager = theManager;
			mStream = theStream;
			mCancel = theCancel;
		}

		@Override
		public void start() throws RDFHandlerException {
			checkState(mCurrentList == null, "Handler has already been started");
			try {
				mCurrentList = mManager.newList(mStream);
			} catch (InterruptedException e) {
				throw new RDFHandlerException(e);
			}
		}

		@Override
		public void namespace(@Nonnull String prefix, @Nonnull String uri) throws RDFHandlerException {
			mManager.handleNamespace(prefix, uri);
		}

		@Override
		public void handle(@Nonnull Statement theStatement) throws RDFHandlerException {
			try {
				// A flush point is the only place where errors and cancellation are checked, which
				// keeps per-statement cost low. An interrupt while waiting becomes a
				// CancellationException.
				if (mCurrentList.add(theStatement)) {
					// Fast cancellation to avoid more RDFHandlerExceptions than necessary
					if (mManager.isException(mStream)) {
						Throwable e = mManager.getException(mStream);
						throwIfInstanceOf(e, RDFHandlerException.class);
						throwIfInstanceOf(e, CancellationException.class);
						throw new RDFHandlerException(e);
					}
					mCancel.check();

					mManager.putList(mCurrentList);
					mCurrentList = mManager.newList(mStream);

					reportBytesRead();
				}
			} catch (InterruptedException e) {
				throw new CancellationException(e.getMessage());
			}
		}

		@Override
		public void end() throws RDFHandlerException {
			try {
				// Only a non-empty tail batch is queued; an empty one is simply left behind.
				if (mCurrentList.mSize > 0) {
					mManager.putList(mCurrentList);
					mCurrentList = null;
				}

				reportBytesRead();
			} catch (InterruptedException e) {
				throw new RDFHandlerException(e);
			}
		}

		/**
		 * Reports the difference since the last call; for example readings of 3,000 then 5,500
		 * bytes add 2,500.
		 */
		private void reportBytesRead() {
			long aBytesRead = mStream.bytesRead();
			mManager.incrementProgress(aBytesRead - mBytesRead);
			mBytesRead = aBytesRead;
		}

	}

	/**
	 * Same batching as Producer, but each full batch goes straight to this stream's handler on the
	 * calling thread; the handler is finished and the last list pooled at end of input.
	 */
	private static class DirectProducer extends AbstractRDFHandler {

		private final ConcurrentLoadManager mManager;
		private final RDFStatementHandler mHandler;
		private final RDFStream mStream;
		private StatementList mCurrentList;

		public DirectProducer(ConcurrentLoadManager theManager, RDFStream theStream, RDFStatementHandler theHandler) {
			mManager = theManager;
			mStream = theStream;
			mHandler = theHandler;
		}

		@Override
		public void start() throws RDFHandlerException {
			try {
				mCurrentList = mManager.newList(mStream);
			} catch (InterruptedException e) {
				throw new RDFHandlerException(e);
			}
		}

		@Override
		public void namespace(@Nonnull String prefix, @Nonnull String uri) throws RDFHandlerException {
			mManager.handleNamespace(prefix, uri);
		}

		@Override
		public void handle(@Nonnull Statement theStatement) throws RDFHandlerException {
			try {
				if (mCurrentList.add(theStatement)) {
					mHandler.handleStatements(mCurrentList);
					mCurrentList = mManager.newList(mStream);
				}
			} catch (Exception e) {
				throw new RDFHandlerException(e);
			}
		}

		@Override
		public void end() throws RDFHandlerException {
			try {
				if (mCurrentList.mSize > 0) {
					mHandler.handleStatements(mCurrentList);
				}
				mHandler.finish();
				mManager.returnList(mCurrentList);
			} catch (Exception e) {
				throw new RDFHandlerException(e);
			}
		}
	}

	/**
	 * Loops until it takes a stop sentinel or is interrupted. A handler error is recorded and the
	 * loop keeps taking batches. An interrupt restores the flag and exits without calling finish.
	 */
	private static class Consumer extends Worker {

		private final RDFStatementHandler mHandler;

		private Consumer(ConcurrentLoadManager mManager, Runnable finalTask, RDFStatementHandler theHandler) {
			super(mManager, finalTask);

			mHandler = theHandler;
		}

		@Override
		protected void work() {

			boolean done = false;

			LOGGER.debug("Consumer started");

			while (!done) {
				StatementList aList = null;
				try {
					aList = mManager.takeList();

					if (aList == STOP_ONE_CONSUMER || aList == STOP_ALL_CONSUMERS) {
						done = true;
						try {
							// finish runs before STOP_ALL_CONSUMERS is reposted, and the finally
							// block still reposts it if finish throws, so the remaining consumers
							// also stop.
							mHandler.finish();
						} finally {
							if (aList == STOP_ALL_CONSUMERS) {
								mManager.putList(STOP_ALL_CONSUMERS);
							}
						}
					} else {
						mHandler.handleStatements(aList);
						mManager.returnList(aList);
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					done = true;
				} catch (Exception e) {
					setManagerException(aList, e);
				} catch (Throwable e) {
					setManagerException(aList, new RuntimeException(e));
				}
			}

			LOGGER.debug("Consumer completed");
		}

		/**
		 * A failure with no batch in hand is stored under EMPTY, which makes isException true for
		 * every stream.
		 */
		private void setManagerException(StatementList theList, Exception e) {
			if (theList != null) {
				// Avoids cancelling all parsing if a handler failed
				mManager.setException(theList.mStream, e);
			} else {
				mManager.setException(EMPTY, e);
			}
		}
	}

	/**
	 * A list of statements (max 10k or 2M)
	 */
	@SuppressWarnings("serial")
    private static class StatementList implements RDFStatementList {

		/**
		 * A batch flushes at 10,000 statements or once the summed object lexical length exceeds
		 * 2,097,152.
		 */
		private static final int LIST_COUNT_CAPACITY = 10_000;
		private static final int LIST_MEM_CAPACITY = 2 * 1024 * 1024;

		/**
		 * Reused across resets; only entries below mSize belong to the current batch.
		 */
		private final Statement[] mData;
		private int mSize;

		/**
		 * Running total of Value.lexLength of each statement's object, not an exact memory
		 * measure.
		 */
		private int mMemory;

		private RDFStream mStream;

		public StatementList() {
			this(LIST_COUNT_CAPACITY);
		}

		/**
		 * Capacity 0 is used only for the stop sentinels.
		 */
		public StatementList(int capacity) {
			mData = new Statement[capacity];
			mSize = 0;
		}

		/**
		 * Adds the statement to the list and returns true when parsing must be flushed and this list be sent for processing.
		 */
		private boolean add(Statement stmt) {
			// With 10,000 slots, the 10,000th add returns true, as does any add that pushes the
			// object length total past 2 MiB.
			mData[mSize++] = stmt;
			mMemory += Value.lexLength(stmt.object());

			return (mSize == mData.length || mMemory > LIST_MEM_CAPACITY);
		}

		/**
		 * Leaves old references in the array; they are overwritten as new statements arrive.
		 */
		private void reset(RDFStream theStream) {
			mSize = 0;
			mMemory = 0;
			mStream = theStream;
		}

		@Override
		public Resource getContext() {
			return mStream.getContext();
		}

		@Override
		public Statement[] statements() {
			// Exposes the backing array itself; only the first size() entries are meaningful.
			return mData;
		}

		@Override
		public int size() {
			return mSize;
		}
	}

	@SuppressWarnings("serial")
    private static class NamespaceCollector implements RDFNamespaceHandler {

		/**
		 * Holds at most 100 entries; offer returns false when the queue is full, so later
		 * namespaces are not kept.
		 */
		private final Queue<Namespace> mNamespaces = newArrayBlockingQueue(100);

		public Iterable<Namespace> namespaces() {
			return mNamespaces;
		}

		@Override
		public synchronized void handleNamespace(String prefix, String uri) {
			mNamespaces.offer(Values.namespace(prefix, uri));
		}
	}

	/**
	 * Compared by identity and never filled; each has zero capacity.
	 */
	private static final StatementList STOP_ALL_CONSUMERS = new StatementList(0);
	private static final StatementList STOP_ONE_CONSUMER = new StatementList(0);

	/**
	 * Prints suggested parser and handler counts per processor count. For 8 processors, 8 × (1 −
	 * 0.1 × 3) = 5.6 truncates to 5, parsers are floor(5 / 2.33) = 2, and handlers are round(1.33
	 * × 2) = 3. For 128 the results are 38, 16 and 21.
	 */
	public static void main(String[] args) {

		TextTabularOutput t = new TextTabularOutput(System.out, "Processors", "Parser", "Handlers");
		int[] processorCounts = new int[] {2, 4, 8, 16, 32, 64, 128};

		for (int processors : processorCounts) {

			int maxProcessors = (int) (processors * (1.0 - 0.1 * (Math.log(processors) / Math.log(2))));

			double maxConsumerRatio = 1.33;
			int maxParserCount = Math.max(1, (int) Math.floor(maxProcessors / (1.0 + maxConsumerRatio)));
			t.addRow(processors, maxParserCount, (int) Math.round(maxConsumerRatio * maxParserCount));
		}

		t.output();
	}
}
