package com.drasator.starrocks.sstbuffers;

/**
 * Collects the entries of a value table: a long key and the bytes of the value.
 */
public interface ValueSstBuffer extends SstBuffer {

    /**
     * Adds an entry; the caller makes sure it fits (12 bytes plus the value).
     */
    void write(long theKey, byte[] theValue, int theLength);
}
