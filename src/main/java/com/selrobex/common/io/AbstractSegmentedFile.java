/*
 * Maps a file channel as fixed-size memory-mapped segments laid out after a starting file offset,
 * turning an absolute offset into a segment index and an offset inside that segment. Subclasses
 * supply getSegment to hand out a segment's buffer and segments to list the mapped buffers;
 * mapSegment is the helper that creates a mapping and records the highest index mapped. An
 * optional per-thread cache keeps the last segment each thread used, so repeated reads in one
 * segment skip getSegment. flush forces every listed buffer, and close releases the channel, after
 * which flush does nothing.
 */
package com.selrobex.common.io;

import com.selrobex.common.base.Numbers;
import com.selrobex.common.nio.ByteBuffers;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.io.Closeables;

abstract class AbstractSegmentedFile implements SegmentedFile {

    /**
     * The logger
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(AbstractSegmentedFile.class);

    /**
     * The size of each segment
     */
    protected final int segmentSize;

    /**
     * The offset 
     */
    protected final int fileOffset;

    /**
     * The map mode
     */
    private final FileChannel.MapMode mapMode;

    /**
     * The channel
     */
    private FileChannel channel;

    /**
     * The maximum segment index
     */
    private int maxSegment;

    /**
     * Whether to slice buffers
     */
    private boolean sliceBuffers;

    /**
     * The last segment accessed
     */
    private ThreadLocal<Segment> lastAccessedSegment;

    /**
     * The number of hits at the last accessed
     */
    private long lastAccessHits;

    /**
     * The number of misses when the last accessed
     */
    private long lastAccessMisses;

    public AbstractSegmentedFile(SegmentedFileBuilder theBuilder) {
        channel = theBuilder.file();
        segmentSize = theBuilder.segmentSize();
        fileOffset = theBuilder.fileOffset();
        maxSegment = 0;

        sliceBuffers = theBuilder.sliceBuffers();
        mapMode = theBuilder.mapMode();

        // Each thread gets its own cached duplicate, so the position and limit set by one thread
        // never move another thread's buffer.
        if (theBuilder.cacheLastAccessedSegment()) {
            lastAccessedSegment = new ThreadLocal<Segment>() {
                @Override
                protected Segment initialValue() {
                    return new Segment();
                }
            };
        }
    }

    @Override
    public ByteBuffer getBuffer(long theOffset) throws IOException {
        return getBuffer(theOffset, -1);
    }

    /**
     * Get the buffer segment
     * 
     * @param theSegment the segment
     * @return the buffer of the segment
     * @throws IOException
     */
    protected abstract MappedByteBuffer getSegment(int theSegment) throws IOException;

    /**
     * Map the requested segment
     * 
     * @param theSegment the segment to map
     * @return the mapped buffer
     * @throws IOException
     */
    protected MappedByteBuffer mapSegment(int theSegment) throws IOException {
        maxSegment = Math.max(theSegment, maxSegment);

        // Long arithmetic keeps large files in range: segment 3 with size 1,073,741,824 and offset
        // 16 starts at 3,221,225,488, beyond int.
        long aStartOffset = (long) theSegment * (long) segmentSize + (long) fileOffset;

        // The last segment is shorter when the file ends early: size 100, offset 0, channel length
        // 250 maps segment 2 as 50 bytes starting at 200.
        long aLength = Math.min(segmentSize, channel.size() - aStartOffset);

        return ByteBuffers.map(channel, mapMode, aStartOffset, aLength, ByteOrder.BIG_ENDIAN);
    }

    @Override
    public ByteBuffer getBuffer(long theOffset, int theLength) throws IOException {
        // Segments are laid out after the file offset
        theOffset -= fileOffset;

        // Example: fileOffset 16, segmentSize 100, offset 266 becomes 250, giving index 2 and
        // offset 50 inside it; a single buffer never spans two segments.
        final int aSegmentIndex = (int) (theOffset / (long) segmentSize);

        final int aSegmentOffset = (int) (theOffset % (long) segmentSize);

        ByteBuffer aSegment;
        if (lastAccessedSegment != null) {
            Segment aLastSegment = lastAccessedSegment.get();

            if (aSegmentIndex == aLastSegment.index) {
                // The cached buffer itself is returned (unless sliced), so the caller's buffer
                // changes on this thread's next getBuffer call.
                aSegment = aLastSegment.buffer;

                // Our buffer may have been set to something different
                aSegment.limit(aSegment.capacity());

                lastAccessHits++;
            }
            else {
                aSegment = ByteBuffers.duplicate(getSegment(aSegmentIndex));

                aLastSegment.update(aSegmentIndex, aSegment);

                lastAccessMisses++;
            }
        }
        else {
            aSegment = ByteBuffers.duplicate(getSegment(aSegmentIndex));
        }

        // A length of -1 means up to the end of the segment; otherwise offset 50 with length 20
        // gives limit 70, and a limit past capacity throws.
        final int aSegmentLimit = (theLength == -1) ? aSegment.capacity() : (aSegmentOffset + theLength);

        aSegment.position(aSegmentOffset).limit(aSegmentLimit);

        // Slicing makes index 0 of the returned buffer the requested offset.
        return sliceBuffers ? ByteBuffers.slice(aSegment) : aSegment;
    }

    /**
     * Get the segments
     * 
     * @return the mapped buffer segments
     */
    protected abstract Iterable<MappedByteBuffer> segments();

    @Override
    public int getSegmentSize() {
        return segmentSize;
    }

    @Override
    public int getMaxSegment() {
        return maxSegment;
    }

    @Override
    public long length() {
        // Counts the highest mapped segment as full even if it is shorter; maxSegment starts at 0,
        // so one segment is reported before any mapping.
        return (maxSegment + 1L) * segmentSize;
    }

    @Override
    public String debugString() {
        String aDebug = String.format("Max segment: %,d", maxSegment);

        if (lastAccessedSegment != null) {
            aDebug += " (Last access - H/M: " + Numbers.readable(lastAccessHits) + '/' + Numbers.readable(lastAccessMisses) + ')';
        }

        return aDebug;
    }

    @Override
    public synchronized void flush() {
        if (channel == null) {
            return;
        }

        // We need to force each segment
        int n = 0;
        int numFailed = 0;
        Exception theCause = null;

        // One failure doesn't stop the loop; failures are counted and the first exception is kept
        // for the single warning.
        for (MappedByteBuffer aBuffer : segments()) {
            n++;
            try {
                aBuffer.force();
            }
            catch (Exception e) {
                numFailed++;
                if (theCause == null) {
                    theCause = e;
                }
            }
        }

        if (theCause != null) {
            LOGGER.warn("Error flushing " + numFailed + " of " + n + " memory-mapped file segment(s)", theCause);
        }
    }

    @Override
    public synchronized void close() {
        try {
            // With swallowIOException true, Guava logs and swallows the IOException, so the catch
            // below is not reached.
            Closeables.close(channel, true);
        }
        catch (IOException e) {
            throw new AssertionError("Should not happen");
        }

        channel = null;
    }

    /**
     * Per-thread cache entry; index -1 means nothing cached, so each thread's first access is a
     * miss.
     */
    private static class Segment {
        private int index = -1;
        private ByteBuffer buffer = null;

        private void update(int theIndex, ByteBuffer theBuffer) {
            index = theIndex;
            buffer = theBuffer;
        }
    }
}
