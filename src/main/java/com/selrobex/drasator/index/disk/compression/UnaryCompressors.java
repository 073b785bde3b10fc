package com.selrobex.drasator.index.disk.compression;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.primitives.Serializers;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.MutableUnaryCount;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.UnaryCounts;
import com.selrobex.drasator.index.disk.rocks.AggregateRocksIO;
import com.selrobex.drasator.index.disk.rocks.Encoder;
import com.selrobex.drasator.index.disk.rocks.RocksIO;

import java.io.IOException;

/**
 * <p>Utility class for working with {@link UnaryCount} data</p>
 *
 */
public class UnaryCompressors {

	/**
	 * Return a new unsorted compressor instance
	 * 
	 * @return an unsorted compressor instance
	 */
	public static UnsortedDataCompressor<UnaryCount> unsorted() {
		// Each call returns a new instance. Records written by it ignore the previous element, so
		// each one can be decoded on its own.
		return new UnsortedUnaryCompressor();
	}

	/**
	 * Return a new sorted compressor instance
	 * 
	 * @return a sorted compressor instance
	 */
	public static SortedDataCompressor<UnaryCount> sorted() {
		return new SortedUnaryCompressor();
	}

	/**
	 * Keys are 16 bytes made of context and X in the order's layout. The count is not part of the
	 * key and is passed in separately on read.
	 */
	public static RocksIO<UnaryCount> io(IndexOrder theOrder) {
		return new UnaryIO(theOrder);
	}
	
	public static Encoder<UnaryCount> encoder(IndexOrder theOrder) {
		throw new UnsupportedOperationException("IMPLEMENT");
	}
	
	/**
	 * Record layout: one control byte, then X, the count and, only when present, the context, each
	 * written as a variable-length long.
	 */
	private static abstract class AbstractUnaryCompressor extends AbstractDataCompressor<UnaryCount> {

		/** control byte indicating the element has a context */
		private static final byte HAS_CONTEXT = 6;

