package com.selrobex.drasator.index;

import com.selrobex.common.base.AutoDisposable;
import com.selrobex.common.base.Copyable;
import com.selrobex.common.base.Disposables;
import com.selrobex.drasator.metadata.Metadata;

import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Base class implementation of {@link IndexData}.
 *
 */
public abstract class AbstractIndexData<T extends MutableTernaryIndex, B extends MutableBinaryIndex, U extends MutableUnaryIndex, C extends MutableContextIndex>
		extends AbstractIndexGroup<T, B, U, C> implements IndexData, Copyable<AbstractIndexData<T, B, U, C>> {

	protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractIndexData.class);

	/**
	 * The configuration for this index data.
	 */
	protected final Metadata mOptions;

	/**
	 * Whether this data is persisted (true) or not (false).
	 */
	private final boolean mPersisted;

	/**
	 * Whether this data is closed ({@code true}) or not ({@code false}).
	 */
	private final AtomicBoolean mClosed = new AtomicBoolean(false);

	/**
	 * The index strategy used to configure this data.
	 */
	private final IndexStrategy mStrategy;

	/**
	 * Helper for disposing and managing the lifecycle. All reference counting is delegated to this object.
	 */
	private final AutoDisposable mAutoDisposable = Disposables.autoDispose(this);

	/**
	 * Constructs an {@code IndexData} using the configuration in the provided {@code Metadata}. Will delegate all
	 * reference counting using AutoDisposable.
	 *
	 * @param theOptions
	 *            the configuration for this data
	 */
	protected AbstractIndexData(final Metadata theOptions) {
		// This constructor marks the data as persisted, so persist() does nothing for it.
		mOptions = theOptions.immutable();
		mPersisted = true;
		mStrategy = mOptions.get(IndexOptions.INDEX_STRATEGY);
	}

	/**
	 * Constructs an {@code IndexData} using the configuration in the provided {@code Metadata} and uses the provided
	 * indexes. Will delegate all reference counting using AutoDisposable.
	 *
	 * @param theOptions
	 *            the configuration for this data
	 * @param theIndexes
	 *            the indexes to use
	 */
	protected AbstractIndexData(final Metadata theOptions, final Iterable<? extends NaryIndex<?>> theIndexes) {
		mOptions = theOptions.immutable();
		// Data built from given indexes is not persisted; persist() writes each index.
		mPersisted = false;
		mStrategy = mOptions.get(IndexOptions.INDEX_STRATEGY);

		// Indexes are keyed by order, so a later index with the same order replaces an earlier
		// one.
		addAll(theIndexes);
	}

	/**
	 * Creates a new {@code IndexData} which copies the provided {@code IndexData}.
	 *
	 * @param theIndexData
	 *            the index data to copy
	 */
	protected AbstractIndexData(final AbstractIndexData<T, B, U, C> theIndexData) {
		// The copy shares the options and strategy, holds each index's copy(), and is never marked
		// persisted.
		mOptions = theIndexData.mOptions;
		mPersisted = false;
		mStrategy = theIndexData.mStrategy;

		// Any order that is not ternary, binary or unary is taken as the context order.
		for (IndexOrder aOrder : theIndexData.getOrders()) {
			if (aOrder.isTernary()) {
				add(theIndexData.getTernaryIndex(aOrder).copy());
			}
			else if (aOrder.isBinary()) {
				add(theIndexData.getBinaryIndex(aOrder).copy());
			}
			else if (aOrder.isUnary()) {
				add(theIndexData.getUnaryIndex(aOrder).copy());
			}
			else {
				add(theIndexData.getContextIndex().copy());
			}
		}
	}

	/**
	 * Acquire this data, incrementing the reference count.
	 * 
	 */
	@Override
	public IndexData acquire() {
		mAutoDisposable.acquire();
		return this;
	}

	/**
	 * Alternative to IndexData#acquire, which returns {@code null} if the data could not be acquired.
	 */
	@Override
	public IndexData tryAcquire() {
		// Returns null instead of throwing when the data cannot be acquired, so callers must check
		// the result.
		return mAutoDisposable.tryAcquire() != null ? this : null;
	}

	/**
	 * Release use of this data, decrementing the reference count, and may cause the contents of this data to be freed.
	 * 
	 */
	@Override
	public void release() {
		mAutoDisposable.release();
	}

	/**
	 * Get the reference count associated with this IndexData.
	 */
	@Override
	public int getRefCount() {
		return mAutoDisposable.getRefCount();
	}

	@Override
	public Metadata getOptions() {
		return mOptions;
	}

	@Override
	public boolean isClosed() {
		return mClosed.get();
	}

	/**
	 * Throws IllegalStateException if this data is closed.
	 * 
	 * @throws IllegalStateException
	 */
	protected void assertOpen() {
		if (mClosed.get()) {
			throw new IllegalStateException("Closed: " + this);
		}
	}

	/**
	 * Closes the IndexData, releasing any system resources, and marks this instance unusable
	 *
	 * @throws IndexException
	 *             if there is a problem releasing the resources associated with the index
	 */
	@Override
	public void close() throws IndexException {
		// compareAndSet makes close and dispose mutually exclusive. Whichever runs first does the
		// work, and every later call to either does nothing.
		if (mClosed.compareAndSet(false, true)) {
			LOGGER.debug("Close {}", this);
			// close the underlying data
			final IndexData aBaseData = getBaseData();
			// The base data may be null. When present it is closed before the indexes are
			// disposed.
			if (aBaseData != null) {
				aBaseData.close();
			}
			// now release the index resources when they are not needed
			for (NaryIndex<?> aIndex : getIndexes()) {
				aIndex.dispose();
			}
		}
	}

	/**
	 * Disposes the IndexData and marks this instance unusable. The underlying data is released rather than closed, and
	 * the indexes are disposed.
	 *
	 */
	@Override
	public void dispose() {
		if (mClosed.compareAndSet(false, true)) {
			LOGGER.debug("Dispose {}", this);
			// dispose (release) the underlying data
			final IndexData aBaseData = getBaseData();
			if (aBaseData != null) {
				// The base data is released rather than closed, so it is freed only through its
				// own reference count.
				aBaseData.release();
			}
			// now release the index resources when they are not needed
			for (NaryIndex<?> aIndex : getIndexes()) {
				aIndex.dispose();
			}
		}
	}

	/**
	 * Returns {@code true} if this index data is persisted--i.e. all indexes are persisted--or {@code false}
	 * otherwise.
	 *
	 * @return {@code true} if this index data is persisted
	 */
	public boolean isPersisted() {
		return mPersisted;
	}

	/**
	 * Persists all the indexes of this data, unless it is already persisted.
	 *
	 * @throws IndexException  if there is a problem persisting the data
	 */
	@Override
	public void persist() throws IndexException {
		// mPersisted is final, so data that started unpersisted stays unpersisted after a
		// successful persist, and another call persists every index again.
		if (mPersisted) {
			return;
		}

		try {
			for (MutableNaryIndex<?> aIndex : getIndexes()) {
				aIndex.persist();
			}
		}
		catch (Exception e) {
			// The loop stops at the first failure, so indexes before it stay persisted and those
			// after it are skipped.
			throwIndexException(e);
		}
	}

	/**
	 * Walks the cause chain and rethrows the first IndexException as is, so it is not wrapped
	 * twice. Otherwise the original is wrapped. This method never returns normally; the return
	 * type only lets callers write throw.
	 */
	protected IndexException throwIndexException(final Throwable e) throws IndexException {
		Throwable cause = e;
		while (cause != null) {
			if (cause instanceof IndexException) {
				throw (IndexException) cause;
			}

			cause = cause.getCause();
		}

		throw new IndexException(e);
	}

	@Override
	protected Collection<MutableNaryIndex<?>> getIndexes() {
		// This raw cast relies on every added index being a MutableNaryIndex.
		return (Collection)super.getIndexes();
	}

	/**
	 * Creates a new {@link TernaryIndex} to store the provided {@link IndexOrder}.
	 *
	 * @param theOrder          the order of the index
	 * @return  the new TernaryIndex
	 * @throws IOException     if there is a problem creating the index
	 */
	protected abstract T createTernaryIndex(IndexOrder theOrder) throws IndexException, IOException;

	/**
	 * Creates a new {@link BinaryIndex} to store the provided {@code IndexOrder}.
	 *
	 * @param theOrder the order of the index
	 * @return the new BinaryIndex
	 * @throws IOException if there is a problem creating the index
	 */
	protected abstract B createBinaryIndex(IndexOrder theOrder) throws IndexException, IOException;

	/**
	 * Creates a new {@link UnaryIndex} to store the provided {@code IndexOrder}.
	 *
	 * @param theOrder the order of the index
	 * @return the new UnaryIndex
	 * @throws IOException if there is a problem creating the index
	 */
	protected abstract U createUnaryIndex(IndexOrder theOrder) throws IndexException, IOException;

	/**
	 * Creates a new {@link ContextIndex}
	 *
	 * @return the new ContextIndex
	 * @throws IndexException
	 *             if there is a problem creating the index
	 * @throws IOException
	 *             if there is a problem creating the index
	 */
	@Override
	protected abstract C createContextIndex() throws IndexException, IOException;

	/**
	 * Get the index strategy of this data, which decides the indexes that are created.
	 *
	 * @return the strategy
	 */
	@Override
	public IndexStrategy getIndexStrategy() {
		return mStrategy;
	}

	/**
	 * Create the indexes for the orders of the index strategy.
	 *
	 * @throws IndexException
	 *             Index exception
	 */
	protected void createIndexes() throws IndexException {
		try {
			// One index is created per strategy order. An IOException is wrapped, while an
			// IndexException from a creator passes through unchanged.
			final Iterable<IndexOrder> aOrders = mStrategy.getOrders();
			for (IndexOrder aOrder : aOrders) {
				if (aOrder.isTernary()) {
					add(createTernaryIndex(aOrder));
				}
				else if (aOrder.isBinary()) {
					add(createBinaryIndex(aOrder));
				}
				else if (aOrder.isUnary()) {
					add(createUnaryIndex(aOrder));
				}
				else {
					add(createContextIndex());
				}
			}
		}
		catch (IOException e) {
			throw new IndexException(e);
		}
	}

	/**
	 * Updates are not supported on this data.
	 */
	@Override
	public final IndexDataCommit update(final IndexWriterDataMap theUpdateData) throws IndexException {
		// This always throws, and it is final so subclasses cannot enable updates.
		throw new UnsupportedOperationException("Updates are not supported");
	}

	@Override
	public String toString() {
		// The identity hash tells instances apart in logs and in the assertOpen message.
		return "IndexData(" + System.identityHashCode(this) + ")";
	}
}
