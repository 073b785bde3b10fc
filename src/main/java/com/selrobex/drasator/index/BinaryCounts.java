/*
 * Builds BinaryCount values: records of x, y, a count and an optional context, where -1 means no
 * context. The immutable layouts store each field as int when its value fits and as long
 * otherwise. They share equality, hashing and ordering through AbstractBinaryCountImpl, while the
 * mutable variant repeats that logic on its own fields. The from methods view quads as counts
 * through one reused mutable instance.
 */
package com.selrobex.drasator.index;

import java.util.Iterator;

import shadow.com.google.common.google.common.base.Function;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Iterators;
import shadow.com.google.common.google.common.primitives.Ints;
import shadow.com.google.common.google.common.primitives.Longs;

public final class BinaryCounts {

	/**
	 * One instance serves every call. apply overwrites and returns the same object, so a value
	 * read from from() changes on the next element and must be copied with copy() to keep it. Its
	 * count stays at 1 as set here, since apply never updates it.
	 */
	private static Function<Quad, BinaryCount> QUAD_TO_BINARY = new Function<Quad, BinaryCount>() {

		MutableBinaryCount mCount = BinaryCounts.mutable(0, 0, 1, 0);

		@Override
		public BinaryCount apply(Quad theQuad) {
			mCount.setX(theQuad.getX());
			mCount.setY(theQuad.getY());
			mCount.setContext(theQuad.getContext());

			return mCount;
		}
	};

	public static Iterable<BinaryCount> from(Iterable<Quad> theQuads) {
		// A lazy view: quads are converted only as the result is iterated.
		return Iterables.transform(theQuads, QUAD_TO_BINARY);
	}

	public static Iterator<BinaryCount> from(Iterator<Quad> theQuads) {
		return Iterators.transform(theQuads, QUAD_TO_BINARY);
	}

	public static MutableBinaryCount mutable(final long theX, final long theY, final long theZ, final long theContext) {
		return new MutableBinaryCountImpl(theX, theY, theZ, theContext);
	}

	public static MutableBinaryCount mutable(final long theX, final long theY, final long theZ) {
		// -1 marks the missing context, which is what hasContext tests for.
		return new MutableBinaryCountImpl(theX, theY, theZ, -1);
	}

	/**
	 * Picks the narrowest layout. Example: (5, 3, 10) gives IntNoContextBinaryCountImpl. (5, 3,
	 * 3000000000) keeps y as int but needs a long count, giving
	 * IntPredicateNoContextBinaryCountImpl. (5, 3000000000, 10) gives
	 * LongNoContextBinaryCountImpl.
	 */
	public static BinaryCount create(final long theX, final long theY, final long theZ) {
		// use the compact int representations when the values fit
		if (theY < Integer.MAX_VALUE) {

			// The all-int layout also needs x and the count to pass these bounds; otherwise only y
			// is stored as int.
			final boolean theFits = theZ > Integer.MIN_VALUE && theZ < Integer.MAX_VALUE && theX < Integer.MAX_VALUE;

			return theFits ? new IntNoContextBinaryCountImpl(theX, theY, theZ) : new IntPredicateNoContextBinaryCountImpl(theX, theY, theZ);
		}

		return new LongNoContextBinaryCountImpl(theX, theY, theZ);
	}

	/**
	 * A context of -1 is routed to the three-argument form, so no context-bearing layout ever
	 * stores -1.
	 */
	public static BinaryCount create(final long theX, final long theY, final long theCount, final long theContext) {
		if (theContext == -1L) {
			return create(theX, theY, theCount);
		}

		// use the compact int representations when the values fit
		if (theY < Integer.MAX_VALUE) {

			// The context must pass its bound as well for the all-int layout; otherwise only y is
			// narrowed.
			final boolean theFits = theCount > Integer.MIN_VALUE && theCount < Integer.MAX_VALUE && theX < Integer.MAX_VALUE && theContext < Integer.MAX_VALUE;

			return theFits ? new IntBinaryCountImpl(theX, theY, theCount, Ints.checkedCast(theContext)) : new IntPredicateBinaryCountImpl(theX, theY, theCount, theContext);
		}

		return new LongBinaryCountImpl(theX, theY, theCount, theContext);
	}

	/**
	 * The layout used when y is not below Integer.MAX_VALUE; every field is kept as long.
	 */
	private static class LongBinaryCountImpl extends AbstractBinaryCountImpl {
		private final long mX;

		private final long mY;

