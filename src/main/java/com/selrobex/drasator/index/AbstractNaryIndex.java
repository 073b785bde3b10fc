package com.selrobex.drasator.index;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.collect.SkippingIterator;

import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Provides the basic functionality for index implementations backed by an {@link IndexedCollection}.</p>
 *
 *
 */
/* package */ abstract class AbstractNaryIndex<T extends SupportsContext> implements MutableNaryIndex<T> {

	protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractNaryIndex.class);

	/**
	 * The data for the index.
	 */
	protected final IndexedCollection<T> mData;

	/**
	 * The order for this index.
	 */
	protected final IndexOrder mOrder;

	/**
	 * Creates a new abstract {@code Index}, of the order {@code theOrder}, backed by the supplied data
	 * collection {@code theData}
	 *
	 * @param theData  the data collection to use
	 * @param theOrder the index order
	 */
	/* package */ AbstractNaryIndex(final IndexedCollection<T> theData, final IndexOrder theOrder) {
		mData = theData;
		mOrder = theOrder;
		// Paired with markReleased in dispose to track this index's lifetime.
		Disposables.markCreated(this);
	}

	@Override
	public Comparator<T> comparator() {
		return mData.comparator();
	}

	/**
	 * Clears all the data from this index, after which it will contain zero data elements.
	 *
	 * @throws IndexException if there is a problem clearing the entries of the index
	 */
	@Override
	public void clear() throws IndexException {
		mData.clear();
	}

	/**
	 * Disposes this {@code Index}, disposing the underlying data if it is {@link Disposable}.
	 */
	@Override
	public void dispose() {
		// The data is disposed only when it implements Disposable; otherwise it is left as is.
		Disposables.markReleased(this);

		if (mData instanceof Disposable) {
			((Disposable)mData).dispose();
		}
	}

	/**
	 * Returns an iterator over all the entries in this index.
	 *
	 * @param theCheck        an optional cancellation check
	 * @param readOpts        the read options
	 * @return an iterator over the entries of the index
	 */
	@Override
	public SkippingIterator<T> iterator(final ReadOptions readOpts, final CancelCheck theCheck) {
		// readOpts is not passed to the collection, so the read options have no effect on these
		// iterators.
		return mData.iterator(theCheck);
	}

	/**
	 * Returns an iterator over the entries in this index starting at {@code theBegin}.
	 *
	 * @param theBegin        the minimum element of the iterator
	 * @param theCheck       an optional cancellation check
	 * @param readOpts        the read options
	 * @return an iterator over index entries starting at {@code theBegin}
	 */
	@Override
	public SkippingIterator<T> iterator(final T theBegin, final ReadOptions readOpts, final CancelCheck theCheck) {
		// Iteration starts at theBegin; readOpts is ignored, as in the other iterators.
		return mData.iterator(theBegin, theCheck);
	}

	/**
	 * Returns an iterator over the entries between {@code theBegin} and {@code theEnd}.
	 *
	 * @param theBegin        the minimum element of the iterator
	 * @param theEnd          the end element of the iterator
	 * @param theCheck       an optional cancellation check
	 * @param readOpts        the read options
	 * @return an iterator over index entries between {@code theBegin} and {@code theEnd}
	 */
	@Override
	public SkippingIterator<T> iterator(final T theBegin, final T theEnd, final ReadOptions readOpts, final CancelCheck theCheck) {
		// Iteration covers theBegin to theEnd; readOpts is ignored, as in the other iterators.
		return mData.iterator(theBegin, theEnd, theCheck);
	}

	/**
	 * Checks <code>{@link Index}</code> for an element.
	 *
	 * @param theElement the element to be checked for membership in this {@code Index}
	 * @param theCheck        an optional cancellation check
	 * @return {@code true} if the {@code Index} contains {@code theElement}, {@code false} otherwise
	 */
	@Override
	public boolean contains(final T theElement, final CancelCheck theCheck) {
		// theCheck is not passed on, so this lookup cannot be cancelled.
		return mData.contains(theElement);
	}

	/**
	 *
	 *
	 * @return the order
	 */
	@Override
	public IndexOrder order() {
		return mOrder;
	}

	@Override
	public void persist() throws IndexException {
		// Persistence is delegated wholly to the backing collection.
		mData.persist();
	}

	@Override
	public String toString() {
		// The identity hash tells apart instances of the same order in logs.
		return order() + "Index(" + System.identityHashCode(this) + ")";
	}
}
