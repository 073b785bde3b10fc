package com.drasator.starrocks;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.unsafe.UnsafeUtil;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.drasator.starrocks.sstbuffers.ValueDirectSstBuffer;
import com.drasator.starrocks.sstbuffers.ValueSstBuffer;
import com.drasator.starrocks.sstbuffers.ValueUnsafeSstBuffer;

/**
 * A FileWriter class used to write Key/Value Pairs with a long key and a byte array value into an SST file.
 */
public class ValueSstFileWriter extends BaseSstFileWriter implements Disposable {

	/**
	 * The buffer used to store SST entries before flushing to the underlying native
	 * library.
	 */
	private final ValueSstBuffer mValueSstBuffer;

	/**
	 * The number of key and value bytes written
	 */
	private long mBytesWritten = 0L;

	ValueSstFileWriter(final String theFilePath, final long theHandle, final int theBufferSize, final byte theCompression, final long theStarrocksKernelAddress) {
		super(theFilePath, theHandle, theCompression, theStarrocksKernelAddress);
		// The buffer type depends on UnsafeUtil.UNSAFE_AVAILABLE. Both buffers flush into the same
		// native writer handle.
		mValueSstBuffer = UnsafeUtil.UNSAFE_AVAILABLE ? new ValueUnsafeSstBuffer(theBufferSize, mSstFileWriterHandle)
				: new ValueDirectSstBuffer(theBufferSize, mSstFileWriterHandle);
	}

	/**
	 * Add a Key/Value entry for the {@link ValueSstFileWriter} configured for this bean.
	 *
	 * @param theKey   key
	 * @param theValue associated value
	 */
	public void add(final long theKey, final byte[] theValue) {
		// Writes the whole array. A null value fails on its length.
		add(theKey, theValue, theValue.length);
	}

	/**
	 * Add a Key/Value entry for the {@link ValueSstFileWriter} configured for this bean.
	 *
	 * @param theKey   key
	 * @param theValue associated value
	 */
	public void add(long theKey, final byte[] theValue, final int theLength) {
		// Any add marks the writer as holding uncommitted data.
		isCommitted = false;
		// Counts 8 key bytes plus the value bytes. The buffer needs 4 more per entry, so a
		// 100-byte value adds 108 here and occupies 112 buffer bytes.
		mBytesWritten += 8 + theLength;

		// The number of bytes this entry takes in the buffer.
		final int aChunkSize = 12 + theLength;

		// An entry larger than the whole buffer can never fit. Pending entries are flushed first
		// so add order is kept, then the entry goes straight to native.
		if (aChunkSize > mValueSstBuffer.capacity()) {
			flush();
			// The direct native call receives the key in big-endian byte order, so its bytes are
			// reversed on little-endian hosts.
			final long aKey = ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN ? theKey : Long.reverseBytes(theKey);
			addNextElement(mSstFileWriterHandle, aKey, theValue, theLength);
			return;
		}

		// Flushing here empties the buffer for this entry and keeps entries in add order.
		if (aChunkSize > mValueSstBuffer.available()) {
			flush();
		}
		mValueSstBuffer.write(theKey, theValue, theLength);
	}

	@Override
	protected void flush() {
		mValueSstBuffer.flush();
	}

	@Override
	public void dispose() {
		super.dispose();
		mValueSstBuffer.dispose();
	}

	private native void addNextElement(final long theSstHandle, final long theKey, final byte[] theValue, final int theLength);

	public long getBytesWritten() {
		return mBytesWritten;
	}
}
