/*
 * Configures a segmented file that maps a FileChannel lazily, one segment at a time, and limits
 * how many mappings it keeps. Each setter returns the builder, so calls can be chained. build
 * needs a channel and passes the whole builder to CachedSegmentedFile, whose base class
 * AbstractSegmentedFile reads the settings and supplies mapSegment. The cached file keeps its
 * segments in an access-ordered LinkedHashMap. Once the number of segments exceeds maxMemory
 * divided by the segment size, the least recently used segment is dropped.
 */
package com.selrobex.common.io;

import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * Builds {@link SegmentedFile segmented files}: a file channel mapped segment by segment, keeping at most the
 * segments that fit in the given memory (the least recently used ones are unmapped first).
 */
public final class SegmentedFileBuilder {

    private FileChannel mFile;

    /**
     * The default segment size is 1 << 20, which is 1,048,576 bytes.
     */
    private int mSegmentSize = 1 << 20;

    /**
     * The offset is an int, so the segments can start no further than Integer.MAX_VALUE bytes into
     * the file.
     */
    private int mFileOffset = 0;

    private boolean mSliceBuffers = true;

    private FileChannel.MapMode mMapMode = FileChannel.MapMode.READ_ONLY;

    private boolean mCacheLastAccessedSegment = false;

    /**
     * With the default of Long.MAX_VALUE, the segment limit is so large that no segment is ever
     * evicted in practice.
     */
    private long mMaxMemory = Long.MAX_VALUE;

    private SegmentedFileBuilder() {
    }

    public static SegmentedFileBuilder newBuilder() {
        return new SegmentedFileBuilder();
    }

    public SegmentedFileBuilder file(final FileChannel theFile) {
        mFile = theFile;
        return this;
    }

    public FileChannel file() {
        return mFile;
    }

    public SegmentedFileBuilder segmentSize(final int theSegmentSize) {
        Preconditions.checkArgument(theSegmentSize > 0, "The segment size must be positive");
        mSegmentSize = theSegmentSize;
        return this;
    }

    public int segmentSize() {
        return mSegmentSize;
    }

    /**
     * Sets where the segments start in the file (the bytes before are not mapped).
     */
    public SegmentedFileBuilder fileOffset(final int theFileOffset) {
        mFileOffset = theFileOffset;
        return this;
    }

    public int fileOffset() {
        return mFileOffset;
    }

    /**
     * Sets whether the buffers returned are slices (starting at position 0) of the segments.
     */
    public SegmentedFileBuilder slicedBuffers(final boolean theSliceBuffers) {
        mSliceBuffers = theSliceBuffers;
        return this;
    }

    public boolean sliceBuffers() {
        return mSliceBuffers;
    }

    public SegmentedFileBuilder mapMode(final FileChannel.MapMode theMapMode) {
        mMapMode = theMapMode;
        return this;
    }

    public FileChannel.MapMode mapMode() {
        return mMapMode;
    }

    /**
     * Sets whether each thread keeps the segment it accessed last, to skip the lookup when it accesses it again.
     */
    public SegmentedFileBuilder cacheLastAccessedSegment(final boolean theCache) {
        mCacheLastAccessedSegment = theCache;
        return this;
    }

    public boolean cacheLastAccessedSegment() {
        return mCacheLastAccessedSegment;
    }

    /**
     * Sets the memory the mapped segments may take.
     */
    public SegmentedFileBuilder maxMemory(final long theMaxMemory) {
        mMaxMemory = theMaxMemory;
        return this;
    }

    public long maxMemory() {
        return mMaxMemory;
    }

    public SegmentedFile build() {
        // Only the channel is required; every other setting has a default.
        Preconditions.checkState(mFile != null, "No file given");
        return new CachedSegmentedFile(this);
    }

    /**
     * Keeps the mapped segments in a least recently used cache.
     */
    private static final class CachedSegmentedFile extends AbstractSegmentedFile {

        private final Map<Integer, MappedByteBuffer> mSegments;

        private final boolean mWritable;

        CachedSegmentedFile(final SegmentedFileBuilder theBuilder) {
            super(theBuilder);
            // Integer division rounds the count down, and Math.max keeps at least one segment. For
            // example, maxMemory 3,500,000 with 1,048,576-byte segments allows 3 segments, and any
            // maxMemory below one segment allows 1.
            final long aMaxSegments = Math.max(1, theBuilder.maxMemory() / theBuilder.segmentSize());
            // Any map mode other than READ_ONLY counts as writable here.
            mWritable = theBuilder.mapMode() != FileChannel.MapMode.READ_ONLY;
            // The final argument, true, orders the entries by access. Every get then moves a
            // segment to the most recent end, so the eldest entry is the least recently used one.
            mSegments = new LinkedHashMap<Integer, MappedByteBuffer>(16, 0.75f, true) {
                private static final long serialVersionUID = 1L;

                @Override
                protected boolean removeEldestEntry(final Map.Entry<Integer, MappedByteBuffer> theEldest) {
                    // put calls this after it inserts. With a limit of 3, mapping a fourth segment
                    // removes the one used longest ago.
                    if (size() > aMaxSegments) {
                        if (mWritable) {
                            // The segment is forced before it is removed, because once it leaves
                            // this map, segments() no longer returns it for a later flush.
                            theEldest.getValue().force();
                        }
                        return true;
                    }
                    return false;
                }
            };
        }

        /**
         * Synchronized together with segments(), because in an access-ordered map even a get
         * reorders the entries and is a structural change.
         */
        @Override
        protected synchronized MappedByteBuffer getSegment(final int theSegment) throws IOException {
            MappedByteBuffer aSegment = mSegments.get(theSegment);
            if (aSegment == null) {
                // On a miss the segment is mapped, and the put that follows may evict another
                // segment.
                aSegment = mapSegment(theSegment);
                mSegments.put(theSegment, aSegment);
            }
            return aSegment;
        }

        @Override
        protected synchronized Iterable<MappedByteBuffer> segments() {
            // Returns a copy, so callers can iterate over it while other threads map or evict
            // segments.
            return new ArrayList<>(mSegments.values());
        }
    }
}
