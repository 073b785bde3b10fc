package com.selrobex.drasator.index;

import shadow.com.google.common.google.common.primitives.Longs;

/**
 * Namespace for factory methods for {@link UnaryCount} objects.
 */
public final class UnaryCounts {

	/**
	 * Create and return a new mutable {@link UnaryCount}.
	 * @return a new mutable {@link UnaryCount} instance with the given {@code x}, {@code count} and {@code context} values.
	 */
	public static MutableUnaryCount mutable(final long theX, final long theCount, final long theContext) {
		return new MutableUnaryCountImpl(theX, theCount, theContext);
	}
	
	/**
	 * Create and return a new mutable non-{@code C} count.<br>
	 * <b>Note:</b> in most cases you should use {@link #mutable(long, long, long)}.
	 * @return a new mutable {@link UnaryCount} instance with the given {@code x} and {@code count} values; the context value is {@code -1}.
	 */
	public static MutableUnaryCount mutable(final long theX, final long theCount) {
		// Context -1 makes hasContext false.
		return new MutableUnaryCountImpl(theX, theCount, -1L);
	}
	
	/**
	 * Create a new immutable non-{@code C} count object using the given {@code x} and {@code count} values; the context value is {@code -1}.<br/>
	 * <b>Note:</b> in most cases you should use {@link #create(long, long, long)}.
	 * @return a new {@link UnaryCount} with the given {@code count} and {@code x}.
	 */
	public static UnaryCount create(final long theX, final long theCount) {
		return new LongNoContextUnaryCountImpl(theX, theCount);
	}
	
	/**
	 * Create a new immutable count object using the given {@code x}, {@code count} and {@code context} values.<br>
	 * If {@code theContext} is {@code -1}, the instance is not a {@code C} count, as in {@link #create(long, long)}.
	 * @return a new {@link UnaryCount} with the given {@code count}, {@code x} and {@code context}.
	 */
	public static UnaryCount create(final long theX, final long theCount, final long theContext) {
		// A context of -1 is the no-context marker, so it takes the two-field form. Both forms
		// return -1 from getContext, so they compare and hash equal.
		if (theContext == -1L) {
			return create(theX, theCount);
		}
		else {
			return new LongUnaryCountImpl(theX, theCount, theContext);
		}
	}

	/*
	 * A unary count consisting of three longs.
	 */
	private static class LongUnaryCountImpl extends AbstractUnaryCountImpl {

		private final long mX;
		
		private final long mCount;
		
		private final long mContext;
		
		private LongUnaryCountImpl(final long theX, final long theCount, final long theContext) {
			mX = theX;
			mCount = theCount;
			mContext = theContext;
		}
		
		@Override
		public final long getContext() {
			return mContext;
		}
		
		@Override
		public final long getX() {
			return mX;
		}
		
		@Override
		public final long getCount() {
			return mCount;
		}

		@Override
		public LongUnaryCountImpl copy() {
			return new LongUnaryCountImpl(mX, mCount, mContext);
		}
	}
	
	private static class LongNoContextUnaryCountImpl extends AbstractUnaryCountImpl {

		private final long mX;
		
		private final long mCount;
		
		private LongNoContextUnaryCountImpl(final long theX, final long theCount) {
			mX = theX;
			mCount = theCount;
		}

		@Override
		public final long getX() {
			return mX;
		}
		
		@Override
		public final long getCount() {
			return mCount;
		}
		
		@Override
		public long getContext() {
			// A fixed -1 keeps hasContext false for every instance of this class.
			return -1L;
		}

		@Override
		public UnaryCount copy() {
			return new LongNoContextUnaryCountImpl(mX, mCount);
		}
	}
	
	/**
	 * Base implementation for all unary counts.
	 */
	private static abstract class AbstractUnaryCountImpl implements UnaryCount {
		
		@Override
		public final boolean hasContext() {
			// -1 is the only context value treated as "no context"; any other value, including 0,
			// counts as present.
			return getContext() != -1L;
		}

		@Override
		public int compareTo(final UnaryCount o) {
			// Null sorts before every count.
			if (o == null) {
				return 1;
			}
			
			// Ordering goes by x, then count, then context. For example, x=1 count=3 context=5
			// sorts before x=1 count=4 context=2, because count is compared before context.
			int comp = Longs.compare(getX(), o.getX());
			if (comp == 0) {
				comp = Longs.compare(getCount(), o.getCount());
				if (comp == 0) {
					comp = Longs.compare(getContext(), o.getContext());
				}
			}

			return comp;
		}
		
		@Override
		public int hashCode() {
			// This uses the same three getters as equals, so equal counts hash alike.
			return Longs.hashCode(getContext()) >> 2 ^ Longs.hashCode(getX()) >> 1 ^ Longs.hashCode(getCount()) << 1;
		}
		
		/**
		 * Any UnaryCount with the same x, count and context is equal, whether mutable or
		 * immutable.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			else if (obj instanceof UnaryCount) {
				UnaryCount o = (UnaryCount) obj;
				return (getX() == o.getX()) && (getCount() == o.getCount()) && (getContext() == o.getContext());
			}
			else {
				return false;
			}
		}
		
		@Override
		public String toString() {
			// For x=7, context=3, count=2 this gives "(7){3}=2"; a no-context count shows {-1}.
			return "(" + getX() + "){" + getContext() + "}=" + getCount();
		}
	}
	
	private static class MutableUnaryCountImpl extends AbstractUnaryCountImpl implements MutableUnaryCount {

		private long mX;
		
		private long mCount;
		
		private long mContext;
		
		MutableUnaryCountImpl(final long theX, final long theCount, final long theContext) {
			mX = theX;
			mCount = theCount;
			mContext = theContext;
		}

		@Override
		public final long getX() {
			return mX;
		}
		@Override
		public void setX(final long theX) {
			mX = theX;
		}
		
		@Override
		public final long getCount() {
			return mCount;
		}
		@Override
		public void setCount(final long theCount) {
			mCount = theCount;
		}
		
		@Override
		public final long getContext() {
			return mContext;
		}
		@Override
		public void setContext(final long theContext) {
			mContext = theContext;
		}
		

		/**
		 * This is the same ordering as the base class: x, then count, then context.
		 */
		@Override
		public int compareTo(final UnaryCount o) {
			if (o == null) {
				return 1;
			}
			
			int comp = Longs.compare(getX(), o.getX());
			if (comp == 0) {
				comp = Longs.compare(getCount(), o.getCount());
				if (comp == 0) {
					comp = Longs.compare(getContext(), o.getContext());
				}
			}

			return comp;
		}

		@Override
		public MutableUnaryCountImpl copy() {
			return new MutableUnaryCountImpl(mX, mCount, mContext);
		}
		
		@Override
		public String toString() {
			return "(" + getX() + "){" + getContext() + "}=" + getCount();
		}
	}
}
