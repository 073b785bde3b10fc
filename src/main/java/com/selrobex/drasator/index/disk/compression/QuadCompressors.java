/*
 * Builds the storage codecs for quads of one order: an unsorted compressor that writes every
 * record whole, a sorted one that encodes each record against the one before it, and a fixed-width
 * key writer for a key-value store. All of them go through the order's QuadTransformer, so X, Y
 * and Z are the order's first, second and third values, and the context is kept apart.
 */
package com.selrobex.drasator.index.disk.compression;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.primitives.Serializers;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.disk.rocks.Encoder;
import com.selrobex.drasator.index.disk.rocks.RocksIO;

import java.io.IOException;

/**
 * <p>Factory methods for {@link DataCompressor} implementations suitable for compressing {@link Quad} elements of a
 * ternary order.</p>
 */
public class QuadCompressors {

	/**
	 * Each record is written on its own, so any record can be decoded without the one before it.
	 */
	public static UnsortedDataCompressor<Quad> unsorted(IndexOrder theOrder) {
		return new UnsortedQuadCompressor(QuadTransformers.getTransformer(theOrder));
	}

	/**
	 * Each record is written relative to the one before it, which must be its predecessor in the order.
	 */
	public static SortedDataCompressor<Quad> sorted(IndexOrder theOrder) {
		return new SortedQuadCompressor(QuadTransformers.getTransformer(theOrder));
	}

	/**
	 * Keys are 32 bytes: the three values in the layout of the order and the context, first or last as the order
	 * has it.
	 */
	public static RocksIO<Quad> io(IndexOrder theOrder) {
		return new QuadIO(theOrder);
	}

	public static Encoder<Quad> encoder(IndexOrder theOrder) {
		throw new UnsupportedOperationException("No encoder for the quads of " + theOrder);
	}

	/**
	 * Record layout: a control byte, then the three values in the layout of the order and, only when present, the
	 * context, each as a variable-length long.
	 */
	private static abstract class AbstractQuadCompressor extends AbstractDataCompressor<Quad> {

		/** control byte indicating the element has a context */
		static final byte HAS_CONTEXT = 6;

		/** control byte indicating that the element does NOT have a context */
		static final byte NO_CONTEXT = 7;

		/**
		 * The subclasses share this transformer and read and write the values only through it.
		 */
		final QuadTransformer mTransformer;

		AbstractQuadCompressor(final QuadTransformer theTransformer) {
			mTransformer = theTransformer;
		}

		@Override
		protected Quad[] array(final int theSize) {
			return new Quad[theSize];
		}

		@Override
		protected void compressTo(final ByteWriter theWriter, final Quad theCurrent) throws IOException {
			// The control byte is 6 or 7 here. The single-record decoder tests only for 6, so any
			// other byte is read as no context.
			theWriter.writeByte(theCurrent.hasContext() ? HAS_CONTEXT : NO_CONTEXT);

			theWriter.writeVLong(mTransformer.getX(theCurrent));
			theWriter.writeVLong(mTransformer.getY(theCurrent));
			theWriter.writeVLong(mTransformer.getZ(theCurrent));

			// Without a context nothing more is written, so such a record takes at least four
			// bytes.
			if (theCurrent.hasContext()) {
				theWriter.writeVLong(theCurrent.getContext());
			}
		}

		@Override
		protected Quad decompressFrom(final ByteReader theReader) throws IOException {
			// the values are read in the order compressTo wrote them
			final boolean aHasContext = theReader.readByte() == HAS_CONTEXT;
			final long aX = theReader.readVLong();
			final long aY = theReader.readVLong();
			final long aZ = theReader.readVLong();
			// The context is read last and only when flagged; otherwise -1 is passed as the
			// context.
			return mTransformer.create(aX, aY, aZ, aHasContext ? theReader.readVLong() : -1L);
		}

		@Override
		public int uncompressedSize() {
			// four 8-byte values: the three ids and the context
			return 32;
		}

		@Override
		public int compressedMinSize() {
			// The minimum is the control byte plus three one-byte values, with no context.
			return 4;
		}

		@Override
		public int compressedMaxSize() {
			// the control byte and four variable-length longs of at most 10 bytes
			return 41;
		}
	}

	/**
	 * Ignores the previous record both when writing and when reading, so each record decodes on
	 * its own, in any order.
	 */
	private static class UnsortedQuadCompressor extends AbstractQuadCompressor implements UnsortedDataCompressor<Quad> {

		UnsortedQuadCompressor(final QuadTransformer theTransformer) {
			super(theTransformer);
		}

		@Override
		protected void compressTo(final ByteWriter theWriter, final Quad thePrevious, final Quad theCurrent) throws IOException {
			compressTo(theWriter, theCurrent);
		}

		@Override
		protected Quad decompressFrom(final ByteReader theReader, final Quad thePrevious) throws IOException {
			return decompressFrom(theReader);
		}
	}

	/**
	 * The control byte of a record after the first holds flags: the context is absent, the same as the previous
	 * record's, or written; the first value is written as the difference to the previous first value when it did not
	 * decrease (it decreases only where the context changes in a context-first order).
	 */
	private static class SortedQuadCompressor extends AbstractQuadCompressor implements SortedDataCompressor<Quad> {

