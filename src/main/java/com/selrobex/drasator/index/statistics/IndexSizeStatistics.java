package com.selrobex.drasator.index.statistics;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.Persistable;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;

import java.io.IOException;
import java.util.Map;

import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.Maps;

/**
 * Tracks how much space is being used by each index.
 *
 */
public interface IndexSizeStatistics extends Persistable {

    /**
     * @return the size of the data
     */
    long getDataSize();

    /**
     * Return the size of the given index.
     *
     * @param theIndexOrder  the index order
     * @return the size of that index order
     */
    long getIndexSize(IndexReader theReader, IndexOrder theIndexOrder);

    /**
     * Invoke the given callback for each index.
     *
     * @param theConsumer the action to call for each index
     */
    void forEach(LongStatisticsConsumer<IndexOrder> theConsumer);

    /**
     * All sizes are 0, forEach never calls the consumer, and write and read do nothing. It is
     * usable where no size statistics exist.
     */
    static IndexSizeStatistics empty() {
        return new IndexSizeStatistics() {
            @Override
            public long getDataSize() {
                return 0;
            }

            @Override
            public long getIndexSize(IndexReader theReader, IndexOrder theIndexOrder) {
                return 0;
            }

            @Override
            public void forEach(LongStatisticsConsumer<IndexOrder> theConsumer) {

            }

            @Override
            public void write(ByteWriter theWriter) throws IOException {

            }

            @Override
            public void read(ByteReader theReader) throws IOException {

            }
        };
    }

    /**
     * Default factor by which to multiply the data size to estimate the size of an index order.
     */
    Map<IndexOrder, Double> SIZE_ESTIMATIONS = Maps.immutableEnumMap(ImmutableMap.<IndexOrder, Double>builder()
            .put(IndexOrder.PS, 0.85)
            .put(IndexOrder.PSC, 0.85)
            .put(IndexOrder.PS_NOC, 0.85)
            .put(IndexOrder.PO, 0.35)
            .put(IndexOrder.POC, 0.35)
            .put(IndexOrder.PO_NOC, 0.35)
            .put(IndexOrder.OS, 0.95)
            .put(IndexOrder.OSC, 0.95)
            .put(IndexOrder.OS_NOC, 0.95)
            .put(IndexOrder.S, 0.15)
            .put(IndexOrder.SC, 0.15)
            .put(IndexOrder.S_NOC, 0.15)
            .put(IndexOrder.O, 0.3)
            .put(IndexOrder.OC, 0.3)
            .put(IndexOrder.O_NOC, 0.3)
            .put(IndexOrder.P, 0.)
            .build());

    /**
     * Reports 0 unless an implementation overrides it.
     */
    default int sizeInBytes() {
        return 0;
    }

    /**
     * Orders missing from SIZE_ESTIMATIONS use factor 1, and the product is truncated toward zero.
     * For a data size of 1000: PO gives 350, OS gives 950, P gives 0, and an unmapped order gives
     * 1000.
     */
    static long getDefaultSize(IndexOrder order, long origSize) {
        return (long)(SIZE_ESTIMATIONS.getOrDefault(order, 1d) * origSize);
    }
}
