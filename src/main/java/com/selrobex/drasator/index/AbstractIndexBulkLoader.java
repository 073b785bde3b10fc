/*
 * Merges the caller's options with the defaults into one configuration and adjusts it for bulk
 * loading. Low memory caps the bucket size, stats updates are set to zero, a last committed
 * transaction id is ensured, and a progress stream is chosen. Two stopwatches start at
 * construction. Subclasses call assertSizeLimit to check an index size against the configured
 * triple limit. Namespaces passed to addNamespace go into a bounded queue that getNamespaces
 * returns.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.base.Memory;
import com.selrobex.common.timer.DurationFormat;
import com.selrobex.drasator.DrasatorLicenseException;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.Metadata;
import com.drasator.stark.Namespace;
import com.drasator.stark.Values;

import java.io.PrintStream;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.io.IoBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Stopwatch;

/**
 * <p>A base class for an {@link IndexBulkLoader} to share common functionality. The provided {@link Metadata} is combined
 * with the default options to form the loader's configuration.</p>
 *
 *
 */
public abstract class AbstractIndexBulkLoader implements IndexBulkLoader {

	protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractIndexBulkLoader.class);

	protected final Stopwatch mLoadTimer;

	protected final Stopwatch mTotalTimer;
	protected final Optional<PrintStream> progressOutput;

	/**
	 * The duration format used when logging
	 */
	protected static DurationFormat FORMAT = DurationFormat.LONG;

	/**
	 * The index configuration options for the bulk loader
	 */
	protected final Metadata mOptions;

	/**
	 * The namespaces added during the load
	 */
	private final BlockingQueue<Namespace> mNamespaces;

	/**
	 * Read from the merged options, so a limit set by the caller or by the defaults applies.
	 */
	private final TripleCountLimit mTripleLimit;

	protected AbstractIndexBulkLoader(final Metadata theOptions, final Metadata theDefaultOptions) {
		mOptions = MetaProperties.combine(theDefaultOptions, theOptions);
		mTripleLimit = mOptions.get(TripleCountLimit.CONFIG_OPTION);
		// Fixed heap threshold: when Memory.max() is below it, the bucket size is capped at
		// 100000, so a configured 500000 becomes 100000 while 50000 stays 50000.
		long lowMem = 792723456L;
		long maxMem = Memory.max();
		if (maxMem < lowMem) {
			int bulkLoadingBucketSize = mOptions.get(DiskOptions.BULK_LOADING_BUCKET_SIZE);
			mOptions.set(DiskOptions.BULK_LOADING_BUCKET_SIZE, Math.min(100000, bulkLoadingBucketSize));
			LOGGER.debug("Overriding bucket length due to low memory: " + Memory.readable(maxMem));
		}

		// while building, default to 0 stats updates
		mOptions.set(IndexOptions.STATS_UPDATE_COUNT, 0L);

		// A supplied transaction id is kept; a random UUID is set only when none is present.
		if (!mOptions.contains(IndexOptions.LAST_COMMITTED_TX)) {
			mOptions.set(IndexOptions.LAST_COMMITTED_TX, UUID.randomUUID());
		}

		mLoadTimer = Stopwatch.createStarted();
		mTotalTimer = Stopwatch.createStarted();

		final Boolean isProgressEnabled = mOptions.get(DatabaseOptions.PROGRESS_MONITOR_ENABLED);
		// An explicit PROGRESS_OUTPUT entry wins even when the progress monitor is disabled, and
		// ofNullable turns a null entry into an empty Optional.
		if (mOptions.contains(IndexOptions.PROGRESS_OUTPUT)) {
			progressOutput = Optional.ofNullable(mOptions.get(IndexOptions.PROGRESS_OUTPUT));
		}
		else {
			// A missing flag counts as disabled; when enabled, progress lines go to the log at
			// INFO and the stream is written back into the options so later readers of them get
			// the same stream.
			if (isProgressEnabled != null && isProgressEnabled) {
				progressOutput = Optional.of(IoBuilder.forLogger(Index.class).setLevel(Level.INFO).buildPrintStream());
				mOptions.set(IndexOptions.PROGRESS_OUTPUT, progressOutput.get());
			}
			else {
				progressOutput = Optional.empty();
			}
		}

		// Holds at most 100 namespaces.
		mNamespaces = new ArrayBlockingQueue<Namespace>(100);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Loader: {}", getClass().getName());
		}

	}

	@Override
	public Optional<PrintStream> getProgressOutput() {
		return progressOutput;
	}

	/**
	 * Passes 0 and the given size to the limit check and rethrows a license failure as an
	 * IndexException, so callers handle a single exception type.
	 */
	protected void assertSizeLimit(final long theIndexSize) throws IndexException {
		try {
			mTripleLimit.ensureLimit(0, theIndexSize);
		} catch (DrasatorLicenseException e) {
			throw new IndexException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addNamespace(final String prefix, final String uri) {
		// offer does not block, so once 100 namespaces are queued, further ones are not added.
		mNamespaces.offer(Values.namespace(prefix, uri));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Iterable<Namespace> getNamespaces() {
		// Returns the live queue, so iteration also sees namespaces added afterwards.
		return mNamespaces;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Metadata getOptions() {
		return mOptions;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() {

	}
}
