package com.selrobex.tx.api.logging.impl.disk;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.openhft.hashing.LongHashFunction;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.primitives.Chars;

/**
 * Provides a transactional data writing into a log with using {@link DiskTxLogDataInput} on reading side.
 * <p/>
 * Log entries (records) are divided in blocks as follows: <pre>
 * /------ \
 * | 2-byte data size
 * | data bytes, padded with zero bytes up to a multiple of 4
 * | 2-byte meta: padded data size/4, highest bit set if the entry continues in the next block
 * | 4-byte xxHash of the padded data (lower 32 bits)
 * \------ /
 * </pre>
 * <p/>
 * Block beginning and ending offsets are aligned by {@link #BLOCK_ROUNDING_BYTES} in the total TX log file (at block
 * rounding, fake zero bytes are inserted).
 */
public final class DiskTxLogDataOutput implements DataOutput {
	/**
	 * Every block starts and ends on a 4-byte boundary in the file.
	 */
	static final int BLOCK_ROUNDING_BYTES = 4;

	/**
	 * Indicates the end of block inside of a transaction, not the transaction end. A block is "the ending block" of a
	 * transaction, if and only if its meta header does NOT have this flag set.
	 */
	static final int FIELD_4_INCOMPLETE_FLAG = 0x8000;

	/**
	 * 20 bytes is the smallest capacity that fits one block holding a long: 2 size + 8 data + 2
	 * meta + 4 hash + at most 3 padding = 19.
	 */
	public static final int MIN_BUFFER_CAPACITY = 5 * Integer.BYTES;

	/**
	 * The limit is 64 KiB, so the data size fits the 2-byte size field. The padded size / 4 is at
	 * most 16384, below 0x8000, which leaves the incomplete flag bit free.
	 */
	public static final int MAX_BUFFER_CAPACITY = 64 * 1024;
	private final ByteBuffer buffer;
	private final FlushBuffer flushBuffer;
	// -1 means NO current block
	private int blockStartPos = -1;

	DiskTxLogDataOutput(ByteBuffer buffer, FlushBuffer flushBuffer) {
		this.buffer = Preconditions.checkNotNull(buffer);
		// Every field, including block size, meta and hash, is written little-endian.
		if (buffer.order() != ByteOrder.LITTLE_ENDIAN) {
			throw new IllegalArgumentException("The buffer should be little-endian");
		}
		if (buffer.capacity() < MIN_BUFFER_CAPACITY || buffer.capacity() > MAX_BUFFER_CAPACITY) {
			throw new IllegalArgumentException("The buffer capacity " + buffer.capacity() +
											   " should be between " + MIN_BUFFER_CAPACITY + " and " +
											   MAX_BUFFER_CAPACITY);
		}
		this.flushBuffer = Preconditions.checkNotNull(flushBuffer);
	}

	/**
	 * When a value does not fit, the current block is closed as incomplete, the buffer is flushed,
	 * and the entry continues in a new block.
	 */
	private void ensureCapacity(int theMinRequiredSpace) throws IOException {
		if (buffer.remaining() < theMinRequiredSpace) {
			endBlock(false);
			// Writes the data out and sets the position to the beginning of the buffer.
			flushBuffer.flushBuffer();
			// begin an intermediate block
			beginBlock();
			if (buffer.remaining() < theMinRequiredSpace) {
				throw new IllegalStateException("Buffer is still not empty enough; required is " + theMinRequiredSpace +
												" but buffer.remaining is " + buffer.remaining(),
					new BufferUnderflowException());
			}
		}
	}

	void beginLogEntry() throws IOException {
		beginBlock();
	}

	private void beginBlock() throws IOException {
		if (blockStartPos >= 0) {
			throw new IllegalStateException("endBlock() must be called before calling beginBlock() again");
		}
		// There is not enough space to begin another block
		if (buffer.remaining() < MIN_BUFFER_CAPACITY) {
			flushBuffer.flushBuffer();
			if (buffer.remaining() < MIN_BUFFER_CAPACITY) {
				throw new IllegalStateException("Buffer is still not empty enough; MIN_BUFFER_CAPACITY is " +
												MIN_BUFFER_CAPACITY +
												" but buffer.remaining is " + buffer.remaining(),
					new BufferUnderflowException());
			}
		}
		// This always holds. Each block's total length is a multiple of 4 (2 + padded data + 2 +
		// 4), and a flush resets the position to 0.
		if (buffer.position() % BLOCK_ROUNDING_BYTES != 0) {
			throw new IllegalStateException("Block beginning offset is expected to be aligned to " +
											BLOCK_ROUNDING_BYTES);
		}
		blockStartPos = buffer.position();
		// Skip the 2-byte size field. endBlock() fills it in once the data length is known.
		buffer.position(blockStartPos + Character.BYTES);

		// Reserve space for the block padding, meta and hash
		int maxBlockRoundUp = (BLOCK_ROUNDING_BYTES - 1);
		// The lowered limit keeps data writes out of the 9 bytes needed for the trailer: 2 meta +
		// 4 hash + up to 3 padding. For example, a capacity of 64 at position 0 gives a limit of
		// 55.
		int maxLimit = buffer.limit() - Character.BYTES - Integer.BYTES - maxBlockRoundUp;
		buffer.limit(maxLimit);
	}

