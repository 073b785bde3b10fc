package com.drasator.starrocks.metrics;

import java.nio.ByteBuffer;

/**
 * Compaction figures of an index, summed over its levels.
 */
public final class NativeLevelCompactionMetrics {

    /**
     * The native struct: seventeen 8-byte slots, in this order: files, files being compacted,
     * compactions, keys in, keys dropped, bytes read, bytes read at the level, bytes written, bytes
     * written to the next level, bytes moved to the next level, size, read throughput (bytes a
     * second), write throughput (bytes a second), score (double), write amplification (double), total compaction
     * time, average compaction time.
     */
    static final int NATIVE_SIZE = 17 * Long.BYTES;

    private final long numFilesCompacting;
    private final long numCompactions;
    private final long keysInput;
    private final long keysDropped;
    private final long read;
    private final long written;
    private final long readThroughput;
    private final long writeThroughput;
    private final double writeAmplification;
    private final long totalCompactionTime;

    private NativeLevelCompactionMetrics(final long theNumFilesCompacting, final long theNumCompactions, final long theKeysInput, final long theKeysDropped, final long theRead,
                                         final long theWritten, final long theReadThroughput, final long theWriteThroughput,
                                         final double theWriteAmplification, final long theTotalCompactionTime) {
        numFilesCompacting = theNumFilesCompacting;
        numCompactions = theNumCompactions;
        keysInput = theKeysInput;
        keysDropped = theKeysDropped;
        read = theRead;
        written = theWritten;
        readThroughput = theReadThroughput;
        writeThroughput = theWriteThroughput;
        writeAmplification = theWriteAmplification;
        totalCompactionTime = theTotalCompactionTime;
    }

    /**
     * Reads the struct at the buffer's position, in the buffer's byte order, and moves past it.
     */
    static NativeLevelCompactionMetrics parseStruct(final ByteBuffer theNativeStruct) {
        final int aStart = theNativeStruct.position();
        final long aNumFilesCompacting = theNativeStruct.getLong(aStart + Long.BYTES);
        final long aNumCompactions = theNativeStruct.getLong(aStart + 2 * Long.BYTES);
        final long aKeysInput = theNativeStruct.getLong(aStart + 3 * Long.BYTES);
        final long aKeysDropped = theNativeStruct.getLong(aStart + 4 * Long.BYTES);
        final long aRead = theNativeStruct.getLong(aStart + 5 * Long.BYTES);
        final long aWritten = theNativeStruct.getLong(aStart + 7 * Long.BYTES);
        final long aReadThroughput = theNativeStruct.getLong(aStart + 11 * Long.BYTES);
        final long aWriteThroughput = theNativeStruct.getLong(aStart + 12 * Long.BYTES);
        final double aWriteAmplification = theNativeStruct.getDouble(aStart + 14 * Long.BYTES);
        final long aTotalCompactionTime = theNativeStruct.getLong(aStart + 15 * Long.BYTES);
        theNativeStruct.position(aStart + NATIVE_SIZE);
        return new NativeLevelCompactionMetrics(aNumFilesCompacting, aNumCompactions, aKeysInput, aKeysDropped, aRead, aWritten, aReadThroughput, aWriteThroughput,
                                                aWriteAmplification, aTotalCompactionTime);
    }

    public long getNumFilesCompacting() {
        return numFilesCompacting;
    }

    public long getNumCompactions() {
        return numCompactions;
    }

    public long getKeysInput() {
        return keysInput;
    }

    public long getKeysDropped() {
        return keysDropped;
    }

    public long getRead() {
        return read;
    }

    public long getWritten() {
        return written;
    }

    public long getReadThroughput() {
        return readThroughput;
    }

    public long getWriteThroughput() {
        return writeThroughput;
    }

    public double getWriteAmplification() {
        return writeAmplification;
    }

    public long getTotalCompactionTime() {
        return totalCompactionTime;
    }
}
