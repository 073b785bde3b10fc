/*
 * Lets the quicksort read and swap fixed-size slots by byte address without knowing how the source
 * stores them.
 */
package com.selrobex.memory.structure.sort.sorters.quick.accessor;

/**
 * Reads and swaps the fixed-size slots of a sorter's source.
 *
 * @param <S> the source type
 */
public interface SourceAccessor<S> {

    void setSource(S theSource);

    long readLong(long theAddress);

    int readInt(long theAddress);

    /**
     * Swaps the slots at the two addresses.
     */
    void swap(long theAddress1, long theAddress2);
}
