/*
 * Buffers statement sources for an index transaction and applies them through a lazily built
 * RDFStreamProcessor whose handlers write into IndexUpdaters. The object tracks one direction at a
 * time, addition or removal. Switching direction, or asking for a direct updater, first runs the
 * pending processor through waitForUpdates, so queued work is applied before the new work.
 * Subclasses decide whether a single bulk updater is shared and how updaters are created.
 * mProcessor, mCurrent and mAddition are read and written without locking.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.rio.ProcessorContext;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreamProcessor;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.selrobex.drasator.index.dictionary.ValueMapper;
import com.selrobex.drasator.index.impl.DelegatingIndexUpdater;
import com.selrobex.drasator.metadata.Metadata;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.primitives.Ints;

public abstract class BaseIndexWriterDataMap implements IndexWriterDataMap {

	/**
     * Listeners of operations that add or remove Quads
     */
    private final IndexListenerList<Quad> mListeners = new IndexListenerList<>();
	protected final CancelCheck mCancelCheck;

	protected ValueMapper mDictionary;
    /**
     * The direct updater handed out by createUpdater. It is returned again for further requests in
     * the same direction and finished when update switches direction.
     */
    private IndexUpdater<Quad> mCurrent;

    /**
     * Direction of the pending work; null means none yet, as after reset.
     */
    protected Boolean mAddition;

    /**
     * Built on the first update and cleared by waitForUpdates or reset, so consecutive sources in
     * one direction share one processor.
     */
    protected RDFStreamProcessor mProcessor;

	protected BaseIndexWriterDataMap(final ValueMapper theDictionary, final CancelCheck theCheck) {
		mDictionary = theDictionary;
		mCancelCheck = theCheck;
	}

	@Override
	public IndexListenerList<Quad> getListeners() {
		return mListeners;
	}

	@Override
	public void add(final StatementSource theSource) throws IndexException, IOException {
		update(theSource, true);
	}

	@Override
	public void remove(final StatementSource theSource) throws IndexException, IOException {
		update(theSource, false);
	}

	private void update(final StatementSource theSource, final boolean theAddition) throws IndexException {

		// If the mode changed, flush the pending updates and finish the current updater
        if (mAddition != null && (mAddition != theAddition)) {
            // The null check before the comparison keeps the boxed mAddition from being unboxed
            // when no direction has been set yet.
            waitForUpdates();

            if (mCurrent != null) {
                mCurrent.finish();
                mCurrent = null;
            }
        }

        mAddition = theAddition;

        // Cancellation is checked before any stream is queued.
        mCancelCheck.check();

        // setup the stream processor if there is none yet and hand it the streams
        final List<RDFStream> streams = theSource.streams();

        final int estimatedSize = Ints.saturatedCast(RDFStreams.estimatedCount(streams));

        // The processor takes its size and direction from the first source; later sources in the
        // same direction reuse it with those settings.
        RDFStreamProcessor processor = mProcessor;
        if (processor == null) {
        	mProcessor = processor = setupStreamProcessor(theAddition, estimatedSize);
        }

		processor.add(streams);

        // check to make sure the context has no errors, if it does we need to throw it so we don't fail silently
        for (RDFStream aStream : streams) {
        	// Errors are looked up per stream after they are queued, and the first one found for
        	// this source is raised as an IndexException.
        	final Throwable e = processor.getException(aStream);
			if (e != null) {
				throw new IndexException(e);
			}
        }
	}

	private RDFStreamProcessor setupStreamProcessor(final boolean theAddition, final int estimatedSize) {
		Supplier<IndexUpdater<Quad>> aAdder = new Supplier<IndexUpdater<Quad>>() {
			@Override
			public IndexUpdater<Quad> get() {
				return createUpdaterInternal(theAddition, estimatedSize);
			}
		};

		// if we're using the bulk updater, we need one that can be shared among the handlers
		final boolean isBulkUpdater = useBulkUpdater(theAddition, estimatedSize);

		if (isBulkUpdater) {
			// One real updater is created up front, and every handler receives a wrapper around
			// it.
			final IndexUpdater<Quad> updater = aAdder.get();

			// Counts wrappers handed out but not yet finished. Example: two handlers take
			// wrappers, giving a count of 2. The first finish drops it to 1 and does nothing; the
			// second drops it to 0 and finishes the shared updater once.
			final AtomicInteger aInt = new AtomicInteger(0);
			aAdder = new Supplier<IndexUpdater<Quad>>() {
				@Override
				public IndexUpdater<Quad> get() {
					aInt.incrementAndGet();
					return new DelegatingIndexUpdater<Quad>(updater) {
						@Override
						public void finish() throws IndexException {
							if (aInt.decrementAndGet() == 0) {
								super.finish();
							}
						}
					};
				}
			};
		}

		// A shared bulk updater is fed by one handler only; otherwise the default handler count
		// applies.
		return RDFStreamProcessor.create(ProcessorContext.shared())
								 .check(mCancelCheck)
		                         .maxHandlers(isBulkUpdater ? 1 : ProcessorContext.DEFAULT_MAX_HANDLER_COUNT)
		                         .handler(new IndexUpdaterHandler.Factory(aAdder, mDictionary, estimatedSize, mCancelCheck))
		                         .monitorOutput(getOptions().get(IndexOptions.PROGRESS_OUTPUT));
	}

	protected abstract Metadata getOptions();

	@Override
	public boolean waitForUpdates() {
		RDFStreamProcessor processor = mProcessor;
		if (processor != null) {
			try {
				// Runs all queued streams. The finally block clears mProcessor even on failure, so
				// the next update builds a new processor. Checked exceptions are wrapped in
				// RuntimeException, and unchecked ones are rethrown as they are.
				processor.process();
			}
			catch (Exception e) {
				Throwables.throwIfInstanceOf(e, RuntimeException.class);
				throw new RuntimeException(e);
			}
			finally {
				mProcessor = null;
			}
			return true;
		}

		return false;
	}

	@Override
	public IndexUpdater<Quad> createUpdater(final boolean isAddition, Integer estSize) {
		// flush any pending streamed updates first
        waitForUpdates();

		// A direct updater already open for the same direction is returned again rather than
		// replaced.
		if (mAddition != null && mAddition == isAddition && mCurrent != null) {
			return mCurrent;
		}

		mAddition = isAddition;

        mCurrent = createUpdaterInternal(isAddition, estSize);

        return mCurrent;
	}

	protected abstract boolean useBulkUpdater(final boolean isAddition, Integer estSize);

	protected abstract IndexUpdater<Quad> createUpdaterInternal(final boolean isAddition, Integer estSize);

	@Override
	public void reset() {
		// close cancels a processor that is still pending; the fields are cleared afterwards so
		// the next call starts fresh.
		close();

        mAddition = null;
        mCurrent = null;
        mProcessor = null;
	}

	@Override
	public void close() {
		RDFStreamProcessor processor = mProcessor;
		if (processor != null) {
			processor.cancel("Transaction has been cancelled");
		}
	}

	@Override
	public void clear() {
		// Pending work is applied first, so the close inside reset finds no processor to cancel
		// and nothing queued is discarded.
		waitForUpdates();

	    reset();
	}
}
