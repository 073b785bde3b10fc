/*
 * Holds the buffering and position logic for spill-file writers and leaves the real output to
 * subclasses through the abstract hooks. Single values, byte arrays, memory blobs and other
 * readers all fill the same buffer in chunks. drain is the only place that hands the buffer to
 * writeOutput and advances the counters. setOutput must come before any write, and close resets
 * the writer so that a later setOutput can reuse it.
 */
package com.selrobex.memory.file.impl;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.impl.AbstractByteWriter;
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.MemoryAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.memory.file.FileWriter;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

/**
 * Buffered writer over an output of type O. Positions count from the output's length when it was
 * set, so writing continues after data the output already holds. Bytes gather in {@link #buffer} up to {@link #position}
 * and go to the output when the buffer is full, on flush, on a move and on close. The file
 * position is the output's position plus the buffered bytes. Once theSyncChunkSize bytes went out
 * since the last sync, the output is synced to the device. A file longer than maxFileLength counts
 * as overflowed.
 */
public abstract class AbstractFileWriter<O> extends AbstractByteWriter implements FileWriter<O> {

    protected O output;
    protected final byte[] buffer;
    protected int position;

    private final long mMaxFileLength;
    private final long mSyncChunkSize;
    /**
     * The output length when it was set: positions of this writer count from there, so a writer
     * set on a file that already holds data appends after it.
     */
    private long mBase;
    /**
     * The position (from mBase) where the buffer starts.
     */
    private long mOutputPosition;
    private long mUnsyncedBytes;
    private final byte[] mValueBuffer = new byte[Long.BYTES];

    protected AbstractFileWriter(int theBufferSize, long theMaxFileLength, long theSyncChunkSize) {
        // The buffer is never smaller than Long.BYTES, so a requested size of 4 gives an 8-byte
        // buffer.
        buffer = new byte[Math.max(theBufferSize, Long.BYTES)];
        mMaxFileLength = theMaxFileLength;
        mSyncChunkSize = theSyncChunkSize;
    }

    /**
     * Starts writing to theOutput at its start.
     */
    public void setOutput(O theOutput) {
        output = theOutput;
        position = 0;
        mOutputPosition = 0;
        mUnsyncedBytes = 0;
        // The length is read before the move: for an output already holding 100 bytes, mBase is
        // 100 and position 0 maps to file offset 100, so the earlier data is kept.
        mBase = outPutLength(theOutput);
        moveToPosition(mBase);
    }

    protected abstract long outPutLength(O theOut);

    protected abstract void flushOutput() throws IOException;

    /**
     * Writes buffer[0, position) to the output.
     */
    protected abstract void writeOutput() throws IOException;

    protected abstract void closeOutput() throws IOException;

    protected abstract void syncOutput() throws IOException;

    protected abstract void moveToPosition(long thePosition);

    /**
     * Hands the buffer to the output and counts it toward the sync threshold; flushOutput runs
     * before syncOutput so the sync covers everything written. With a sync chunk of 1000 and
     * 400-byte drains, the third drain reaches 1200 and syncs, and the counter restarts at 0, not
     * 200. A chunk size of 0 or less turns syncing off.
     */
    private void drain() throws IOException {
        if (position > 0) {
            writeOutput();
            mOutputPosition += position;
            mUnsyncedBytes += position;
            position = 0;
            if (mSyncChunkSize > 0 && mUnsyncedBytes >= mSyncChunkSize) {
                flushOutput();
                syncOutput();
                mUnsyncedBytes = 0;
            }
        }
    }

    @Override
    public void writeByte(byte theValue) throws IOException {
        // Draining only when the next byte does not fit leaves a full buffer in place until more
        // data comes or flush runs.
        if (position == buffer.length) {
            drain();
        }
        buffer[position++] = theValue;
    }

    @Override
    public void write(byte[] theData, int theOffset, int theLength) throws IOException {
        int aOffset = theOffset;
        int aRemaining = theLength;
        while (aRemaining > 0) {
            if (position == buffer.length) {
                drain();
            }
            // Each pass copies at most the free space: a 20-byte write into an 8-byte buffer
            // already holding 5 bytes goes out as 3, then 8, 8 and 1, with a drain before each
            // later chunk.
            final int aCount = Math.min(aRemaining, buffer.length - position);
            System.arraycopy(theData, aOffset, buffer, position, aCount);
            position += aCount;
            aOffset += aCount;
            aRemaining -= aCount;
        }
    }

