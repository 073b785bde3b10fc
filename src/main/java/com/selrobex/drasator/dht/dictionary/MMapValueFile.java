/*
 * Stores dictionary values in a file read and written through memory-mapped segments of the
 * parent's channel. The header sits at offset 0 and goes through the same segments as the values.
 * Reads and byte comparisons go straight to the segment holding a given offset. The iterator walks
 * values in file order after the 256-byte header and moves to the next segment when it reaches the
 * segment's end or its zero padding. How many segments are cached and whether they are mapped
 * read-only follow DICT_MODE.
 */
package com.selrobex.drasator.dht.dictionary;

import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.io.ByteOutput;
import com.selrobex.common.io.SegmentedFile;
import com.selrobex.common.io.SegmentedFileBuilder;
import com.selrobex.drasator.dht.HashUtil;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.metadata.Metadata;
import com.drasator.stark.Value;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.NoSuchElementException;

import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.UnmodifiableIterator;

public class MMapValueFile extends AppendOnlyValueFile {

    private SegmentedFile buffers;

    MMapValueFile(final MappingDictionary theDictionary, final Path file, Metadata options) throws IOException {

        super(theDictionary, file, options);

        // Passed to initialize as the signal that this is a new file rather than one to read back;
        // an empty file or BUILD mode counts as new.
        final boolean firstTime = !Files.exists(file) || Files.size(file) == 0 ||
                                  options.get(HashDictionary.CREATE_MODE) == HashDictionary.CreateMode.BUILD;

        final int segmentSize = options.get(SEGMENT_SIZE);

        final DictionaryMode mode = options.get(DictionaryMode.DICT_MODE);

        // maxMemory is the segment count times the segment size; for example, a 1 MiB segment size
        // outside WRITE mode allows 1024 MiB of mapped segments.
        final long segmentsToCache = mode == DictionaryMode.WRITE ? 2 : 1024;

        final SegmentedFileBuilder aBuilder = SegmentedFileBuilder.newBuilder()
                .cacheLastAccessedSegment(mode == DictionaryMode.WRITE || mode == DictionaryMode.WRITE_READ)
                .mapMode(mode == DictionaryMode.READ_ONLY ? FileChannel.MapMode.READ_ONLY : FileChannel.MapMode.READ_WRITE)
                .slicedBuffers(false)
                .segmentSize(segmentSize)
                .maxMemory(segmentsToCache * segmentSize)
                .file(channel);

        buffers = aBuilder.build();

        initialize(firstTime, segmentSize);
    }

    @Override protected ByteBuffer readHeaderData() throws IOException {
        return buffer(0);
    }

    @Override protected void writeHeaderData(ByteOutput headerData) throws IOException {
        writeAllocated(headerData, 0);
    }

    @Override
    public boolean contains(long offset, ByteOutput bytes) throws IOException {
        final ByteBuffer buffer = buffer(offset);

        return buffer.position() + bytes.length <= buffer.limit() &&
               HashUtil.rangeEquals(buffer, buffer.position(), bytes.data, 0, bytes.length);
    }

    @Override
    public Value read(long offset) throws IOException {
        return mValueIO.read(buffer(offset), mDictionary);
    }

    private ByteBuffer buffer(long offset) throws IOException {
        return buffers.getBuffer(offset);
    }

    @Override
    protected void writeAllocated(ByteOutput bytes, long offset) throws IOException {
        buffer(offset).put(bytes.data, 0, bytes.length);
    }

    @Override
    public long length() {
        return buffers.length();
    }

    /**
     * The header is written into the mapped segment before the flush, so it reaches disk together
     * with the values.
     */
    @Override
    public synchronized void persist() throws IOException {
        writeHeader();
        buffers.flush();
    }

    /**
     * The parent closes first, and then the segments are released; the field is nulled, so any
     * later call on this file fails.
     */
    @Override
    public void close() throws IOException {
        super.close();
        buffers.close();
        buffers = null;
    }

    @Override
    public CloseableIterator<ObjectLongCursor<Value>> iterator() {

        try {
            return CloseableIterator.toCloseable(new UnmodifiableIterator<ObjectLongCursor<Value>>() {

                private final ObjectLongCursor<Value> cursor = new ObjectLongCursor<>();

                // The count is taken once when the iterator is created, so values added afterwards
                // are not visited.
                private final long size = estimatedSize();

                /**
                 * We keep track of the offset of the current segment
                 */
                private long offset = 0;

                private ByteBuffer in = buffer(offset);

                {
                    // skip the header
                    in.position(256);
                    // Starting at -1 means the first next() yields index 0; with a size of 3,
                    // hasNext allows indices 0, 1 and 2 and then stops.
                    cursor.index = -1;
                }

                @Override
                public boolean hasNext() {
                    return cursor.index < (size - 1);
                }

                @Override
                public ObjectLongCursor<Value> next() {

                    if (!hasNext()) {
                        throw new NoSuchElementException();
                    }

                    try {
                        // One byte is read as the value's type. An exhausted segment, or a byte
                        // that is not a valid type, marks the tail of the segment, so the walk
                        // moves to the next segment and consumes the leading zero bytes; the loop
                        // also consumes the first non-zero byte.
                        if (in.remaining() == 0 || !ValueIO.isValidType(in.get())) {

                            offset += buffers.getSegmentSize();

                            in = buffer(offset);

                            // we have padding values, skip them
                            while (in.get() == 0) {
                            }
                        }

                        // Steps back over the type byte just consumed so that the value IO reads
                        // the value from its first byte.
                        in.position(in.position() - 1);

                        // The position is absolute: segment start plus the position inside the
                        // segment. The same cursor object is reused on each call, so a caller has
                        // to copy it before advancing.
                        cursor.value = offset + in.position();
                        cursor.key = mValueIO.read(in, mDictionary);
                        cursor.index++;
                        return cursor;
                    }
                    catch (Exception e) {
                        // Checked IO exceptions from reading segments are rethrown unchecked,
                        // because Iterator.next cannot declare them.
                        throw Throwables.propagate(e);
                    }
                }
            });
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        return super.toString() + " " + buffers.debugString();
    }
}
