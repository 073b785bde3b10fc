/*
 * Reassembles log entries from the block stream written by DiskTxLogDataOutput. Each block is a
 * two-byte little-endian size, then data padded to BLOCK_ROUNDING_BYTES, then a trailer holding a
 * two-byte meta field and a four-byte hash. process checks the meta field and an xxHash of the
 * padded data, then appends the unpadded bytes to the pending entry. When a block without the
 * incomplete flag closes the entry, it is passed to the EntryProcessor. EntryInput serves the
 * entry's bytes as a little-endian DataInput.
 */
package com.selrobex.tx.api.logging.impl.disk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.openhft.hashing.LongHashFunction;

import shadow.com.google.common.google.common.io.ByteStreams;

/**
 * Reads the log entries written by {@link DiskTxLogDataOutput}: the blocks of each entry are checked against their
 * meta field and hash, and their data joined, and each entry is handed to an {@link EntryProcessor} as a
 * little-endian {@link DataInput}.
 */
public final class DiskTxLogDataInput {

	private DiskTxLogDataInput() {
		throw new AssertionError();
	}

	/**
	 * Receives the entries of a log, one at a time.
	 */
	public interface EntryProcessor {
		/**
		 * Process one entry.
		 *
		 * @param logEntry the data of the entry
		 * @return {@code true} to go on with the next entry, {@code false} to stop
		 * @throws IOException if the entry cannot be processed
		 */
		<T extends InputStream & DataInput> boolean process(T logEntry) throws IOException;
	}

	/**
	 * Read the entries of the input until it ends or the processor stops.
	 *
	 * @param theInput the log, starting at the beginning of an entry
	 * @param theProcessor the processor of the entries
	 * @throws IOException if the input cannot be read, or is corrupted or cut off in the middle of an entry
	 */
	public static void process(final InputStream theInput, final EntryProcessor theProcessor) throws IOException {
		// Reused for every block; it holds the two-byte size that starts each block.
		final byte[] aHead = new byte[Character.BYTES];
		// The trailer is a two-byte meta field followed by a four-byte hash, six bytes in all.
		final byte[] aTrailer = new byte[Character.BYTES + Integer.BYTES];
		// Gathers the data of an entry's blocks until a block without the incomplete flag ends it.
		final ByteArrayOutputStream aEntry = new ByteArrayOutputStream();
		// Byte offset of the current block from where theInput started; it is used only in error
		// messages.
		long aOffset = 0;

		while (true) {
			int aRead = ByteStreams.read(theInput, aHead, 0, aHead.length);
			// Zero bytes read between entries is a normal end. Zero bytes while blocks are still
			// pending means the entry was cut off, and the next check throws.
			if (aRead == 0 && aEntry.size() == 0) {
				// clean end of the log
				return;
			}
			if (aRead < aHead.length) {
				throw new EOFException("The log ends inside an entry at offset " + (aOffset + aRead));
			}

			// getChar reads the size unsigned, so sizes run from 0 to 65535.
			int aSize = ByteBuffer.wrap(aHead).order(ByteOrder.LITTLE_ENDIAN).getChar();
			// Rounds the size up to a multiple of the rounding unit. For example, with a rounding
			// of 8, a size of 13 gives (13 + 7) / 8 * 8 = 16.
			int aPadded = (aSize + DiskTxLogDataOutput.BLOCK_ROUNDING_BYTES - 1) / DiskTxLogDataOutput.BLOCK_ROUNDING_BYTES * DiskTxLogDataOutput.BLOCK_ROUNDING_BYTES;
			// A zero size is treated as corruption; its padded size would also be zero.
			if (aSize == 0) {
				throw new IOException("Corrupted log block at offset " + aOffset + ": empty block");
			}

			byte[] aData = new byte[aPadded];
			// Data and trailer must both be read whole. A short read means the input ends
			// mid-block and throws EOFException.
			readBlockPart(theInput, aData, aOffset);
			readBlockPart(theInput, aTrailer, aOffset);

			ByteBuffer aTrailerBuf = ByteBuffer.wrap(aTrailer).order(ByteOrder.LITTLE_ENDIAN);
			int aMeta = aTrailerBuf.getChar();
			int aHash = aTrailerBuf.getInt();

			// With the incomplete flag masked off, meta must equal the number of rounding units in
			// the data. For example, 16 padded bytes with a rounding of 8 need a meta of 2.
			if ((aMeta & ~DiskTxLogDataOutput.FIELD_4_INCOMPLETE_FLAG) != aPadded / DiskTxLogDataOutput.BLOCK_ROUNDING_BYTES) {
				throw new IOException("Corrupted log block at offset " + aOffset + ": size and meta data do not agree");
			}

			// The hash covers the padded data, fill bytes included, and is cut to its low 32 bits
			// to match the stored int.
			int aActualHash = (int) LongHashFunction.xx().hashBytes(ByteBuffer.wrap(aData).order(ByteOrder.LITTLE_ENDIAN), 0, aPadded);
			if (aActualHash != aHash) {
				throw new IOException("Corrupted log block at offset " + aOffset + ": hash mismatch");
			}

			// Only the first aSize bytes are kept; the padding is dropped.
			aEntry.write(aData, 0, aSize);
			// Moves past the head, the padded data and the trailer, so the next error offset
			// points at the next block.
			aOffset += aHead.length + aPadded + aTrailer.length;

			// A block with the incomplete flag is continued by the next block. The entry is
			// complete only when a block without the flag arrives.
			if ((aMeta & DiskTxLogDataOutput.FIELD_4_INCOMPLETE_FLAG) == 0) {
				// toByteArray returns a copy, so the reset below does not disturb the input handed
				// to the processor.
				boolean aContinue = theProcessor.process(new EntryInput(aEntry.toByteArray()));
				// Cleared before checking the processor's answer, so the next entry always starts
				// empty.
				aEntry.reset();
				if (!aContinue) {
					return;
				}
			}
		}
	}

