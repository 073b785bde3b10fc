package com.selrobex.drasator.index.statistics;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.Persistable;
import com.selrobex.drasator.index.IndexReader;

/**
 * The context statistics for a RDF database. They provide information that is
 * specific to context routines.
 */
public interface ContextStatistics extends Persistable {
    /**
     * Computes or returns the exact or an estimate of the number of rows in the given context index
     * using given index access or via an optimized method.
     *
     * @param theReader the index reader to access index if context statistics cannot provide accurate
     *                       answer
     * @param context the id of the context
     * @param theCheck the cancellation check
     * @return the number of rows in the context index.
     */
    long getContextSize(IndexReader theReader, long context, CancelCheck theCheck);

    /**
     * Returns the number of unique contexts
     */
    long size();

    /**
     * Returns the id of the only one context in the database. For use in optimization
     * only, when it is known that there is only one context.
     */
    long getSingleContext();

    /**
     * Implementations that do not override this count as zero bytes.
     */
    @Override
    default int sizeInBytes() {
        return 0;
    }

    /**
     * Returns an empty ContextStatistics
     */
    static ContextStatistics empty() {
        // Every query answers 0 (including getSingleContext, although there are no contexts), and
        // write and read use no bytes, so this instance round-trips through an empty stream.
        return new ContextStatistics() {
            @Override
            public long getContextSize(IndexReader theReader, long context, CancelCheck theCheck) {
                return 0;
            }

            @Override
            public long size() {
                return 0;
            }

            @Override
            public long getSingleContext() {
                return 0;
            }

            @Override
            public void write(ByteWriter theWriter) {
                // nothing to do
            }

            @Override
            public void read(ByteReader theReader) {
                // nothing to do
            }
        };
    }
}
