/*
 * Holds the native SST writer handle and the entry count, which subclasses raise on each write and
 * set back to zero on flush.
 */
package com.drasator.starrocks.sstbuffers;

/**
 * State shared by the SST buffers: the native writer they feed and the number of entries collected
 * since the last flush.
 */
abstract class BaseSstBuffer implements SstBuffer {

    protected final long mSstFileWriterHandle;

    protected int mCount;

    BaseSstBuffer(final long theSstFileWriterHandle) {
        mSstFileWriterHandle = theSstFileWriterHandle;
    }
}
