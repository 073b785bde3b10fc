/*
 * Shared plumbing for updaters. Both single-value forms lead into the subclass method, and buffers
 * are applied one value at a time. finish flushes before it notifies the listener.
 */
package com.selrobex.drasator.index;

import java.util.concurrent.atomic.AtomicLong;

import com.selrobex.common.collect.BufferList;

/**
 * Base of {@link IndexUpdater}s: keeps the update function, the listener (a no-op one unless set) and a count of the
 * values received. Subclasses implement {@link #value(Object, IndexUpdateFunction)}.
 */
public abstract class IndexUpdaterBase<T> implements IndexUpdater<T> {

	/**
	 * Returned by size; nothing here changes it, so only subclasses update the count.
	 */
	protected final AtomicLong mSize = new AtomicLong();

	protected final IndexUpdateFunction<T> mUpdateFunction;

	protected IndexListener<T> mListener = IndexListener.noop();

	protected IndexUpdaterBase() {
		// Defaults to insert, which keeps an existing entry.
		this(IndexUpdateFunctions.insert());
	}

	protected IndexUpdaterBase(final IndexUpdateFunction<T> theUpdateFunction) {
		mUpdateFunction = theUpdateFunction;
	}

	@Override
	public IndexUpdateFunction<T> getUpdateFunction() {
		return mUpdateFunction;
	}

	@Override
	public Result value(final T theValue) throws IndexException {
		return value(theValue, mUpdateFunction);
	}

	@Override
	public void values(final BufferList<T> theValues) throws IndexException {
		// Each value goes through value(T), so buffered values always use the default function
		// rather than a per-call one.
		for (T aValue : theValues) {
			value(aValue);
		}
	}

	@Override
	public IndexUpdater<T> listener(final IndexListener<T> theListener) {
		// Null falls back to the no-op listener, so callers can pass null to detach a listener.
		mListener = theListener == null ? IndexListener.noop() : theListener;
		return this;
	}

	@Override
	public void flush() throws IndexException {
	}

	@Override
	public void finish() throws IndexException {
		// Flushes first so that the listener's finish comes after every value has been written.
		flush();
		mListener.finish();
	}

	@Override
	public long size() {
		return mSize.get();
	}
}
