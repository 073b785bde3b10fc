/*
 * A characteristic set backed by a map from property to statement count, plus a subject count. The
 * statement total and the signature are derived from the map, and add merges another set into this
 * one in place.
 */
package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongLongMap;
import com.carrotsearch.hppc.cursors.LongLongCursor;
import com.carrotsearch.hppc.procedures.LongLongProcedure;

/**
 * A characteristic set keeping the statement counts of its properties in a map.
 */
public abstract class AbstractCharacteristicSet implements CharacteristicSet {

	private final LongLongMap mPropertyMap;

	private long mDistinct;

	protected AbstractCharacteristicSet(final LongLongMap thePropertyMap, final long theDistinct) {
		mPropertyMap = thePropertyMap;
		mDistinct = theDistinct;
	}

	protected LongLongMap getPropertyMap() {
		return mPropertyMap;
	}

	@Override
	public Signature signature() {
		// the constructor sorts the keys
		return new Signature(mPropertyMap.keys().toArray(), false);
	}

	@Override
	public long distinctSubjects() {
		return mDistinct;
	}

	@Override
	public long statements() {
		// Sums the counts of all properties; for example, {p1: 3, p2: 5} gives 8.
		long aSum = 0;
		for (LongLongCursor aCursor : mPropertyMap) {
			aSum += aCursor.value;
		}
		return aSum;
	}

	@Override
	public long propertyCount(final long theProperty) {
		// A property absent from the map counts 0.
		return mPropertyMap.get(theProperty);
	}

	/**
	 * Adds the subjects and property counts of the other set to this one
	 */
	public AbstractCharacteristicSet add(final AbstractCharacteristicSet theSet) {
		mDistinct += theSet.mDistinct;
		// addTo adds to an existing count or inserts a new one, so merging {p1: 2} into {p1: 3}
		// gives {p1: 5}; the other set is left unchanged.
		theSet.mPropertyMap.forEach((LongLongProcedure) mPropertyMap::addTo);
		return this;
	}
}
