/*
 * Extends the open-addressing table with the slot layout of a byte-element hash table. Each
 * 16-byte slot holds the element address first, then the hash code and the partition hash code. A
 * slot is named by the address of its hash code. Lookups and puts encode "found" by negating the
 * returned cell, so one int gives both the outcome and the position. Once compactTable has run,
 * restoreTable must be called before probing again.
 */
package com.selrobex.memory.structure.openaddressing;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.accessor.MemoryAccessor;

/**
 * The open-addressing table of a hash table of byte elements: 16-byte slots, each the address of
 * a key's (first) element in the data chain, its hash code and its partition hash code. A cell
 * address is the address of a slot's hash code, so it is always positive; a negative cell address
 * reports a key that was found.
 *
 * @param <M> the memory the table lies in
 */
public interface ConventionalOpenAddressingTable<M extends MemoryAccessor> extends OpenAddressingTable<M> {

    /**
     * @return the address of the element address of the slot with the cell address
     */
    static long getSegmentCellAddress(long theHashCodeCellAddress) {
        // The element address takes the first eight bytes of the slot, just before the hash code.
        // For a slot at 32, the cell address is 40 and this returns 32.
        return theHashCodeCellAddress - Long.BYTES;
    }

    /**
     * @return the cell the key found by the reader is in, negated, or the free cell it would go to
     */
    int searchSlot(ByteReader theReader, int theHashCode);

    /**
     * Adds the key of the element at theElementAddress unless an equal key is in the table.
     *
     * @return the new key's cell, or the negated cell of the equal key
     */
    int putIfAbsent(long theElementAddress, int theHashCode);

    /**
     * Fills the free cell with the key of the element at theSegmentAddress.
     */
    void assign(long theHashCodeCellAddress, long theSegmentAddress, int theHashCode);

    /**
     * @return the cell noted for the next put, -1 for none
     */
    long payload();

    void setPayLoad(long thePayload);

    /**
     * Lays a compacted table out as a hash table again.
     */
    void restoreTable();

    long getSegmentAddress(int theSlot);

    int getHashCode(int theSlot);

    int getPartitionHashCode(int theSlot);
}