		private final long mZ;

		private final long mContext;

		private LongBinaryCountImpl(final long theX, final long theY, final long theZ, final long theContext) {
			mX = theX;
			mY = theY;
			mZ = theZ;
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
		public final long getY() {
			return mY;
		}

		@Override
		public final long getCount() {
			return mZ;
		}

		@Override
		public LongBinaryCountImpl copy() {
			return new LongBinaryCountImpl(mX, mY, mZ, mContext);
		}
	}

	private static class LongNoContextBinaryCountImpl extends AbstractBinaryCountImpl {
		private final long mX;

		private final long mY;

		private final long mZ;

		private LongNoContextBinaryCountImpl(final long theX, final long theY, final long theZ) {
			mX = theX;
			mY = theY;
			mZ = theZ;
		}

		@Override
		public final long getX() {
			return mX;
		}

		@Override
		public final long getY() {
			return mY;
		}

		@Override
		public final long getCount() {
			return mZ;
		}

		@Override
		public long getContext() {
			// Fixed at -1, so hasContext is false for this layout.
			return -1L;
		}

		@Override
		public BinaryCount copy() {
			return new LongNoContextBinaryCountImpl(mX, mY, mZ);
		}
	}

	private static class IntPredicateBinaryCountImpl extends AbstractBinaryCountImpl {
		private final long mX;

		private final long mZ;

		private final int mY;

		private final long mContext;

		private IntPredicateBinaryCountImpl(final long theX, final long theY, final long theZ, final long theContext) {
			mX = theX;
			// create chooses this layout only when y is below Integer.MAX_VALUE. y is stored as
			// int and widened back to long in getY.
			mY = (int) theY;
			mZ = theZ;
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
		public final long getY() {
			return mY;
		}

		@Override
		public final long getCount() {
			return mZ;
		}

		@Override
		public BinaryCount copy() {
			return new IntPredicateBinaryCountImpl(mX, mY, mZ, mContext);
		}
	}

	private static class IntPredicateNoContextBinaryCountImpl extends AbstractBinaryCountImpl {
		private final long mX;

		private final long mZ;

		private final int mY;

		private IntPredicateNoContextBinaryCountImpl(final long theX, final long theY, final long theZ) {
			mX = theX;
			mY = (int) theY;
			mZ = theZ;
		}

		@Override
		public final long getX() {
			return mX;
		}

		@Override
		public final long getY() {
			return mY;
		}

		@Override
		public final long getCount() {
			return mZ;
		}

		@Override
		public long getContext() {
			return -1L;
		}

		@Override
		public BinaryCount copy() {
			return new IntPredicateNoContextBinaryCountImpl(mX, mY, mZ);
		}
	}

	/**
	 * The most compact layout, with all four fields as int. create chooses it only when the
	 * context is not -1 and every fit test passes.
	 */
	private static class IntBinaryCountImpl extends AbstractBinaryCountImpl {
		private final int mX;

		private final int mY;

		private final int mZ;

		private final int mContext;

		private IntBinaryCountImpl(final long theX, final long theY, final long theZ, final long theContext) {
			mX = (int) theX;
			mY = (int) theY;
			mZ = (int) theZ;
			mContext = (int) theContext;
		}

		@Override
		public final long getX() {
			return mX;
		}

		@Override
		public final long getY() {
			return mY;
		}

		@Override
		public final long getCount() {
			return mZ;
		}

		@Override
		public final long getContext() {
			return mContext;
		}

		@Override
		public BinaryCount copy() {
			return new IntBinaryCountImpl(mX, mY, mZ, mContext);
		}
	}

	private static class IntNoContextBinaryCountImpl extends AbstractBinaryCountImpl {
		private final int mX;

		private final int mY;

		private final int mZ;

		private IntNoContextBinaryCountImpl(final long theX, final long theY, final long theZ) {
			mX = (int) theX;
			mY = (int) theY;
			mZ = (int) theZ;
		}

		@Override
		public final long getX() {
			return mX;
		}

		@Override
		public final long getY() {
			return mY;
		}

		@Override
		public final long getCount() {
			return mZ;
		}

		@Override
		public long getContext() {
			return -1L;
		}

		@Override
		public BinaryCount copy() {
			return new IntNoContextBinaryCountImpl(mX, mY, mZ);
		}
	}

	/**
	 * Holds equality, hashing and ordering for the immutable layouts. Because it works through the
	 * getters, values of different layouts are equal when all four fields match.
	 */
	private abstract static class AbstractBinaryCountImpl implements BinaryCount {

