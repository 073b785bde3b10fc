/*
 * Holds variable bindings as a map from integer variable ids to Values and exposes them through
 * the ValuesPlanNode.Bindings view. Lookups and membership checks go straight to the map. copy()
 * builds a separate map with the same entries, and iteration turns each map entry into a
 * BindingImpl only when it is requested. Equality and hashing depend only on the map contents.
 */
package com.selrobex.drasator.plan;

import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.cursors.IntObjectCursor;
import com.selrobex.common.hppc.CarrotUtil;
import com.drasator.stark.Value;

import java.util.Iterator;
import java.util.function.Consumer;

import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.collect.AbstractIterator;

final class BindingsImpl implements ValuesPlanNode.Bindings {

	private final IntObjectMap<Value> mBindings;

	/**
	 * Keeps the given map itself, so later changes made to that map show up in this object.
	 */
	public BindingsImpl(IntObjectMap<Value> theBindings) {
		this.mBindings = theBindings;
	}

	BindingsImpl(BindingsImpl theObj) {
		// FIXME: Consider copyable/immutability and whether we should maintain a reference
		// to theObj or copy mBindings
		mBindings = CarrotUtil.newIntObjectMap();
		theObj.mBindings.forEach((Consumer<? super IntObjectCursor<Value>>) theCursor -> {
			assert theCursor.value != null;
			mBindings.put(theCursor.key, theCursor.value);
		});
	}

	public ValuesPlanNode.Bindings copy() {
		return new BindingsImpl(this);
	}

	/**
	 * A var with no binding yields null, so use isBound to tell an absent var apart from a lookup
	 * result.
	 */
	public Value get(int theVar) {
		return mBindings.get(theVar);
	}

	public boolean isEmpty() {
		return mBindings.isEmpty();
	}

	public boolean isBound(int theVar) {
		return mBindings.containsKey(theVar);
	}

	public Iterator<ValuesPlanNode.Binding> iterator() {
		final Iterator<IntObjectCursor<Value>> aIter = mBindings.iterator();
		return new AbstractIterator<ValuesPlanNode.Binding>() {
			@Override
			protected ValuesPlanNode.Binding computeNext() {
				// AbstractIterator calls computeNext lazily, one entry at a time, and endOfData
				// makes hasNext() return false once the map iterator is exhausted.
				if (aIter.hasNext()) {
					IntObjectCursor<Value> aCursor = aIter.next();
					return new BindingImpl(aCursor.key, aCursor.value);
				}
				return endOfData();
			}
		};
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(mBindings);
	}

	@Override
	public boolean equals(Object theObject) {
		if (theObject == null) {
			return false;
		}
		else if (theObject == this) {
			return true;
		}
		else if (theObject instanceof BindingsImpl) {
			BindingsImpl aBinding = (BindingsImpl) theObject;
			return mBindings.equals(aBinding.mBindings);
		}
		else {
			return false;
		}
	}

	@Override
	public String toString() {
		return mBindings.toString();
	}
}
