/*
 * Creates context-count pairs, either immutable or with setters, where a context of -1 means none.
 * The mutable form extends the immutable one and inherits its equality, hashing and ordering.
 */
package com.selrobex.drasator.index;

import shadow.com.google.common.google.common.primitives.Longs;

public final class ContextCounts {

	public static ContextCount create(final long theCount, final long theContext) {
		return new ContextCountImpl(theCount, theContext);
	}

	public static MutableContextCount mutable(final long theCount, final long theContext) {
		return new MutableContextCountImpl(theCount, theContext);
	}

	private static class ContextCountImpl implements ContextCount {

		/**
		 * Protected and not final, so MutableContextCountImpl's setters can change it.
		 */
		protected long mCount;

		protected long mContext;

		public ContextCountImpl(final long theCount, final long theContext) {
			mCount = theCount;

			mContext = theContext;
		}

		@Override
		public final long getCount() {
			return mCount;
		}

		@Override
		public final long getContext() {
			return mContext;
		}

		@Override
		public final boolean hasContext() {
			return mContext != -1L;
		}

		@Override
		public int compareTo(final ContextCount o) {
			long aTripleContext = o.getContext();

			// The context is compared only when neither side is 0; if either is 0, the order falls
			// to the count. Example: {0}=5 against {9}=3 compares the counts 5 and 3 and sorts
			// after.
			int comp = mContext != 0 && aTripleContext != 0 ? Longs.compare(mContext, aTripleContext) : 0;

			if (comp == 0) {
				comp = Longs.compare(mCount, o.getCount());
			}

			return comp;
		}

		@Override
		public ContextCountImpl copy() {
			return new ContextCountImpl(mCount, mContext);
		}

		@Override
		public int hashCode() {
			// Shifts bind tighter than ^, so this is (hash(context)>>1) ^ (hash(count)<<1).
			return Longs.hashCode(mContext) >> 1 ^ Longs.hashCode(mCount) << 1;
		}

		@Override
		public boolean equals(final Object obj) {
			if (obj == this) {
				return true;
			}
			if (obj instanceof ContextCount) {
				final ContextCount o = (ContextCount) obj;
				return mCount == o.getCount() && mContext == o.getContext();
			}
			return false;
		}

		@Override
		public String toString() {
			return "{" + getContext() + "}=" + getCount();
		}
	}

	private static class MutableContextCountImpl extends ContextCountImpl implements MutableContextCount {

		public MutableContextCountImpl(final long theCount, final long theContext) {
			super(theCount, theContext);
		}

		@Override
		public void setContext(long theContext) {
			this.mContext = theContext;
		}

		@Override
		public void setCount(long theCount) {
			this.mCount = theCount;
		}
	}
}
