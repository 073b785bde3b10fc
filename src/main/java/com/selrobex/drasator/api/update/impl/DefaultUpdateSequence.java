/*
 * Keeps an ordered, unchangeable copy of update operations. Iteration, size, hashing and equality
 * all come from that list, and contains checks each element with equals.
 */
package com.selrobex.drasator.api.update.impl;

import com.selrobex.drasator.api.update.UpdateOperation;
import com.selrobex.drasator.api.update.UpdateSequence;

import java.util.Collection;
import java.util.Iterator;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Iterables;

/**
 * The default implementation of a {@link UpdateSequence}.
 *
 */
public class DefaultUpdateSequence implements UpdateSequence {
	private final ImmutableList<UpdateOperation> mOperations;

	public DefaultUpdateSequence(final Collection<UpdateOperation> theOperations) {
		// The copy hides later changes to the caller's collection, and Guava's ImmutableList
		// rejects null elements.
		mOperations = ImmutableList.copyOf(theOperations);
	}

	@Override
	public boolean contains(final UpdateOperation theOperation) {
		return Iterables.contains(this, theOperation);
	}

	@Override
	public Iterator<UpdateOperation> iterator() {
		return mOperations.iterator();
	}

	@Override
	public int size() {
		return mOperations.size();
	}

	@Override
	public String toString() {
		// Two operations print as "UpdateSequence [", then each operation on its own line, the
		// second indented by three spaces, then "]".
		return "UpdateSequence [\n" + Joiner.on("\n   ").join(this) + "\n]";
	}

	@Override
	public int hashCode() {
		return mOperations.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Using instanceof lets subclasses compare equal to this class.
		if (!(obj instanceof DefaultUpdateSequence)) {
			return false;
		}
		final DefaultUpdateSequence other = (DefaultUpdateSequence) obj;
		// Order and duplicates count in this check, so [a, b] does not equal [b, a].
		return size() == other.size()
			&& other.mOperations.equals(mOperations);
	}
}