		/** control byte indicating that the element does NOT have a context */
		private static final byte NO_CONTEXT = 7;

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected UnaryCount[] array(final int theSize) {
			return new UnaryCount[theSize];
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void compressTo(ByteWriter writer, final UnaryCount theCurrent) throws IOException {
			// Readers test only for HAS_CONTEXT, so any other control byte is decoded as a record
			// without a context.
			writer.writeByte(theCurrent.hasContext() ? HAS_CONTEXT : NO_CONTEXT);

			writer.writeVLong(theCurrent.getX());
			writer.writeVLong(theCurrent.getCount());

			if (theCurrent.hasContext()) {
				writer.writeVLong(theCurrent.getContext());
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected UnaryCount decompressFrom(final ByteReader reader) throws IOException {
			// Java evaluates arguments left to right, so the reads consume X, count and context in
			// the order compressTo wrote them.
			if (reader.readByte() == HAS_CONTEXT) {
				return UnaryCounts.create(reader.readVLong(), reader.readVLong(), reader.readVLong());
			}
			else {
				return UnaryCounts.create(reader.readVLong(), reader.readVLong());
			}
		}

		@Override
		public int uncompressedSize() {
			// Room for three 8-byte values: X, count and context.
			return 24;
		}

		@Override
		public int compressedMinSize() {
			return 2; // lots of things can be compressed to 2 bytes here
		}
		
		@Override
		public int compressedMaxSize() {
			return uncompressedSize();
		}
	}
	
	/**
	 * <p>Compressor for {@link UnaryCount}s</p>
	 *
	 */
	private static class UnsortedUnaryCompressor extends AbstractUnaryCompressor implements UnsortedDataCompressor<UnaryCount> {

		@Override
		protected void compressTo(ByteWriter writer, UnaryCount thePrevious, UnaryCount theCurrent) throws IOException {
			compressTo(writer, theCurrent);
		}

		@Override
		protected UnaryCount decompressFrom(ByteReader reader, UnaryCount thePrevious) throws IOException {
			return decompressFrom(reader);
		}
	}

	/**
	 * <p>Compressor for {@link UnaryCount}s</p>
	 *
	 */
	private static class SortedUnaryCompressor extends AbstractUnaryCompressor implements SortedDataCompressor<UnaryCount> {

		/**
		 * Control bytes take -128..-124. Every other byte value is read as a shifted X difference,
		 * so these five must stay at the bottom of the signed byte range.
		 */
		private static final byte DIFFY_DIFFCONTEXT = -124;
		private static final byte DIFFY_NOCONTEXT = -125;
		private static final byte DIFFX_SAMECONTEXT = -126;
		private static final byte DIFFX_DIFFCONTEXT = -127;
		private static final byte DIFFX_NOCONTEXT = -128;

		/** value indicating we've hit the limit for compressed bytes */
		private static final int BYTE_COMPRESSED = 0xFF - 4;
		/**
		 * BYTE_COMPRESSED is 251 and COMPRESS_OPER is 124. A difference of 1 encodes as -123 and
		 * 251 as 127, so 1..251 land above the control bytes.
		 */
		private static final int COMPRESS_OPER = BYTE_COMPRESSED - 0x7F;

		// shifts small X differences into the byte range above the control bytes
		private final byte compress(int theNumber) {
			return (byte) (theNumber - COMPRESS_OPER);
		}

		/**
		 * Inverse of compress: decompress(-123) = 1 and decompress(127) = 251.
		 */
		private final int decompress(byte theNumber) {
			return theNumber + COMPRESS_OPER;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void compressTo(final ByteWriter writer, final UnaryCount thePrevious, final UnaryCount theCurrent) throws IOException {
			// With the same X, only the count and possibly a new context are written. When the
			// context is unchanged, or absent on both sides, no bytes are written for this
			// element.
			if (theCurrent.getX() == thePrevious.getX()) {
				if (thePrevious.hasContext()) {
					if (theCurrent.hasContext()) {
						if (thePrevious.getContext() == theCurrent.getContext()) {
							// same context
						}
						else {
							// different context
							writer.writeByte(DIFFY_DIFFCONTEXT);

							// write just the count and the new context
							writer.writeVLong(theCurrent.getCount());
							writer.writeVLong(theCurrent.getContext());
						}
					}
					else {
						// different context, no new context
						writer.writeByte(DIFFY_NOCONTEXT);

						// write the new count
						writer.writeVLong(theCurrent.getCount());
					}
				}
				else {
					if (theCurrent.hasContext()) {
						// different context from previous (no context)
						writer.writeByte(DIFFY_DIFFCONTEXT);

						// write just the count and the new context
						writer.writeVLong(theCurrent.getCount());
						writer.writeVLong(theCurrent.getContext());
					}
					else {
						// same context (no context)

						// no need to do anything one way or another, completely redundant
					}
				}
			}
			else {
				// In the single-byte form below, only differences 1..251 map to bytes above the
				// control bytes.
				long diff = theCurrent.getX() - thePrevious.getX();
				if (theCurrent.hasContext()) {
					if (thePrevious.hasContext() && thePrevious.getContext() == theCurrent.getContext()) {
						// same context as before
						writer.writeByte(DIFFX_SAMECONTEXT);

						// only write the X difference, and the count, we know we have the same context as before
						writer.writeVLong(diff);
						writer.writeVLong(theCurrent.getCount());
					}
					else {
						// diff, context
						writer.writeByte(DIFFX_DIFFCONTEXT);

						// write the X difference, the count, and the context
						writer.writeVLong(diff);
						writer.writeVLong(theCurrent.getCount());
						writer.writeVLong(theCurrent.getContext());
					}
				}
				else {
					// write the difference in X
					if (diff > 0 && diff <= BYTE_COMPRESSED) {
						// One byte carries both the record type and the X difference. The count
						// follows it.
						writer.writeByte(compress((int) diff));

						// write the current count (no context)
						writer.writeVLong(theCurrent.getCount());
					}
					else {
						// diff no context, have to account for a really big difference
						writer.writeByte(DIFFX_NOCONTEXT);

						// write the X difference, and count (no context)
						writer.writeVLong(diff);
						writer.writeVLong(theCurrent.getCount());
					}
				}
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected UnaryCount decompressFrom(final ByteReader reader, final UnaryCount thePrevious) throws IOException {
			// The first byte selects the record type. Any byte that is not a control byte is a
			// shifted X difference with no context.
			byte aType = reader.readByte();

			switch (aType) {
				case DIFFX_NOCONTEXT: {
					return UnaryCounts.create(thePrevious.getX() + reader.readVLong(), reader.readVLong());
				}
				case DIFFX_DIFFCONTEXT: {
					return UnaryCounts.create(thePrevious.getX() + reader.readVLong(), reader.readVLong(), reader.readVLong());
				}
				case DIFFX_SAMECONTEXT: {
					// The context is taken from thePrevious, so it must be the element decoded
					// just before this record.
					return UnaryCounts.create(thePrevious.getX() + reader.readVLong(), reader.readVLong(), thePrevious.getContext());
				}
				case DIFFY_NOCONTEXT: {
					return UnaryCounts.create(thePrevious.getX(), reader.readVLong());
				}
				case DIFFY_DIFFCONTEXT: {
					return UnaryCounts.create(thePrevious.getX(), reader.readVLong(), reader.readVLong());
				}
				default: {
					return UnaryCounts.create(thePrevious.getX() + decompress(aType), reader.readVLong());
				}
			}
		}
	}
	
	/**
	 * X and context form a fixed 16-byte key. The count is stored outside the key.
	 */
	private static class UnaryIO implements AggregateRocksIO<UnaryCount> {

		private final IndexOrder mOrder;
		
		public UnaryIO(IndexOrder order) {
			mOrder = order;
		}

		@Override
		public int keySize(UnaryCount element) throws IOException {
			return Long.BYTES * 2;
		}

		@Override
		public int writeKey(UnaryCount element, byte[] key, int offset) throws IOException {		
			// The context is encoded even when the element has none, so both layouts always fill
			// 16 bytes.
			final long ctxToEncode = element.getContext();
			final long x = element.getX();
			
			if (mOrder.isContextFirst()) {
				Serializers.UNSIGNED_LONG.serialize(ctxToEncode, key, offset);
				offset += Long.BYTES;
				Serializers.UNSIGNED_LONG.serialize(x, key, offset);
				offset += Long.BYTES;
			} else {
				Serializers.UNSIGNED_LONG.serialize(x, key, offset);
				offset += Long.BYTES;
				Serializers.UNSIGNED_LONG.serialize(ctxToEncode, key, offset);
				offset += Long.BYTES;
			}
			
			// Offset just past the key, that is, the incoming offset plus 16.
			return offset;
		}

		@Override
		public UnaryCount read(byte[] elementKey, int keyOffset, int keyLen, long count, UnaryCount oldElement) throws IOException {
			final long ctx;
			final long x;
			
			if (mOrder.isContextFirst()) {
				ctx = Serializers.UNSIGNED_LONG.deserialize(elementKey, keyOffset);
				keyOffset += Long.BYTES;
				x = Serializers.UNSIGNED_LONG.deserialize(elementKey, keyOffset);
			} else {
				x = Serializers.UNSIGNED_LONG.deserialize(elementKey, keyOffset);
				keyOffset += Long.BYTES;
				ctx = Serializers.UNSIGNED_LONG.deserialize(elementKey, keyOffset);
			}			
			
			// A mutable old element is overwritten and returned, so a caller holding an earlier
			// result sees it change on the next read.
			if (oldElement instanceof MutableUnaryCount) {
				//reuse mutable instance
				final MutableUnaryCount muc = (MutableUnaryCount) oldElement;
				muc.setCount(count);
				muc.setX(x);
				muc.setContext(ctx);
				return muc;
			} else {
				return UnaryCounts.mutable(x, count, ctx);
			}
		}		
	}
	
}