	void endLogEntry() {
		endBlock(true);
	}

	private void endBlock(boolean complete) {
		if (blockStartPos < 0) {
			throw new IllegalStateException("beginBlock() must be called before calling endBlock()");
		}

		// Release the space reserved in beginBlock() for the padding, meta and hash.
		buffer.limit(buffer.capacity());

		int blockDataBeginning = blockStartPos + Character.BYTES;
		int blockSize = buffer.position() - blockDataBeginning;
		// An entry that writes no bytes between beginLogEntry() and endLogEntry() throws here.
		if (blockSize == 0) {
			throw new IllegalStateException("Block size should not be 0");
		}
		// Fill block size meta info.
		buffer.putChar(blockStartPos, Chars.checkedCast(blockSize));

		// Writes dummy bytes to make block ending aligned.
		while (blockSize % BLOCK_ROUNDING_BYTES != 0) {
			buffer.put((byte) 0);
			blockSize++;
		}

		int transactionEndFlag = complete ? 0 : FIELD_4_INCOMPLETE_FLAG;
		// Example: 13 data bytes pad to 16, giving a meta of 4. If the block is incomplete, the
		// meta is 0x8004.
		int rounded_u16 = transactionEndFlag | (blockSize / BLOCK_ROUNDING_BYTES);
		buffer.putChar(Chars.checkedCast(rounded_u16));

		// Hash the padded data by offsets, without changing the buffer state.
		int hash = (int) LongHashFunction.xx().hashBytes(buffer, blockDataBeginning, blockSize);
		buffer.putInt(hash);
		// Block end
		blockStartPos = -1;
	}


	@Override
	public void write(final int b) throws IOException {
		writeByte(b);
	}

	@Override
	public void writeByte(final int b) throws IOException {
		ensureCapacity(1);
		buffer.put((byte) b);
	}

	@Override
	public void write(final byte[] bytes) throws IOException {
		write(bytes, 0, bytes.length);
	}

	@Override
	public void write(final byte[] bytes, int offset, int length) throws IOException {
		// Fast path: the array fits in the current block. Otherwise it is split across as many
		// blocks as it needs.
		if (length < buffer.remaining()) {
			buffer.put(bytes, offset, length);
		}
		else {
			int pos = offset;
			int bytesLeft = length;
			while (bytesLeft > 0) {
				int numBytesToWrite = Math.min(buffer.remaining(), bytesLeft);
				buffer.put(bytes, pos, numBytesToWrite);
				bytesLeft -= numBytesToWrite;
				pos += numBytesToWrite;
				if (bytesLeft > 0) {
					// The buffer filled in the middle of the array, so roll over to a continuation
					// block before writing the rest.
					ensureCapacity(1);
				}
			}
		}
	}

	@Override
	public void writeShort(int s) throws IOException {
		ensureCapacity(Short.BYTES);
		buffer.putShort((short) s);
	}

	@Override
	public void writeInt(final int i) throws IOException {
		ensureCapacity(Integer.BYTES);
		buffer.putInt(i);
	}

	@Override
	public void writeLong(final long l) throws IOException {
		ensureCapacity(Long.BYTES);
		buffer.putLong(l);
	}

	@Override
	public void writeFloat(final float f) throws IOException {
		ensureCapacity(Float.BYTES);
		buffer.putFloat(f);
	}

	@Override
	public void writeDouble(final double d) throws IOException {
		ensureCapacity(Double.BYTES);
		buffer.putDouble(d);
	}

	@Override
	public void writeBoolean(final boolean b) throws IOException {
		ensureCapacity(1);
		buffer.put(b ? (byte) 1 : (byte) 0);
	}

	@Override
	public void writeChar(int c) throws IOException {
		ensureCapacity(Character.BYTES);
		buffer.putChar((char) c);
	}

	/////////////////////////////////////////////////////////////////////////
	//////////////////////< DATA OUTPUT AUX METHODS (NOT IMPLEMENTED) >//////
	/////////////////////////////////////////////////////////////////////////

	/**
	 * Not supported, will throw {@link UnsupportedOperationException} all the time.
	 *
	 * @param s data to be written
	 */
	@Override
	public void writeBytes(final String s) {
		// Strings must be encoded by the caller and written as bytes.
		throw new UnsupportedOperationException();
	}

	/**
	 * Not supported, will throw {@link UnsupportedOperationException} all the time.
	 *
	 * @param s data to be written
	 */
	@Override
	public void writeChars(final String s) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Not supported, will throw {@link UnsupportedOperationException} all the time.
	 *
	 * @param s data to be written
	 */
	@Override
	public void writeUTF(final String s) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Callback interface to flush {@link DiskTxLogDataOutput} internal buffer, when it is full.
	 */
	@FunctionalInterface
	interface FlushBuffer {
		/**
		 * Flushes buffer. Should call the buffer's rewind() or clear() methods.
		 */
		void flushBuffer() throws IOException;
	}
}
