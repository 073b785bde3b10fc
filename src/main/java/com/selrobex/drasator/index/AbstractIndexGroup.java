package com.selrobex.drasator.index;

import java.io.IOException;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.Maps;

/**
 * <p>A skeleton for an {@link IndexGroup} implementation.</p>
 *
 *
 */
public abstract class AbstractIndexGroup<T extends TernaryIndex, B extends BinaryIndex, U extends UnaryIndex, C extends ContextIndex>
		implements IndexGroup {

	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractIndexGroup.class);

	/**
	 * The map holds at most one index per order and iterates in the enum's declaration order, so
	 * getOrders and getIndexes follow that order.
	 */
	private final EnumMap<IndexOrder, NaryIndex<?>> mIndexes = Maps.newEnumMap(IndexOrder.class);

	protected AbstractIndexGroup() {

	}

	protected void add(final NaryIndex<?> theIndex) {
		// An index with the same order replaces the one already stored.
		mIndexes.put(theIndex.order(), theIndex);
	}

	protected void addAll(final Iterable<? extends NaryIndex<?>> theIndexes) {
		for (NaryIndex<?> aIndex : theIndexes) {
			mIndexes.put(aIndex.order(), aIndex);
		}
	}

	protected void removeAll() {
		mIndexes.clear();
	}

	@Override
	public T getTernaryIndex(final IndexOrder theOrder) {
		// These are unchecked casts. An absent order gives null, and an index of the wrong kind
		// fails only where the caller uses it.
		return (T) mIndexes.get(theOrder);
	}

	@Override
	public B getBinaryIndex(final IndexOrder theOrder) {
		return (B) mIndexes.get(theOrder);
	}

	@Override
	public U getUnaryIndex(final IndexOrder theOrder) {
		return (U) mIndexes.get(theOrder);
	}

	@Override
	public C getContextIndex() {
		// The context index is created on first request and cached with add, so later calls return
		// the same instance.
		C aCxtIndex = (C) mIndexes.get(IndexOrder.C);
		if (aCxtIndex == null) {
			try {
				aCxtIndex = createContextIndex();
			} catch (IOException | IndexException e) {
				LOGGER.warn("Error creating the context index, compute it on demand", e);
			}

			// A failed creation, or the default null, falls back to a context index backed by the
			// SPO index.
			if (aCxtIndex == null) {
				// Fall back to a context index backed by the SPO index.
				aCxtIndex = (C) new TernaryBackedContextIndex(getTernaryIndex(IndexOrder.SPO));
			}
			add(aCxtIndex);
		}
		return aCxtIndex;
	}

	/**
	 * Get the indexes used in this data
	 *
	 * @return the orders of the indexes in this group
	 */
	@Override
	public Set<IndexOrder> getOrders() {
		// This is a live key view, so orders added later are visible through it.
		return mIndexes.keySet();
	}

	protected Collection<? extends NaryIndex<?>> getIndexes() {
		return mIndexes.values();
	}

	protected C createContextIndex() throws IndexException, IOException{
		// if null, the context index will be computed on demand
		return null;
	}
}
