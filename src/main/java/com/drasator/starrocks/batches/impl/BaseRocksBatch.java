/*
 * Builds a write batch in a memory buffer and hands it to native code when written or when an
 * element no longer fits. The buffer starts with a 12-byte prefix: an 8-byte zero and a 4-byte
 * element count. Each element then adds a marker byte, a varint column-family id, a varint key
 * length with the key bytes, and a varint value length with the value bytes. DefaultElementWriter
 * enforces the call order: startBufferWriting, then startKeyWriting, then startValueWriting. write
 * patches the count, hands the bytes over, rebuilds the prefix and resets the counters that
 * subclasses keep.
 */
package com.drasator.starrocks.batches.impl;

import com.selrobex.common.base.Disposables;
import com.selrobex.common.io.impl.AbstractByteWriter;
import com.drasator.starrocks.NativeColumnFamily;
import com.drasator.starrocks.batches.BatchByteWriter;
import com.drasator.starrocks.batches.BatchElementWriter;
import com.drasator.starrocks.batches.RocksBatch;
import com.drasator.starrocks.batches.buffer.MemoryBuffer;
import com.drasator.starrocks.batches.buffer.endianness.EndiannessMemoryBuffer;

import java.nio.charset.StandardCharsets;

/**
 * A base class which belongs to a particular CF
 */
abstract class BaseRocksBatch implements RocksBatch {

    /**
     * Size of initial prefix:
     *      1. 8 bytes LE, written as zero
     *      2. 4 bytes LE with a count of elements
     */
    static final int PREFIX_SIZE = Long.BYTES + Integer.BYTES;

    /**
     * A constant that we write into each batch on CF level
     */
    private static final byte BATCH_CONSTANT = 0b101;

    /**
     * Usable size of the buffer in bytes
     */
    protected final int mSize;

    /**
     * A flag that indicates whether writing should be done in bulk-mode
     */
    private final boolean mIsBulkMode;

    /**
     * A handle to the database to which we write
     */
    protected final long mDbHandle;

    /**
     * Buffer for operations written in the WriteBatch
     */
    final EndiannessMemoryBuffer mMemoryBuffer;

    /**
     * A common writer that forwards all writes to {@link #mMemoryBuffer}
     */
    private final BatchByteWriter mByteWriter = new ByteBufferWriter();

    /**
     * Class constructor
     * @param theRequestedCapacity buffer capacity
     * @param theDbHandle DB handle
     */
    BaseRocksBatch(final int theRequestedCapacity, long theDbHandle, final boolean theBulkMode) {
        mDbHandle = theDbHandle;
        mIsBulkMode = theBulkMode;

        // Negative capacities and those above the 12-byte prefix get a native buffer whose usable
        // size is what remains after the prefix. For example, if native code allocates exactly
        // 4096 bytes, mSize is 4084. Capacities from 0 to 12 use the DUMMY buffer and keep the
        // requested value as mSize.
        if (theRequestedCapacity < 0 || theRequestedCapacity > PREFIX_SIZE) {
            mMemoryBuffer = EndiannessMemoryBuffer.createNativeWriteBatch(theRequestedCapacity);
            initBuffer();
            mSize = mMemoryBuffer.available();
        } else {
            mMemoryBuffer = EndiannessMemoryBuffer.DUMMY;
            mSize = theRequestedCapacity;
        }

        Disposables.markCreated(this);
    }

    private void initBuffer() {
        // Rewinds and writes the prefix: eight zero bytes, then a skip over the four count bytes
        // that writeCount fills at flush time, leaving the position at 12.
        mMemoryBuffer.setPosition(0);
        mMemoryBuffer.putLongLittleEndian(0);

        mMemoryBuffer.setPosition(mMemoryBuffer.getPosition() + Integer.BYTES);
    }

    @Override
    public void write() {
        checkAndWrite();
    }

    protected void checkAndWrite() {
        try {
            // A batch holding only the prefix is not sent to native code, but reset still runs.
            // The finally block clears the count even when the native write throws.
            if (getBytesWritten() > PREFIX_SIZE) {
                writeCount();
                write0();
            }
        } finally {
            reset();
        }
    }

    protected abstract int getBytesWritten();

    protected abstract void setPrefixBytesWritten();

    int getRequiredBytes(final NativeColumnFamily cf, int theKeyLength, int theValueLength) {
        // Worst-case bytes for one element: the marker byte, the encoded CF id, both encoded
        // lengths, and the raw key and value. If each requiredSize call returns 1, an 8-byte key
        // and a 100-byte value need 1+1+1+8+1+100 = 112 bytes.
        return Byte.BYTES
            + MemoryBuffer.requiredSize(cf.getCFId())
            + MemoryBuffer.requiredSize(theKeyLength)
            + theKeyLength
            + MemoryBuffer.requiredSize(theValueLength)
            + theValueLength;
    }

