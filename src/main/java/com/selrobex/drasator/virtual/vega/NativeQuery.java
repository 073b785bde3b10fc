package com.selrobex.drasator.virtual.vega;

import com.selrobex.drasator.virtual.RelResult;

/**
 * A query in the data source's own language (SQL, ...), ready to run once. Its toString is the
 * query text.
 */
public interface NativeQuery {

    /**
     * Runs the query. The result owns what the query holds open and releases it when closed.
     */
    RelResult execute();

    /**
     * Cancels the running query; does nothing if it has not started or has ended.
     *
     * @param theCause why the query is cancelled
     */
    void cancel(String theCause);
}