    /**
     * Writes the first theSize bytes of the value buffer; an IOException is rethrown unchecked.
     */
    private void writeValue(int theSize) {
        try {
            write(mValueBuffer, 0, theSize);
        } catch (IOException theE) {
            // Rethrown unchecked because the typed write methods declare no IOException.
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    public void writeLong(long theValue) {
        // The value is laid out in mValueBuffer first and then goes through write, so its bytes
        // may be split across a drain.
        ByteOrderUtil.writeLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mValueBuffer, 0, theValue, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
        writeValue(Long.BYTES);
    }

    @Override
    public void writeInt(int theValue) {
        ByteOrderUtil.writeInt(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mValueBuffer, 0, theValue, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
        writeValue(Integer.BYTES);
    }

    @Override
    public void writeShort(short theValue) {
        ByteOrderUtil.writeShort(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mValueBuffer, 0, theValue, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
        writeValue(Short.BYTES);
    }

    @Override
    public void writeChar(char theValue) {
        ByteOrderUtil.writeChar(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mValueBuffer, 0, theValue, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
        writeValue(Character.BYTES);
    }

    @Override
    public void writeBlob(MemoryAccessor theMemory, long theOffset, long theLength) {
        try {
            long aOffset = theOffset;
            long aRemaining = theLength;
            while (aRemaining > 0) {
                if (position == buffer.length) {
                    drain();
                }
                // The count never exceeds the buffer length, so the int cast keeps it exact.
                final int aCount = (int) Math.min(aRemaining, buffer.length - position);
                // theOffset is an address in theMemory's own address space, whatever kind of
                // accessor it is.
                theMemory.copyToByteArray(aOffset, buffer, position, aCount);
                position += aCount;
                aOffset += aCount;
                aRemaining -= aCount;
            }
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    public void writeByteReader(ByteReader theReader) {
        try {
            // Copies the bytes left between the reader's position and its length.
            long aRemaining = theReader.length() - theReader.getPosition();
            while (aRemaining > 0) {
                if (position == buffer.length) {
                    drain();
                }
                final int aCount = theReader.read(buffer, position, (int) Math.min(aRemaining, buffer.length - position));
                // A read that returns nothing before the expected count is reached ends the copy
                // with an error, and the bytes already taken stay in the buffer.
                if (aCount <= 0) {
                    throw new IOException("Unexpected end of data");
                }
                position += aCount;
                aRemaining -= aCount;
            }
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    public long getPosition() throws IOException {
        // Buffered bytes count as written, so the position includes them before they reach the
        // output.
        return mOutputPosition + position;
    }

    @Override
    public void setPosition(long thePosition) throws IOException {
        // Buffered bytes must go out at the old position before the output moves, or they would
        // land at the new one.
        drain();
        // thePosition is relative, so mBase is added back: with mBase 100, position 20 means file
        // offset 120.
        moveToPosition(mBase + thePosition);
        mOutputPosition = thePosition;
    }

    @Override
    public long length() throws IOException {
        // The output may not yet hold the buffered bytes, and it may reach past the position after
        // a backward setPosition, so the larger value wins. With mBase 100, an output of 150 bytes
        // and 30 bytes buffered from position 50, the result is max(50, 80) = 80.
        return Math.max(outPutLength(output) - mBase, getPosition());
    }

    @Override
    public boolean isOverflowed() {
        try {
            // A limit of 0 or less means no limit.
            return mMaxFileLength > 0 && length() > mMaxFileLength;
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    public void flush() throws IOException {
        drain();
        flushOutput();
    }

    /**
     * Writes out the buffer and closes the output; a writer without output does nothing.
     */
    @Override
    public void close() {
        // A second close, or a close before setOutput, does nothing.
        if (output == null) {
            return;
        }
        try {
            flush();
            closeOutput();
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        } finally {
            // The fields are reset even when flushing or closing fails, so the writer counts as
            // closed either way.
            output = null;
            position = 0;
            mOutputPosition = 0;
        }
    }

    @Override
    public void dispose() {
        close();
    }
}
