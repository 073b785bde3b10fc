/*
 * Reads a file through its FileChannel with positional reads, so the channel's own position is
 * never used and mPosition alone is the cursor. setPosition and moveForward only change that
 * cursor, and the next read refills the buffer if the cursor has left the cached range. Every read
 * method loops over fill and copies out of the buffer into a byte array, a native address or a
 * long array until the request is met or the file ends. Typed values pass through the small value
 * buffer and ByteOrderUtil.
 */
package com.selrobex.memory.file.impl;

import com.selrobex.common.io.impl.AbstractByteReader;
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.memory.accessor.impl.SystemMemoryAccessor;
import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.util.Utilities;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Buffered reader of a spill file. The buffer holds the file bytes [mBufferStart, mBufferStart +
 * mBufferLength); a read outside it refills it from the file. Multi-byte values are read in the
 * system byte order.
 */
public final class DefaultFileReader extends AbstractByteReader implements FileReader<FileInputStream> {

    private final byte[] mBuffer;
    private final byte[] mValueBuffer = new byte[Long.BYTES];
    private FileInputStream mInput;
    private FileChannel mFile;
    private long mBufferStart;
    private int mBufferLength;
    private long mPosition;

    public DefaultFileReader(int theBufferSize) {
        mBuffer = new byte[Math.max(theBufferSize, Long.BYTES)];
    }

    @Override
    public void setInput(File theInput) throws IOException {
        // Closing first releases any file opened by an earlier setInput.
        close();
        mInput = new FileInputStream(theInput);
        mFile = mInput.getChannel();
        mPosition = 0;
        mBufferStart = 0;
        mBufferLength = 0;
    }

    @Override
    public boolean isActive() {
        return mFile != null;
    }

    @Override
    public void close() {
        if (mInput != null) {
            try {
                mInput.close();
            } catch (IOException theE) {
                throw Utilities.rethrow(theE);
            } finally {
                mInput = null;
                mFile = null;
                mBufferLength = 0;
            }
        }
    }

    /**
     * @return false at the end of the file, otherwise true with the buffer holding the byte at the
     * current position
     */
    private boolean fill() throws IOException {
        // With 4096 bytes cached from offset 4096, position 5000 is a hit at index 904, while
        // position 8192 misses and the buffer is refilled starting there.
        if (mPosition >= mBufferStart && mPosition < mBufferStart + mBufferLength) {
            return true;
        }
        mBufferStart = mPosition;
        // The positional read returns -1 at end of file, which max turns into an empty buffer; it
        // may also return fewer bytes than the buffer holds, and the callers' loops simply fill
        // again.
        mBufferLength = Math.max(mFile.read(ByteBuffer.wrap(mBuffer), mPosition), 0);
        return mBufferLength > 0;
    }

    @Override
    public byte readByte() throws IOException {
        if (!fill()) {
            throw new EOFException();
        }
        // The index fits in an int because fill has made sure the position lies inside the buffer.
        return mBuffer[(int) (mPosition++ - mBufferStart)];
    }

    @Override
    public int read(byte[] theData, int theOffset, int theLength) throws IOException {
        int aRead = 0;
        while (aRead < theLength && fill()) {
            final int aStart = (int) (mPosition - mBufferStart);
            final int aCount = Math.min(theLength - aRead, mBufferLength - aStart);
            System.arraycopy(mBuffer, aStart, theData, theOffset + aRead, aCount);
            aRead += aCount;
            mPosition += aCount;
        }
        // -1 marks end of file only when nothing was read; a zero-length request returns 0, and a
        // partial read returns its count.
        return aRead == 0 && theLength > 0 ? -1 : aRead;
    }

    private void readFully(int theLength) throws IOException {
        // A short read throws EOFException, but the bytes it did read stay consumed and the
        // position has already moved past them.
        if (read(mValueBuffer, 0, theLength) != theLength) {
            throw new EOFException();
        }
    }

    @Override
    public int readNative(long theAddress, int theLength) throws IOException {
        int aRead = 0;
        while (aRead < theLength && fill()) {
            final int aStart = (int) (mPosition - mBufferStart);
            final int aCount = Math.min(theLength - aRead, mBufferLength - aStart);
            // theAddress is an absolute native address, written at increasing offsets as the
            // chunks arrive.
            SystemMemoryAccessor.NATIVE_MEMORY.copyFromByteArray(mBuffer, aStart, theAddress + aRead, aCount);
            aRead += aCount;
            mPosition += aCount;
        }
        return aRead;
    }

    @Override
    public long readBuffer(long[] theBuffer, long theOffset, long theLength) throws IOException {
        long aRead = 0;
        while (aRead < theLength && fill()) {
            final int aStart = (int) (mPosition - mBufferStart);
            // The count is bounded by the buffered bytes, so the int cast keeps it exact.
            final int aCount = (int) Math.min(theLength - aRead, mBufferLength - aStart);
            Utilities.readFromResource(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBuffer, aStart, theBuffer, theOffset + aRead, aCount,
                                       ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
            aRead += aCount;
            mPosition += aCount;
        }
        return aRead;
    }

    @Override
    public long readLong() throws IOException {
        readFully(Long.BYTES);
        return ByteOrderUtil.readLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mValueBuffer, 0, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
    }

    @Override
    public int readInt() throws IOException {
        readFully(Integer.BYTES);
        return ByteOrderUtil.readInt(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mValueBuffer, 0, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
    }

    @Override
    public short readShort() throws IOException {
        readFully(Short.BYTES);
        return ByteOrderUtil.readShort(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mValueBuffer, 0, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
    }

    @Override
    public long readNextLong() throws IOException {
        return readLong();
    }

    @Override
    public int readNextInt() throws IOException {
        return readInt();
    }

    @Override
    public boolean checkAvailable(long theBytes) {
        try {
            // Compares against the file's current size, so bytes added later count; returns false
            // when no file is open.
            return isActive() && mPosition + theBytes <= mFile.size();
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    public void moveForward(long theBytes) throws IOException {
        // No I/O and no bounds check: after moving past the end, the next fill finds nothing, so
        // the next read reports end of file.
        mPosition += theBytes;
    }

    @Override
    public long getPosition() throws IOException {
        return mPosition;
    }

    @Override
    public void setPosition(long thePosition) throws IOException {
        mPosition = thePosition;
    }

    @Override
    public long length() throws IOException {
        // 0 when no file is open.
        return mFile == null ? 0 : mFile.size();
    }
}