    private void write0() {
        // clear rewinds the buffer before initBuffer rebuilds the prefix for the next batch.
        mMemoryBuffer.writeBatch(mDbHandle, mIsBulkMode, getBytesWritten());
        mMemoryBuffer.clear();

        initBuffer();
    }

    protected abstract int available();

    private void writeCount() {
        // Written at absolute offset 8, just after the zero long, so the current position is not
        // disturbed.
        mMemoryBuffer.putIntLittleEndian(Long.BYTES, getCount());
    }

    /**
     * Appends a record with a {@code long} key
     */
    protected void appendRecord(long theKey,
                                byte[] theValue,
                                int theValueLength,
                                final long theDbHandle,
                                final long theCfHandle) {
        // The long key goes in the theKey slot with theCfHandle second; every byte-array slot is
        // null or 0.
        writeRecords(theDbHandle,
            theCfHandle,
            theKey,
            theValue,
            theValueLength,
            0,
            null,
            0,
            null,
            0);
    }

    /**
     * Appends a record with a byte array key to the CF defined by {@code theCfHandle}
     */
    protected void appendRecord(byte[] theKey,
                                int theKeyLength,
                                byte[] theValue,
                                int theValueLength,
                                final long theDbHandle,
                                final long theCfHandle) {
        // Here theCfHandle goes in the theOtherCfHandle slot, while the leading handle, the long
        // key and the first array slots are 0 or null.
        writeRecords(theDbHandle,
            0,
            0,
            null,
            0,
            theCfHandle,
            theKey,
            theKeyLength,
            theValue,
            theValueLength);
    }

    /**
     * Calls JNI to write the given records
     */
    protected native void writeRecords(long theDbHandle,
                                       long theCfHandle,
                                       long theKey,
                                       byte[] theValue,
                                       int theValueLength,
                                       long theOtherCfHandle,
                                       byte[] theKeyBytes,
                                       int theKeyBytesLength,
                                       byte[] theValueBytes,
                                       int theValueBytesLength);

    public abstract int getCount();

    public abstract void incrementCount();

    public abstract void setCount(int theCount);

    protected void reset() {
        // Zeroes the count and lets the subclass reset its written-bytes tracking through
        // setPrefixBytesWritten.
        setCount(0);
        setPrefixBytesWritten();
    }

    protected int writeHeader(final NativeColumnFamily cf, final int theAddress) {
        // Uses absolute puts so the header can go at any address, and returns the address just
        // after it. putVarInt32 returns the number of bytes it wrote, so address 12 with a
        // one-byte encoded CF id gives 14.
        mMemoryBuffer.putByte(theAddress, BATCH_CONSTANT);

        int aWritten = 1;
        aWritten += mMemoryBuffer.putVarInt32(aWritten + theAddress,  cf.getCFId());

        return aWritten + theAddress;
    }

    void appendHeader(final NativeColumnFamily cf) {
        // writeHeader does not move the position, so the cursor is advanced past the header here.
        final int aNewPosition = writeHeader(cf, mMemoryBuffer.getPosition());
        mMemoryBuffer.setPosition(aNewPosition);
    }

    protected long getPosition() {
        return mMemoryBuffer.getPosition();
    }

    private void writeSize(int theSizeInBytes) {
        // A relative varint write at the current position, which advances it.
        mMemoryBuffer.putVarInt32(theSizeInBytes);
    }

    @Override
    public BatchElementWriter getElementsWriter(final NativeColumnFamily cf) {
        return new DefaultElementWriter(cf);
    }

    private BatchByteWriter byteWriter() {
        return mByteWriter;
    }

    /**
     * Standard {@link BatchByteWriter} that writes all data from/to {@link #mMemoryBuffer}
     */
    private final class ByteBufferWriter extends AbstractByteWriter implements BatchByteWriter {

        @Override
        public long length() {
            // Reports the batch's usable size, not the room left.
            return mSize;
        }

        @Override
        public boolean isOverflowed() {
            // Always false; room is checked up front in startBufferWriting, not on each write.
            return false;
        }

        @Override
        public long getPosition() {
            return mMemoryBuffer.getPosition();
        }

        @Override
        public void setPosition(final long thePosition) {
            mMemoryBuffer.setPosition((int) thePosition);
        }

        @Override
        public void write(final byte[] theData) {
            mMemoryBuffer.put(theData);
        }

        @Override
        public void write(final byte[] theData, final int theOffset, final int theLength) {
            mMemoryBuffer.put(theData, theOffset, theLength);
        }