		@Override
		public final boolean hasContext() {
			return getContext() != -1;
		}

		@Override
		public int compareTo(final BinaryCount o) {
			// A null argument sorts before this value.
			if (o == null) {
				return 1;
			}

			// Values are ordered by context, then x, then y. The count is not compared, so two
			// values differing only in count compare as 0 yet are not equal.
			int comp = Longs.compare(getContext(), o.getContext());
			if (comp == 0) {
				comp = Longs.compare(getX(), o.getX());
				if (comp == 0) {
					comp = Longs.compare(getY(), o.getY());
				}
			}
			return comp;
		}

		@Override
		public int hashCode() {
			// Shifts bind tighter than ^, so this is (hash(context)>>2) ^ (hash(x)>>1) ^ hash(y) ^
			// (hash(count)<<1). MutableBinaryCountImpl uses the same formula, so equal values of
			// either kind hash alike.
			return Longs.hashCode(getContext()) >> 2 ^ Longs.hashCode(getX()) >> 1 ^ Longs.hashCode(getY()) ^ Longs.hashCode(getCount()) << 1;
		}

		@Override
		public boolean equals(final Object obj) {
			if (obj == this) {
				return true;
			}
			if (obj instanceof BinaryCount) {
				final BinaryCount o = (BinaryCount) obj;
				return this.getX() == o.getX() && this.getY() == o.getY() && this.getCount() == o.getCount() && this.getContext() == o.getContext();
			}
			return false;
		}

		@Override
		public String toString() {
			// Example: x 5, y 3, context 7 and count 2 print as (5, 3){7}=2.
			return "(" + getX() + ", " + getY() + "){" + getContext() + "}="
			        + getCount();
		}
	}

	/**
	 * The only layout with setters. It keeps every field as long and repeats the shared logic
	 * because it does not extend AbstractBinaryCountImpl.
	 */
	private static class MutableBinaryCountImpl implements MutableBinaryCount {

		private long mX;

		private long mY;

		private long mZ;

		private long mContext;

		public MutableBinaryCountImpl(final long theX, final long theY, final long theZ, final long theContext) {
			mX = theX;
			mY = theY;
			mZ = theZ;
			mContext = theContext;
		}

		@Override
		public final long getX() {
			return mX;
		}

		@Override
		public void setX(long theX) {
			mX = theX;
		}

		@Override
		public final long getY() {
			return mY;
		}

		@Override
		public void setY(long theY) {
			mY = theY;
		}

		@Override
		public final long getCount() {
			return mZ;
		}

		@Override
		public void setCount(long theZ) {
			this.mZ = theZ;
		}

		@Override
		public final long getContext() {
			return mContext;
		}

		@Override
		public void setContext(long theContext) {
			this.mContext = theContext;
		}

		@Override
		public final boolean hasContext() {
			return mContext != -1L;
		}

		@Override
		public int compareTo(final BinaryCount o) {
			if (o == null) {
				return 1;
			}

			int comp = Longs.compare(getContext(), o.getContext());
			if (comp == 0) {
				comp = Longs.compare(getX(), o.getX());
				if (comp == 0) {
					comp = Longs.compare(getY(), o.getY());
				}
			}
			return comp;
		}

		@Override
		public MutableBinaryCountImpl copy() {
			return new MutableBinaryCountImpl(mX, mY, mZ, mContext);
		}

		@Override
		public int hashCode() {
			return Longs.hashCode(mContext) >> 2 ^ Longs.hashCode(mX) >> 1 ^ Longs.hashCode(mY) ^ Longs.hashCode(mZ) << 1;
		}

		@Override
		public boolean equals(final Object obj) {
			if (obj == this) {
				return true;
			}
			// Also equal to a Quad with the same x, y and context whose z matches this count.
			if (obj instanceof Quad) {
				final Quad o = (Quad) obj;
				return mX == o.getX() && mY == o.getY() && mZ == o.getZ() && mContext == o.getContext();
			}
			else if (obj instanceof BinaryCount) {
				final BinaryCount oc = (BinaryCount) obj;
				return mX == oc.getX() && mY == oc.getY() && mZ == oc.getCount() && mContext == oc.getContext();
			}
			return false;
		}

		@Override
		public String toString() {
			return "(" + getX() + ", " + getY() + "){" + getContext() + "}=" + getCount();
		}
	}
}