	/**
	 * ByteStreams.read keeps reading until the array is full or the stream ends, so a short count
	 * means the end of the input, not a partial read.
	 */
	private static void readBlockPart(final InputStream theInput, final byte[] theBytes, final long theOffset) throws IOException {
		if (ByteStreams.read(theInput, theBytes, 0, theBytes.length) < theBytes.length) {
			throw new EOFException("The log ends inside the block at offset " + theOffset);
		}
	}

	/**
	 * The data of one entry, read little-endian as written by {@link DiskTxLogDataOutput}.
	 */
	private static final class EntryInput extends InputStream implements DataInput {
		private final ByteArrayInputStream mBytes;

		/**
		 * One little-endian scratch buffer serves every multi-byte read. It is overwritten each
		 * time, so each value is taken out before the next read.
		 */
		private final ByteBuffer mScratch = ByteBuffer.allocate(Long.BYTES).order(ByteOrder.LITTLE_ENDIAN);

		private EntryInput(final byte[] theBytes) {
			mBytes = new ByteArrayInputStream(theBytes);
		}

		@Override
		public int read() {
			return mBytes.read();
		}

		@Override
		public int read(final byte[] theBytes, final int theOff, final int theLen) {
			return mBytes.read(theBytes, theOff, theLen);
		}

		@Override
		public int available() {
			return mBytes.available();
		}

		@Override
		public void readFully(final byte[] theBytes) throws IOException {
			readFully(theBytes, 0, theBytes.length);
		}

		@Override
		public void readFully(final byte[] theBytes, final int theOff, final int theLen) throws IOException {
			// A short count means the entry holds fewer bytes than were asked for.
			if (ByteStreams.read(mBytes, theBytes, theOff, theLen) < theLen) {
				throw new EOFException();
			}
		}

		@Override
		public int skipBytes(final int theCount) {
			// Near the end of the entry this may skip fewer bytes than asked; the actual count is
			// returned.
			return (int) mBytes.skip(theCount);
		}

		private ByteBuffer fill(final int theCount) throws IOException {
			mScratch.clear();
			readFully(mScratch.array(), 0, theCount);
			// The limit bounds the getter to the bytes just read. Reading past them would throw
			// BufferUnderflowException instead of returning stale bytes.
			mScratch.limit(theCount);
			return mScratch;
		}

		@Override
		public boolean readBoolean() throws IOException {
			return readByte() != 0;
		}

		@Override
		public byte readByte() throws IOException {
			int aByte = mBytes.read();
			if (aByte < 0) {
				throw new EOFException();
			}
			return (byte) aByte;
		}

		@Override
		public int readUnsignedByte() throws IOException {
			return readByte() & 0xFF;
		}

		@Override
		public short readShort() throws IOException {
			return fill(Short.BYTES).getShort();
		}

		@Override
		public int readUnsignedShort() throws IOException {
			// The mask turns shorts with the high bit set into 32768 to 65535 instead of negative
			// values.
			return readShort() & 0xFFFF;
		}

		@Override
		public char readChar() throws IOException {
			return fill(Character.BYTES).getChar();
		}

		@Override
		public int readInt() throws IOException {
			return fill(Integer.BYTES).getInt();
		}

		@Override
		public long readLong() throws IOException {
			return fill(Long.BYTES).getLong();
		}

		@Override
		public float readFloat() throws IOException {
			return fill(Float.BYTES).getFloat();
		}

		@Override
		public double readDouble() throws IOException {
			return fill(Double.BYTES).getDouble();
		}

		/**
		 * Not supported, the output does not write lines or strings.
		 */
		@Override
		public String readLine() {
			throw new UnsupportedOperationException();
		}

		/**
		 * Not supported, the output does not write lines or strings.
		 */
		@Override
		public String readUTF() {
			throw new UnsupportedOperationException();
		}
	}
}
