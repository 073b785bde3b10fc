/*
 * Holds one atom selection for a clause: a head flag, one flag per body position, and whether the
 * clause is to be pruned. Equality and hashing depend only on the clause, so two selections of the
 * same clause with different flags are equal. toString shows each flag beside its atom.
 */
package com.clarkparsia.blackout;

import java.util.List;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.collect.Lists;

/**
 * Represents a valid atom selection in a clause. To create instances, use {@link SelectionFunction#selectAtoms(Clause)}.
 * 
 * @see SelectionFunction
 */
public final class SelectionInfo  {

	private final Clause mClause;
	private final boolean mSelectedHead;
	/**
	 * Indexed by body position; the constructor keeps the passed array itself, so later writes to
	 * the caller's array show here.
	 */
	private final boolean[] mSelectedBody;
	private final boolean mToBePruned;
	private final int mHashCode;

	SelectionInfo(final Clause theClause, final boolean isToBePruned, final boolean theSelectedHead, final boolean[] theSelectedBody) {
		mClause = theClause;
		mToBePruned = isToBePruned;
		mSelectedHead = theSelectedHead;
		mSelectedBody = theSelectedBody;

		mHashCode = mClause.hashCode(); /* computed only once */
	}

	boolean isHeadSelected() {
		return mSelectedHead;
	}

	boolean isBodyAtomSelected(final int pos) {
		// pos must be below the body size, or the array access throws.
		return mSelectedBody[pos];
	}

	Clause clause() {
		return mClause;
	}

	boolean isToBePruned() { 
		return mToBePruned;
	}

	@Override
	public int hashCode() {
		return mHashCode;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) { return true; }
		if (obj == null) { return false; }
		if (getClass() != obj.getClass()) { return false; }

		SelectionInfo other = (SelectionInfo) obj;

		// The cached hash rejects unequal clauses cheaply before the full comparison; the
		// selection flags are not compared.
		return (mHashCode == other.hashCode() && Objects.equal(mClause, other.clause()));
	}

        @Override
        public String toString() {
        	// For a clause h <- a ^ b with only b selected and no pruning, this builds
        	// [false][h[false] <- a[false] ^ b[true]].
        	final StringBuilder buffer = new StringBuilder();
        	buffer.append("[" + mToBePruned + "][");
        	buffer.append(mClause.getHead() + "[" + mSelectedHead + "]");
        	if (mClause.getBody().size() > 0) {
        	    buffer.append(" <- ");
        	    final List<String> parts = Lists.newArrayList();
		    for (int i = 0; i < mSelectedBody.length; i++) {
			parts.add(mClause.getBody().get(i) + "[" + mSelectedBody[i] + "]");
		    }
		    Joiner.on(" ^ ").appendTo(buffer, parts);
		}
		buffer.append("]");
		return buffer.toString();
        }

}
