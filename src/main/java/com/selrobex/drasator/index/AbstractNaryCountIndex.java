package com.selrobex.drasator.index;

import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancelCheck;

import java.io.IOException;

/**
 * <p>Base implementation of the {@link MutableCountIndex} interface, using a {@link IndexedCollection} and {@link IndexUpdateFunction} to back
 * the implementations of the various methods.</p>
 *
 *
 */
/* package */ abstract class AbstractNaryCountIndex<C extends IndexCount> extends AbstractNaryIndex<C> implements MutableCountIndex<C> {

	private final IndexUpdateFunction<C> mUpdateFunc;

	/* package */ AbstractNaryCountIndex(final IndexedCollection<C> theData, final IndexOrder theOrder, final IndexUpdateFunction<C> theUpdateFunc) {
		super(theData, theOrder);

		mUpdateFunc = theUpdateFunc;
	}

	/**
	 * Checks for the presence of the provided element.
	 *
	 * @param theElement the element to check
	 * @param theCheck      an optional cancellation check
	 * @return {@code true} if the index contains the element, {@code false} otherwise
	 */
	@Override
	public boolean contains(final C theElement, final CancelCheck theCheck) {
		// theCheck is not consulted, and a failed lookup counts as absent.
		return get(theElement) != null;
	}

	/**
	 * Returns the number of times this element was added to the index; if the provided element is not in the index, {@code count} must return zero
	 * (0).
	 *
	 *
	 * @param theElement the element to be checked
	 * @param theCheck      an optional cancellation check
	 * @return the number of times this element has been added to the index
	 */
	@Override
	public long count(final C theElement, final CancelCheck theCheck) {
		C theValue = get(theElement);
		// A missing element has count zero.
		return theValue == null ? 0L : theValue.getCount();
	}

	protected C get(final C theLookupValue) {
		// An IndexException is logged and treated as a missing element, so contains answers false
		// and count answers 0 on error.
		try {
			return mData.get(theLookupValue);
		}
		catch (IndexException e) {
			LOGGER.warn("Problem querying " + theLookupValue, e);
			return null;
		}
	}

	/**
	 * Creates an {@link IndexUpdater} for the index which applies this index's {@link IndexUpdateFunction}.
	 *
	 * @param theOptions the update options
	 * @return an {@link IndexUpdater} for the index.
	 * @throws IOException if there is a problem creating the updater
	 */
	@Override
	public IndexUpdater<C> update(final Options theOptions) throws IOException {
		// FUNCTION is set to this index's update function before delegating, replacing any
		// function the caller supplied.
		return mData.update(theOptions.set(IndexUpdateOptions.FUNCTION, mUpdateFunc));
	}
}
