/*
 * Gives a DiskFile random access to one file through a FileChannel, with its own cursor for the
 * relative reads and writes. Every channel call names an explicit position, so the channel's own
 * position is never used. The relative methods pass mPosition to their positional twins and then
 * advance it by the bytes handled. Writes go through Channels2.writeFullyAtPosition, so a buffer
 * is never left half written, while bulk reads loop until the buffer is full or the file ends. The
 * channel is opened in the constructor and stays open until close.
 */
package com.selrobex.common.io.disk;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import com.selrobex.common.io.IOFile;
import com.selrobex.common.nio.Channels2;

/**
 * A {@link DiskFile} read and written through a {@link FileChannel}. Reads past the end of the file give zeros for
 * the bulk reads and fail for the single byte reads.
 */
public class ChannelFile extends DiskFile {

    private final FileChannel mChannel;

    /**
     * Cursor of the relative methods. The positional methods neither read nor change it, and
     * setPosition accepts any value without checking it against the file length.
     */
    private long mPosition = 0;

    public ChannelFile(final Path thePath, final IOFile.Mode theMode, final DiskDirectory theDirectory) throws IOException {
        super(thePath, theMode, theDirectory);
        // A read-only file must already exist. In any other mode the file is created if absent and
        // opened for both reading and writing, since the same channel serves both.
        mChannel = theMode == IOFile.Mode.READ_ONLY
                   ? FileChannel.open(thePath, StandardOpenOption.READ)
                   : FileChannel.open(thePath, StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.CREATE);
    }

    @Override
    public long length() throws IOException {
        return mChannel.size();
    }

    @Override
    public long getPosition() {
        return mPosition;
    }

    @Override
    public void setPosition(final long thePosition) {
        mPosition = thePosition;
    }

    @Override
    public byte readByte() throws IOException {
        return readByte(mPosition++);
    }

    @Override
    public byte readByte(final long thePosition) throws IOException {
        final ByteBuffer aBuffer = ByteBuffer.allocate(1);
        // A positional read returns -1 at or past the end of the file, so any count but 1 is taken
        // as the end of the file.
        if (mChannel.read(aBuffer, thePosition) != 1) {
            throw new EOFException("End of file " + getName() + " at " + thePosition);
        }
        return aBuffer.get(0);
    }

    @Override
    public int read(final byte[] theData) throws IOException {
        final int aRead = read(theData, 0, theData.length, mPosition);
        mPosition += aRead;
        return aRead;
    }

    @Override
    public int read(final byte[] theData, final int theOffset, final int theLength) throws IOException {
        final int aRead = read(theData, theOffset, theLength, mPosition);
        mPosition += aRead;
        return aRead;
    }

    @Override
    public int read(final byte[] theData, final int theOffset, final int theSize, final long thePosition) throws IOException {
        final ByteBuffer aBuffer = ByteBuffer.wrap(theData, theOffset, theSize);
        long aPosition = thePosition;
        // A channel read may fill only part of the buffer, so it is repeated until the buffer is
        // full or the read returns -1. At -1 the rest of the array keeps its old bytes and fewer
        // than theSize bytes are counted. For example, 10 bytes asked at position 95 of a 100 byte
        // file read 5, then get -1, and 5 is returned.
        while (aBuffer.hasRemaining()) {
            final int aRead = mChannel.read(aBuffer, aPosition);
            if (aRead < 0) {
                break;
            }
            aPosition += aRead;
        }
        return (int) (aPosition - thePosition);
    }

    @Override
    public void writeByte(final byte theValue) throws IOException {
        writeByte(theValue, mPosition++);
    }

    @Override
    public void writeByte(final byte theValue, final long thePosition) throws IOException {
        Channels2.writeFullyAtPosition(mChannel, ByteBuffer.wrap(new byte[] { theValue }), thePosition);
    }

    @Override
    public void write(final byte[] theData) throws IOException {
        // In the positional overload the file position comes before the array offset.
        write(theData, mPosition, 0, theData.length);
        mPosition += theData.length;
    }

    @Override
    public void write(final byte[] theData, final int theOffset, final int theLength) throws IOException {
        write(theData, mPosition, theOffset, theLength);
        mPosition += theLength;
    }

    @Override
    public void write(final byte[] theData, final long thePosition) throws IOException {
        write(theData, thePosition, 0, theData.length);
    }

    @Override
    public void write(final byte[] theData, final long thePosition, final int theOffset, final int theLength) throws IOException {
        Channels2.writeFullyAtPosition(mChannel, ByteBuffer.wrap(theData, theOffset, theLength), thePosition);
    }

    /**
     * Writes the longs of the array from the byte offset, for the given number of bytes.
     */
    @Override
    public void writeBuffer(final long[] theData, final int theOffset, final int theLength) throws IOException {
        // The byte offset and length are turned into long indexes, and any remainder is dropped.
        // Offset 16 and length 24 write theData[2] to theData[4], 24 bytes, while a length of 20
        // writes only 2 longs.
        final int aStart = theOffset / Long.BYTES;
        final int aEnd = aStart + theLength / Long.BYTES;
        // ByteBuffer.allocate gives big-endian order, so each long is written most significant
        // byte first.
        final ByteBuffer aBuffer = ByteBuffer.allocate((aEnd - aStart) * Long.BYTES);
        for (int i = aStart; i < aEnd; i++) {
            aBuffer.putLong(theData[i]);
        }
        // Flipping sets the limit to the bytes put, so the write sends exactly those bytes.
        aBuffer.flip();
        Channels2.writeFullyAtPosition(mChannel, aBuffer, mPosition);
        mPosition += aBuffer.capacity();
    }

    @Override
    public void writeChar(final char theChar) throws IOException {
        writeShort((short) theChar);
    }

    @Override
    public void persist() throws IOException {
        // force(true) also flushes the file's metadata. A read-only file has nothing to flush.
        if (mMode != IOFile.Mode.READ_ONLY) {
            mChannel.force(true);
        }
    }

    @Override
    public void close() throws IOException {
        if (mChannel.isOpen()) {
            mChannel.close();
        }
    }

    /**
     * Opens {@link ChannelFile channel files}.
     */
    public static class Factory implements DiskFile.Factory {
        @Override
        public DiskFile create(final Path thePath, final IOFile.Mode theMode, final DiskDirectory theDirectory) throws IOException {
            return new ChannelFile(thePath, theMode, theDirectory);
        }
    }
}
