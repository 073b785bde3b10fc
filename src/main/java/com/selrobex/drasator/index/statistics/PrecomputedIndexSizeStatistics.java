/*
 * Keeps one size per index order in an enum map, plus a separate data size that answers every
 * ternary order. Instances are built empty, copied from another IndexSizeStatistics, or derived
 * from one with a single order replaced. getIndexSize falls back to a default derived from the
 * reader's estimated size when an order has no entry.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;

import java.io.IOException;
import java.util.Map;

import shadow.com.google.common.google.common.collect.Maps;

/**
 * Maintains index order size statistics
 */
public class PrecomputedIndexSizeStatistics implements IndexSizeStatistics {

    /**
     * The sizes of the indexes
     */
    private final Map<IndexOrder, Long> mIndexSizes = Maps.newEnumMap(IndexOrder.class);

    /**
     * Ternary index, whole DB size
     */
    private long mDataSize = 0;

    /**
     * Creates an empty statistics
     */
    public PrecomputedIndexSizeStatistics() {
    }

    /**
     * Copy data from other
     */
    public PrecomputedIndexSizeStatistics(long theDataSize, IndexSizeStatistics theStatistics) {

        mDataSize = theDataSize;
        // The consumer receives the size first and the order second, so this puts each order with
        // its own size.
        theStatistics.forEach((size, index) -> mIndexSizes.put(index, size));
    }

    /**
     * Creates a new statistics instance by modifying a given one
     *
     * @param theIndex index to add
     * @param theSize index size
     * @param theStatistics previous statistics
     */
    public PrecomputedIndexSizeStatistics(IndexOrder theIndex, long theSize, IndexSizeStatistics theStatistics) {
        theStatistics.forEach((size, index) -> mIndexSizes.put(index, size));

        // A ternary order only updates the data size. Any other order keeps the previous data size
        // and stores theSize for both itself and its flipContext counterpart.
        if (theIndex.isTernary()) {
            mDataSize = theSize;
        } else {

            mDataSize = theStatistics.getDataSize();

            mIndexSizes.put(theIndex, theSize);
            mIndexSizes.put(theIndex.flipContext(), theSize);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void forEach(LongStatisticsConsumer<IndexOrder> theConsumer) {
        // The lambda's first parameter is the map key (the order) and the second is the size; the
        // consumer is handed them as size, then order.
        mIndexSizes.forEach((size,index) -> theConsumer.consume(index, size));
    }

    /**
     *
     * @return  the size of the data
     */
    @Override
    public long getDataSize() {
        return mDataSize;
    }


    /** {@inheritDoc} */
    @Override
    public long getIndexSize(IndexReader theReader, IndexOrder theOrder) {
        if (theOrder.isTernary()) {
            return mDataSize;
        }

        Long aSize = mIndexSizes.get(theOrder);
        if (aSize == null) {
            return IndexSizeStatistics.getDefaultSize(theOrder, theReader.estimatedSize());
        }
        return aSize;
    }

    /** {@inheritDoc} */
    @Override
    public void write (ByteWriter theWriter) throws IOException {
        theWriter.writeLong(mDataSize);

        // write the index sizes
        theWriter.writeInt(mIndexSizes.size());
        // Each entry is an int ordinal followed by a variable-length size, so reading back depends
        // on IndexOrder keeping the same declaration order.
        for (Map.Entry<IndexOrder,Long> theEntry : mIndexSizes.entrySet()) {
            theWriter.writeInt(theEntry.getKey().ordinal());
            theWriter.writeVLong(theEntry.getValue());
        }
    }

    /** {@inheritDoc} */
    @Override
    public void read(ByteReader theReader) throws IOException {
        mDataSize = theReader.readLong();

        int aMapSize = theReader.readInt();
        final IndexOrder[] aOrders = IndexOrder.values();
        // Entries are put into the existing map without clearing it first, so orders absent from
        // the stream keep any size they already had.
        for (int i = 0; i < aMapSize; ++i) {
            IndexOrder aOrder = aOrders[theReader.readInt()];
            mIndexSizes.put(aOrder,theReader.readVLong());
        }
    }

    /** {@inheritDoc} */
    @Override
    public int sizeInBytes() {
        // Estimates 8 bytes for the data size and 4 for the entry count, then 12 per entry: a
        // 4-byte ordinal plus 8 for the size.
        return 12 + 12 * mIndexSizes.size();
    }
}
