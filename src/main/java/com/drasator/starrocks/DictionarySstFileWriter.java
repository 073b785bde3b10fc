/*
 * Packs dictionary entries into a native-order direct buffer and hands full buffers to the native
 * bulk load. add decodes the trailing id, re-encodes it in the fewest bytes, and flushes first
 * when the next record would not fit. flush sends the pending records with their count and resets
 * the buffer. dispose lets the parent release its part, then frees the buffer.
 */
package com.drasator.starrocks;

import com.selrobex.common.nio.ByteBuffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes dictionary entries into an SST file for bulk loading. Each entry given to
 * {@link #add(byte[])} is the value hash followed by the value id as a big-endian long; the
 * dictionary maps the hash to the id in its variable-length form.
 */
public class DictionarySstFileWriter extends BaseSstFileWriter {

	private final ByteBuffer mBuffer;

	private int mCount;

	DictionarySstFileWriter(final String theFilePath, final long theHandle, final int theBufferSize, final byte theCompression, final long theStarrocksKernelAddress) {
		super(theFilePath, theHandle, theCompression, theStarrocksKernelAddress);
		// Direct, so the native bulk load reads the entries in place.
		mBuffer = ByteBuffers.allocateDirect(theBufferSize, ByteOrder.nativeOrder());
	}

	/**
	 * Adds an entry; entries must come sorted by hash.
	 */
	public void add(final byte[] theEntry) {
		// Everything but the last eight bytes is the hash; a 24-byte entry has a 16-byte hash.
		final int aHashLength = theEntry.length - Long.BYTES;
		long aId = 0;
		for (int i = aHashLength; i < theEntry.length; i++) {
			aId = (aId << 8) | (theEntry[i] & 0xFFL);
		}
		// the id in as few big-endian bytes as it needs
		final int aIdLength = Long.BYTES - (Long.numberOfLeadingZeros(aId) >> 3);

		// Two four-byte length prefixes plus the bytes. For id 300 (0x12C) there are 55 leading
		// zeros and 55 >> 3 = 6, so the id takes 2 bytes, 0x01 0x2C; id 0 takes none.
		final int aRequired = 2 * Integer.BYTES + aHashLength + aIdLength;
		if (aRequired > mBuffer.remaining()) {
			flush();
		}
		mBuffer.putInt(aHashLength);
		mBuffer.put(theEntry, 0, aHashLength);
		mBuffer.putInt(aIdLength);
		for (int i = aIdLength - 1; i >= 0; i--) {
			mBuffer.put((byte) (aId >>> (8 * i)));
		}
		mCount++;
	}

	@Override
	protected void flush() {
		// Skips the native call when nothing is pending.
		if (mCount > 0) {
			bulkLoad(mSstFileWriterHandle, mBuffer, mCount);
			mCount = 0;
			mBuffer.clear();
		}
	}

	@Override
	public void dispose() {
		super.dispose();
		ByteBuffers.freeDirectByteBuffer(mBuffer);
	}

	/**
	 * Entries: the key length (native order), the key, the value length (native order), the value.
	 */
	private native void bulkLoad(final long theSstFileWriterHandle, final ByteBuffer theBuffer, final int theCount);
}
