/*
 * Lets caches of dictionary values hear about removed entries. combine and remove build and shrink
 * a single listener, flattening several into a Composite, so the dictionary can keep one field and
 * call it once per removal.
 */
package com.selrobex.drasator.dht.dictionary;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Notified of the entries removed from a dictionary, e.g. by a vacuum, so caches of its values can drop them.
 */
public interface DictionaryListener {

	/**
	 * @param theId    the id of the removed entry
	 * @param theValue the stored (serialized) value of the entry
	 */
	void onEntryRemoved(long theId, ByteBuffer theValue);

	/**
	 * @return a listener notifying both listeners; either may be {@code null}
	 */
	static DictionaryListener combine(final DictionaryListener theFirst, final DictionaryListener theSecond) {
		if (theFirst == null) {
			return theSecond;
		}
		if (theSecond == null) {
			return theFirst;
		}
		// Only the first argument is flattened. combine(A, B) gives Composite[A, B], and combining
		// that with C gives Composite[A, B, C]. A Composite passed second is added as one member.
		// The array is copied, so the earlier Composite is not changed.
		final DictionaryListener[] aFirst = theFirst instanceof Composite ? ((Composite) theFirst).mListeners : new DictionaryListener[] { theFirst };
		final DictionaryListener[] aAll = Arrays.copyOf(aFirst, aFirst.length + 1);
		aAll[aFirst.length] = theSecond;
		return new Composite(aAll);
	}

	/**
	 * @return the listener without the one to remove ({@code null} if nothing is left)
	 */
	static DictionaryListener remove(final DictionaryListener theListener, final DictionaryListener theToRemove) {
		// Removing the whole listener gives null; a single listener that differs from theToRemove
		// comes back as it is.
		if (theListener == null || theListener.equals(theToRemove)) {
			return null;
		}
		if (!(theListener instanceof Composite)) {
			return theListener;
		}
		// Only direct members are compared with equals. From Composite[A, B], removing A leaves B
		// alone, not a one-element Composite. A Composite nested inside is not searched.
		final DictionaryListener[] aRemaining = Arrays.stream(((Composite) theListener).mListeners)
		                                              .filter(l -> !l.equals(theToRemove))
		                                              .toArray(DictionaryListener[]::new);
		return aRemaining.length == 0 ? null : aRemaining.length == 1 ? aRemaining[0] : new Composite(aRemaining);
	}

	/**
	 * Notifies several listeners in turn
	 */
	final class Composite implements DictionaryListener {

		private final DictionaryListener[] mListeners;

		private Composite(final DictionaryListener[] theListeners) {
			mListeners = theListeners;
		}

		@Override
		public void onEntryRemoved(final long theId, final ByteBuffer theValue) {
			for (DictionaryListener aListener : mListeners) {
				// each listener reads the value from its start
				aListener.onEntryRemoved(theId, theValue.duplicate());
			}
		}
	}
}
