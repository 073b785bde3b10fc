/*
 * Builds the storage codecs for binary counts of one order: a sorted delta compressor and a
 * fixed-width key IO for a key-value store. Both read the values through the order's
 * BinaryTransformer, so X is always the order's first value. The sorted compressor encodes each
 * record against the one before it, so a run must be decoded from its first record onward.
 */
package com.selrobex.drasator.index.disk.compression;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.primitives.Serializers;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.MutableBinaryCount;
import com.selrobex.drasator.index.disk.rocks.AggregateRocksIO;
import com.selrobex.drasator.index.disk.rocks.Encoder;
import com.selrobex.drasator.index.disk.rocks.RocksIO;

import java.io.IOException;

/**
 * <p>Factory methods for {@link DataCompressor} implementations suitable for compressing {@link BinaryCount}
 * elements of a binary order.</p>
 */
public class BinaryCompressors {

	/**
	 * Records are written in the layout of the order: the first value is written as the difference to the previous
	 * one when it did not decrease.
	 */
	public static SortedDataCompressor<BinaryCount> sorted(IndexOrder theOrder) {
		return new SortedBinaryCompressor(BinaryTransformers.getTransformer(theOrder));
	}

	/**
	 * Keys are 24 bytes: the two values in the layout of the order and the context, first or last as the order has
	 * it. The count is not part of the key and is passed in separately on read.
	 */
	public static RocksIO<BinaryCount> io(IndexOrder theOrder) {
		return new BinaryIO(theOrder);
	}

	public static Encoder<BinaryCount> encoder(IndexOrder theOrder) {
		throw new UnsupportedOperationException("No encoder for the counts of " + theOrder);
	}

	/**
	 * Record layout: a control byte with flags (context present, context the same as the previous record's, first
	 * value as a difference), the two values in the layout of the order, the count and the context if written, each
	 * as a variable-length long. The first record of a run is written whole.
	 */
	private static class SortedBinaryCompressor extends AbstractDataCompressor<BinaryCount> implements SortedDataCompressor<BinaryCount> {

		/**
		 * These are the flag bits of the control byte. When a context is present and unchanged,
		 * bits 1 and 2 are both set and the context itself is not written.
		 */
		private static final int FLAG_HAS_CONTEXT = 1;

		private static final int FLAG_SAME_CONTEXT = 2;

		private static final int FLAG_X_DIFF = 4;

		private final BinaryTransformer mTransformer;

		SortedBinaryCompressor(final BinaryTransformer theTransformer) {
			mTransformer = theTransformer;
		}

		@Override
		protected BinaryCount[] array(final int theSize) {
			return new BinaryCount[theSize];
		}

		@Override
		protected void compressTo(final ByteWriter theWriter, final BinaryCount theCurrent) throws IOException {
			// The first record of a run carries at most the context flag, so its X is written
			// whole and its context, if any, follows.
			write(theWriter, theCurrent.hasContext() ? FLAG_HAS_CONTEXT : 0, mTransformer.getX(theCurrent), theCurrent);
		}

		@Override
		protected void compressTo(final ByteWriter theWriter, final BinaryCount thePrevious, final BinaryCount theCurrent) throws IOException {
			final long aPrevX = mTransformer.getX(thePrevious);
			final long aX = mTransformer.getX(theCurrent);

			int aFlags = 0;
			if (theCurrent.hasContext()) {
				aFlags |= FLAG_HAS_CONTEXT;
				// SAME_CONTEXT is set only together with HAS_CONTEXT, so a record without a
				// context never takes the previous record's context.
				if (thePrevious.hasContext() && thePrevious.getContext() == theCurrent.getContext()) {
					aFlags |= FLAG_SAME_CONTEXT;
				}
			}
			// Example: with a previous X of 100, a current X of 105 sets X_DIFF and writes 5,
			// while a current X of 40 leaves the flag clear and writes 40.
			if (aX >= aPrevX) {
				aFlags |= FLAG_X_DIFF;
			}

			write(theWriter, aFlags, (aFlags & FLAG_X_DIFF) != 0 ? aX - aPrevX : aX, theCurrent);
		}

		private void write(final ByteWriter theWriter, final int theFlags, final long theFirst, final BinaryCount theCurrent) throws IOException {
			// The flags use only the low three bits, so the byte reads back as the same
			// non-negative value.
			theWriter.writeByte((byte) theFlags);
			theWriter.writeVLong(theFirst);
			theWriter.writeVLong(mTransformer.getY(theCurrent));
			theWriter.writeVLong(theCurrent.getCount());

			// The context is written only when it is present and differs from the previous
			// record's; the decoder uses the same flags to decide whether to read it.
			if ((theFlags & FLAG_HAS_CONTEXT) != 0 && (theFlags & FLAG_SAME_CONTEXT) == 0) {
				theWriter.writeVLong(theCurrent.getContext());
			}
		}

