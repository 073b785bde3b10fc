/*
 * Picks, for each binary order, how a BinaryCount's stored X and Y map onto the order's first and
 * second values. A switch over every variant of the order, with and without context, returns one
 * of two stateless singletons that all callers share.
 */
package com.selrobex.drasator.index.disk.compression;

import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.BinaryCounts;
import com.selrobex.drasator.index.IndexOrder;

/**
 * The {@link BinaryTransformer}s of the binary orders. SP, PO and OS keep their values in their own order; PS, OP and
 * SO keep them swapped (as the counts of SP, PO and OS).
 */
public final class BinaryTransformers {

	private static final BinaryTransformer IDENTITY = new BinaryTransformer() {
		@Override
		public long getX(final BinaryCount theCount) {
			return theCount.getX();
		}

		@Override
		public long getY(final BinaryCount theCount) {
			return theCount.getY();
		}

		@Override
		public BinaryCount create(final long theX, final long theY, final long theCount) {
			return BinaryCounts.create(theX, theY, theCount);
		}

		@Override
		public BinaryCount create(final long theX, final long theY, final long theCount, final long theContext) {
			return BinaryCounts.create(theX, theY, theCount, theContext);
		}
	};

	/**
	 * This transformer swaps on both read and create, so create(getX(c), getY(c), …) rebuilds c
	 * unchanged. For X=2 and Y=5, getX gives 5, getY gives 2, and create(5, 2, …) calls
	 * BinaryCounts.create(2, 5, …).
	 */
	private static final BinaryTransformer SWAPPED = new BinaryTransformer() {
		@Override
		public long getX(final BinaryCount theCount) {
			return theCount.getY();
		}

		@Override
		public long getY(final BinaryCount theCount) {
			return theCount.getX();
		}

		@Override
		public BinaryCount create(final long theX, final long theY, final long theCount) {
			return BinaryCounts.create(theY, theX, theCount);
		}

		@Override
		public BinaryCount create(final long theX, final long theY, final long theCount, final long theContext) {
			return BinaryCounts.create(theY, theX, theCount, theContext);
		}
	};

	private BinaryTransformers() {
	}

	public static BinaryTransformer getTransformer(final IndexOrder theOrder) {
		switch (theOrder) {
			case SP: case SPC: case SP_NOC:
			case PO: case POC: case PO_NOC:
			case OS: case OSC: case OS_NOC:
				return IDENTITY;
			case PS: case PSC: case PS_NOC:
			case OP: case OPC: case OP_NOC:
			case SO: case SOC: case SO_NOC:
				return SWAPPED;
			// Any other order constant ends here with an exception.
			default:
				throw new IllegalArgumentException("Not a binary order: " + theOrder);
		}
	}
}