		/**
		 * These are the control-byte flags of records written against a predecessor. SAME_CONTEXT
		 * is set only with HAS_CONTEXT, so the flag values 2 and 6 are never written.
		 */
		private static final int FLAG_HAS_CONTEXT = 1;

		private static final int FLAG_SAME_CONTEXT = 2;

		private static final int FLAG_X_DIFF = 4;

		SortedQuadCompressor(final QuadTransformer theTransformer) {
			super(theTransformer);
		}

		@Override
		protected void compressTo(final ByteWriter theWriter, final Quad thePrevious, final Quad theCurrent) throws IOException {
			// A record with no predecessor goes through the inherited compressTo instead, with
			// control byte 6 or 7 and its X written whole.
			final long aPrevX = mTransformer.getX(thePrevious);
			final long aX = mTransformer.getX(theCurrent);

			int aFlags = 0;
			if (theCurrent.hasContext()) {
				aFlags |= FLAG_HAS_CONTEXT;
				if (thePrevious.hasContext() && thePrevious.getContext() == theCurrent.getContext()) {
					aFlags |= FLAG_SAME_CONTEXT;
				}
			}
			// Example: previous (context 2, X 90), current (context 3, X 10). X decreased, so
			// X_DIFF stays clear, the flags are 1, and 10 and then the context 3 are written
			// whole.
			if (aX >= aPrevX) {
				aFlags |= FLAG_X_DIFF;
			}

			theWriter.writeByte((byte) aFlags);
			// X_DIFF is set only when aX is at least aPrevX; for example, 90 followed by 95 writes
			// 5.
			theWriter.writeVLong((aFlags & FLAG_X_DIFF) != 0 ? aX - aPrevX : aX);
			theWriter.writeVLong(mTransformer.getY(theCurrent));
			theWriter.writeVLong(mTransformer.getZ(theCurrent));

			// The context is written only when present and changed; with flags 3 or 7 the reader
			// takes it from the previous record.
			if ((aFlags & FLAG_HAS_CONTEXT) != 0 && (aFlags & FLAG_SAME_CONTEXT) == 0) {
				theWriter.writeVLong(theCurrent.getContext());
			}
		}

		@Override
		protected Quad decompressFrom(final ByteReader theReader, final Quad thePrevious) throws IOException {
			// The one-argument decoder is inherited and reads the control byte 6 or 7, while this
			// one reads the flags of records that have a predecessor.
			final int aFlags = theReader.readByte();

			final long aFirst = theReader.readVLong();
			// The previous X is added back only when X_DIFF is set, so thePrevious must be the
			// record decoded just before this one.
			final long aX = (aFlags & FLAG_X_DIFF) != 0 ? mTransformer.getX(thePrevious) + aFirst : aFirst;
			final long aY = theReader.readVLong();
			final long aZ = theReader.readVLong();

			final long aContext;
			if ((aFlags & FLAG_HAS_CONTEXT) == 0) {
				aContext = -1L;
			}
			else if ((aFlags & FLAG_SAME_CONTEXT) != 0) {
				// The previous record's context is reused when SAME_CONTEXT is set, which is
				// another reason each record must be decoded after its predecessor.
				aContext = thePrevious.getContext();
			}
			else {
				aContext = theReader.readVLong();
			}

			return mTransformer.create(aX, aY, aZ, aContext);
		}
	}

	/**
	 * The three values in the layout of the order and the context form a fixed 32-byte key.
	 */
	private static class QuadIO implements RocksIO<Quad> {

		/**
		 * When true, the context takes the first 8 bytes of the key; otherwise it takes the last
		 * 8, after X, Y and Z.
		 */
		private final boolean mContextFirst;

		private final QuadTransformer mTransformer;

		QuadIO(final IndexOrder theOrder) {
			mContextFirst = theOrder.isContextFirst();
			mTransformer = QuadTransformers.getTransformer(theOrder);
		}

		@Override
		public int keySize(final Quad theElement) throws IOException {
			return Long.BYTES * 4;
		}

		@Override
		public int writeKey(final Quad theElement, final byte[] theKey, int theOffset) throws IOException {
			// The context is serialized as getContext returns it, whether or not the quad has one.
			if (mContextFirst) {
				Serializers.UNSIGNED_LONG.serialize(theElement.getContext(), theKey, theOffset);
				theOffset += Long.BYTES;
			}

			Serializers.UNSIGNED_LONG.serialize(mTransformer.getX(theElement), theKey, theOffset);
			theOffset += Long.BYTES;
			Serializers.UNSIGNED_LONG.serialize(mTransformer.getY(theElement), theKey, theOffset);
			theOffset += Long.BYTES;
			Serializers.UNSIGNED_LONG.serialize(mTransformer.getZ(theElement), theKey, theOffset);
			theOffset += Long.BYTES;

			if (!mContextFirst) {
				Serializers.UNSIGNED_LONG.serialize(theElement.getContext(), theKey, theOffset);
				theOffset += Long.BYTES;
			}

			// Returns the given offset plus 32, where the next key can start.
			return theOffset;
		}
	}
}