		@Override
		protected BinaryCount decompressFrom(final ByteReader theReader) throws IOException {
			// The null previous is never dereferenced for records written by the one-argument
			// compressTo, which never sets X_DIFF or SAME_CONTEXT.
			return decompressFrom(theReader, null);
		}

		@Override
		protected BinaryCount decompressFrom(final ByteReader theReader, final BinaryCount thePrevious) throws IOException {
			final int aFlags = theReader.readByte();

			final long aFirst = theReader.readVLong();
			// This reverses the delta: with X_DIFF set, a 5 read after a previous X of 100 gives
			// 105.
			final long aX = (aFlags & FLAG_X_DIFF) != 0 ? mTransformer.getX(thePrevious) + aFirst : aFirst;
			final long aY = theReader.readVLong();
			final long aCount = theReader.readVLong();

			final long aContext;
			if ((aFlags & FLAG_HAS_CONTEXT) == 0) {
				// -1 marks a missing context and is what create receives when the flag is clear.
				aContext = -1L;
			}
			else if ((aFlags & FLAG_SAME_CONTEXT) != 0) {
				aContext = thePrevious.getContext();
			}
			else {
				aContext = theReader.readVLong();
			}

			return mTransformer.create(aX, aY, aCount, aContext);
		}

		@Override
		public int uncompressedSize() {
			// four 8-byte values: the two ids, the count and the context
			return 32;
		}

		@Override
		public int compressedMinSize() {
			// The minimum is one control byte plus one byte each for X, Y and the count, with no
			// context written.
			return 4;
		}

		@Override
		public int compressedMaxSize() {
			// The maximum is the control byte plus four variable-length longs of at most 10 bytes
			// each: 1 + 4 × 10 = 41.
			return 41;
		}
	}

	/**
	 * The two values in the layout of the order and the context form a fixed 24-byte key.
	 */
	private static class BinaryIO implements AggregateRocksIO<BinaryCount> {

		/**
		 * This is set by the order: when true, the context takes the first 8 bytes of the key,
		 * otherwise the last 8.
		 */
		private final boolean mContextFirst;

		private final BinaryTransformer mTransformer;

		BinaryIO(final IndexOrder theOrder) {
			mContextFirst = theOrder.isContextFirst();
			mTransformer = BinaryTransformers.getTransformer(theOrder);
		}

		@Override
		public int keySize(final BinaryCount theElement) throws IOException {
			return Long.BYTES * 3;
		}

		@Override
		public int writeKey(final BinaryCount theElement, final byte[] theKey, int theOffset) throws IOException {
			if (mContextFirst) {
				Serializers.UNSIGNED_LONG.serialize(theElement.getContext(), theKey, theOffset);
				theOffset += Long.BYTES;
			}

			Serializers.UNSIGNED_LONG.serialize(mTransformer.getX(theElement), theKey, theOffset);
			theOffset += Long.BYTES;
			Serializers.UNSIGNED_LONG.serialize(mTransformer.getY(theElement), theKey, theOffset);
			theOffset += Long.BYTES;

			if (!mContextFirst) {
				Serializers.UNSIGNED_LONG.serialize(theElement.getContext(), theKey, theOffset);
				theOffset += Long.BYTES;
			}

			// Returns the offset just past the key, which is the given offset plus 24.
			return theOffset;
		}

		@Override
		public BinaryCount read(final byte[] theKey, int theOffset, final int theLength, final long theCount, final BinaryCount theOldElement) throws IOException {
			long aContext = 0L;
			if (mContextFirst) {
				aContext = Serializers.UNSIGNED_LONG.deserialize(theKey, theOffset);
				theOffset += Long.BYTES;
			}

			final long aX = Serializers.UNSIGNED_LONG.deserialize(theKey, theOffset);
			theOffset += Long.BYTES;
			final long aY = Serializers.UNSIGNED_LONG.deserialize(theKey, theOffset);
			theOffset += Long.BYTES;

			if (!mContextFirst) {
				aContext = Serializers.UNSIGNED_LONG.deserialize(theKey, theOffset);
			}

			// The values read from the key are in the order's layout, and create turns them back
			// into the count's own X and Y.
			final BinaryCount aCount = mTransformer.create(aX, aY, theCount, aContext);

			// A mutable old element is overwritten and returned instead of allocating a new one.
			if (theOldElement instanceof MutableBinaryCount) {
				final MutableBinaryCount aMutable = (MutableBinaryCount) theOldElement;
				// The X and Y of aCount are copied, not aX and aY, so a swapped order still stores
				// the count's own layout. For example, key values X 3 and Y 9 under SWAPPED give
				// setX(9) and setY(3).
				aMutable.setX(aCount.getX());
				aMutable.setY(aCount.getY());
				aMutable.setCount(theCount);
				aMutable.setContext(aContext);
				return aMutable;
			}
			return aCount;
		}
	}
}
