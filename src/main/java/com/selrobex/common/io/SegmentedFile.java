/*
 * Reads a file through memory-mapped segments of equal size, handing out ByteBuffers that lie
 * within a single segment. length and getMaxSegment cover only the segments mapped so far. flush
 * forces changes in the mapped segments to disk, and close releases them.
 */
package com.selrobex.common.io;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A file read through memory mapped segments of a fixed size.
 */
public interface SegmentedFile {

    /**
     * Returns the bytes of the segment holding the offset, positioned at the offset and up to the end of the segment.
     */
    ByteBuffer getBuffer(long theOffset) throws IOException;

    /**
     * Returns the given number of bytes at the offset, which must be in one segment.
     */
    ByteBuffer getBuffer(long theOffset, int theLength) throws IOException;

    int getSegmentSize();

    /**
     * Returns the index of the last segment mapped.
     */
    int getMaxSegment();

    /**
     * Returns the length covered by the segments mapped so far.
     */
    long length();

    /**
     * Forces the changes of the mapped segments to disk.
     */
    void flush();

    void close();

    String debugString();
}
