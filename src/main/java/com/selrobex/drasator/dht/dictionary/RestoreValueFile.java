/*
 * Writes values during a restore at positions supplied by the caller, which must arrive in
 * ascending order. One segment is held in memory and each value is copied to its place inside it.
 * The segment is written to the channel when a value for a later segment arrives or on persist.
 * The 256-byte header with the running counters is written at construction and again on persist.
 * Reading, contains and iteration are unsupported.
 */
package com.selrobex.drasator.dht.dictionary;

import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Memory;
import com.selrobex.common.io.ByteOutput;
import com.selrobex.common.nio.ByteBuffers;
import com.selrobex.common.nio.Channels2;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.metadata.Metadata;
import com.drasator.stark.Value;

import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.Arrays;

public class RestoreValueFile extends AbstractValueFile {

    private final int segmentSize;

    /**
     * Holds the bytes of the current segment only; it is reused for each later segment.
     */
    private final byte[] buffer;

    private int currentSegmentIndex = 0;

    // values start after the 256 byte header
    private long offset = 256L;

    private long size = 0;

    private long usedLength = 0;

    RestoreValueFile(final MappingDictionary theDictionary, final Path file, Metadata options) throws IOException {
        super(theDictionary, file, options);

        segmentSize = options.get(SEGMENT_SIZE);

        buffer = new byte[segmentSize];

        writeHeader();
    }

    /**
     * Builds the 256-byte header at position 0: magic, version, value count, end offset, segment
     * size, used length, then the value IO's compression settings.
     */
    private void writeHeader() throws IOException {
        final ByteOutput bf = new ByteOutput(256);

        bf.writeInt(HashDictionary.MAGIC);
        bf.writeInt(HashDictionary.VERSION);

        bf.writeLong(size);
        bf.writeLong(offset);
        bf.writeLong(segmentSize);
        bf.writeLong(usedLength);

        bf.writeInt(-1); // lengthValidated

        bf.writeBoolean(mValueIO.isCompressURIs());
        bf.writeBoolean(mValueIO.isCompressLiteralTypes());
        bf.writeInt(mValueIO.getCompressLiteralThreshold());

        Channels2.writeFullyAtPosition(channel, ByteBuffers.wrap(bf.data, ByteOrder.BIG_ENDIAN), 0);
    }

    @Override
    public boolean contains(long offset, ByteOutput bytes) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Value read(long offset) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized long write(ByteOutput bytes, long requestedOffset) throws IOException {

        // These checks run only with assertions enabled; otherwise out-of-order or oversized
        // values are copied without any check.
        assert requestedOffset >= offset : "Values should be restored in sorted order: " + requestedOffset + " < " + offset;
        assert bytes.length <= segmentSize : "Value is bigger than the segment size: " + segmentSize + " < " + bytes.length;

        // Do not split values between segments
        final int length = bytes.length;

        final int segmentIndex = (int) (requestedOffset / segmentSize);
        // The mask equals the remainder only for a power-of-two segment size: with 4096 and offset
        // 10000 the segment index is 2 and the offset inside it is 1808.
        final int segmentOffset = (int) (requestedOffset & (segmentSize - 1));

        // The finished segment is written before the buffer is reused. Bytes before the new value
        // are zeroed, so leftovers from the previous segment are not written as gaps; bytes after
        // the end offset are never written.
        if (segmentIndex > currentSegmentIndex) {
            // a new segment, write the existing
            writeSegment();
            currentSegmentIndex = segmentIndex;

            // Gaps between segments should be zero - the segment for requested offset
            // most likely is already partially filled but we won't touch that area
            Arrays.fill(buffer, 0, segmentOffset, (byte) 0);
        }

        // we are writing to the same buffer
        System.arraycopy(bytes.data, 0, buffer, segmentOffset, length);

        // update special stuff like offset and size
        size += 1;
        usedLength += length;
        // The end offset moves to just past this value and is what length() reports and
        // writeSegment uses.
        offset = requestedOffset + length;

        // The requested offset is returned unchanged, so a restored value keeps the id it had.
        return requestedOffset;
    }

    @Override
    public long length() {
        return offset;
    }

    @Override
    public long usedLength() {
        return usedLength;
    }

    @Override
    public synchronized void persist() throws IOException {
        // The segment goes first because segment 0's buffer covers the header area with zeros;
        // writing the header afterwards leaves the real header on disk.
        writeSegment();
        writeHeader();
    }

    /**
     * Writes the current segment from its start up to the end offset. With a segment size of 4096
     * and an end offset of 10000, 1808 bytes are written at 8192; an end offset of exactly 8192
     * gives 0, which is taken as the full segment ending there.
     */
    private void writeSegment() throws IOException {
        int writeLength = (int) (offset & (segmentSize - 1));

        if (writeLength == 0) {
            // offset is added, so if nothing is written - at least a segment is filled
            writeLength = segmentSize;
        }

        final long writeOffset = offset - writeLength;
        assert writeOffset == currentSegmentIndex * segmentSize;
        Channels2.writeFullyAtPosition(channel, ByteBuffers.wrap(buffer, 0, writeLength, ByteOrder.BIG_ENDIAN), writeOffset);
    }

    @Override
    public CloseableIterator<ObjectLongCursor<Value>> iterator() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();

        sb.append("[");

        sb.append("Allocated=").append(Memory.readable(usedLength())).append(",");
        // The unused figure is everything below the end offset that holds no value, i.e. the
        // header plus the zeroed gaps.
        sb.append("Unused=").append(Memory.readable(length() - usedLength())).append(",");
        sb.append("Segment=").append(currentSegmentIndex);

        sb.append("]");

        return sb.toString();
    }
}