        @Override
        public void writeByte(final byte theValue) {
            mMemoryBuffer.putByte(theValue);
        }

        @Override
        public void writeInt(final int theValue) {
            mMemoryBuffer.putInt(theValue);
        }

        @Override
        public void writeVInt(final int theValue) {
            // Writes the same fixed four bytes as writeInt.
            mMemoryBuffer.putInt(theValue);
        }

        @Override
        public void writeLong(final long theValue) {
            mMemoryBuffer.putLong(theValue);
        }

        @Override
        public void writeShort(final short theValue) {
            mMemoryBuffer.putShort(theValue);
        }

        @Override
        public void writeChar(final char theChar) {
            mMemoryBuffer.putChar(theChar);
        }

        @Override
        public void writeVLong(final long theValue) {
            // Writes the same fixed eight bytes as writeLong.
            mMemoryBuffer.putLong(theValue);
        }

        @Override
        public void writeDouble(final double theValue) {
            mMemoryBuffer.putDouble(theValue);
        }

        @Override
        public void writeFloat(final float theValue) {
            mMemoryBuffer.putFloat(theValue);
        }

        @Override
        public void writeString(final String theValue) {
            // Length-prefixed UTF-8: a 4-byte byte count followed by the bytes, so "héllo" takes 4
            // + 6 bytes.
            final byte[] bytes = theValue.getBytes(StandardCharsets.UTF_8);

            writeInt(bytes.length);
            write(bytes);
        }

        @Override
        public void writeLongB(final long TheValue) {
            // The only writer method that calls an explicitly big-endian put; the other numeric
            // writes use the buffer's plain put methods.
            mMemoryBuffer.putLongBigEndian(TheValue);
        }
    }

    /**
     * An writer of elements (key-value) into a batch.
     * This class tracks the sizes of the element and flushes the batch when the buffer has no room left.
     */
    public final class DefaultElementWriter implements BatchElementWriter {

        /**
         * A corresponding column family in which writes occur
         */
        private final NativeColumnFamily mCF;

        /**
         * A cache of sizes
         */
        private int mKeySizeInBytes = 0, mValueSizeInBytes = 0, mElementRequiredBytes = 0;

        public DefaultElementWriter(final NativeColumnFamily theCF) {
            mCF = theCF;
        }

        @Override
        public boolean startBufferWriting(final int theKeySizeInBytes, final int theValueSizeInBytes) {
            // The required size is cached so the retry after a flush compares against the same
            // figure.
            mElementRequiredBytes = getRequiredBytes(mCF, theKeySizeInBytes, theValueSizeInBytes);

            if (checkAndWriteHeader(theKeySizeInBytes, theValueSizeInBytes)) {
                return true;
            }

            // if there is no room, write whatever in buffer and try again
            BaseRocksBatch.this.write();

            // After the flush the buffer holds only the prefix, so a second failure means the
            // element cannot fit even into an empty batch.
            if (checkAndWriteHeader(theKeySizeInBytes, theValueSizeInBytes)) {
                return true;
            }

            // we don't have any room in buffer, nothing help ourselves
            stopBufferWriting();
            // The cached sizes are cleared and no header was written, because the header is
            // written only on success.
            return false;
        }

        private boolean checkAndWriteHeader(final int theKeySizeInBytes, final int theValueSizeInBytes) {
            // On success the sizes are cached for startKeyWriting and startValueWriting. The
            // header then goes in at the current position, and the element is counted before any
            // key or value byte is written.
            if (BaseRocksBatch.this.available() >= mElementRequiredBytes) {
                mKeySizeInBytes = theKeySizeInBytes;
                mValueSizeInBytes = theValueSizeInBytes;

                appendHeader(mCF);
                incrementCount();

                return true;
            }

            return false;
        }

        @Override
        public BatchByteWriter startKeyWriting() {
            // Must follow a successful startBufferWriting. The cached key size is emitted as a
            // varint and then zeroed, so a repeat call without a new start writes a size of 0.
            writeSize(mKeySizeInBytes);
            mKeySizeInBytes = 0;

            return byteWriter();
        }

        @Override
        public BatchByteWriter startValueWriting() {
            // Same rule for the value: call it after the key bytes are written so the size lands
            // directly after the key.
            writeSize(mValueSizeInBytes);
            mValueSizeInBytes = 0;

            return byteWriter();
        }

        @Override
        public void stopBufferWriting() {
            // Only clears the cached sizes; bytes and the count already added to the buffer stay.
            mKeySizeInBytes = 0;
            mValueSizeInBytes = 0;
            mElementRequiredBytes = 0;
        }
    }
}
