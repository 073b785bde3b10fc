package com.selrobex.drasator.index;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.ProgressMonitor;

/**
 * Options for index updates.
 *
 */
public class IndexUpdateOptions {

    /**
     * The index function of type T
     */
    public static final Option<IndexUpdateFunction<?>> FUNCTION = Option.create("FUNCTION");

    /**
     * Unchecked cast: the stored function's element type is not verified, so a mismatch only shows
     * up as a ClassCastException where values are applied.
     */
    public static <T> IndexUpdateFunction<T> function(Options theOptions) {
        return (IndexUpdateFunction<T>) theOptions.get(FUNCTION);
    }

    /**
     * The result holds only FUNCTION. Every other option keeps its default until the caller sets
     * it on the returned Options.
     */
    public static Options create(IndexUpdateFunction<?> theFunction) {
        return Options.of(FUNCTION, theFunction);
    }

    /**
     * Typed as Object so the same function fits an updater of any element type through the
     * unchecked cast in function.
     */
    public static Options insert() {
        return create(IndexUpdateFunctions.<Object>insert());
    }

    public static Options delete() {
        return create(IndexUpdateFunctions.<Object>delete());
    }

    /**
     * If {@code true} the data being added to the index is expected to be sorted and no internal sorting will be performed. If {@code false} and the
     * underlying index is sorted, an implementation will perform internal sorting to ensure it is contiguous and sorted.  Note that if this is set to
     * {@code true} the underlying data is <b>required</b> to be sorted.
     * <p>
     * <b>Default:</b> {@code false}
     */
    public static final Option<Boolean> SORT = Option.create("SORT", false);

    /**
     * If {@link #SORT} and the underlying index is implemented by an LSM, a sorted array is used to buffer up data until it exceeds this size (see also
     * {@link #BATCH_FLUSH_SIZE}).
     * <p>
     * The estimated size can also be provided to be used for buffering data both in an unsorted and sorted state.
     * <p>
     * <b>Default:</b>256
     */
    public static final Option<Integer> ESTIMATED_SIZE = Option.create("ESTIMATED_SIZE", 256);

    /**
     * If {@link #SORT} and the underlying index is implemented by an LSM, a sorted array is used to buffer up data until it exceeds this size.
     * <p>
     * <b>Default:</b>1024
     */
    public static final Option<Integer> BATCH_FLUSH_SIZE = Option.create("BATCH_FLUSH_SIZE", 1024);

    /**
     * If {@link #SORT} and the underlying index is implemented by an LSM, entry batches will be flushed in parallel with {@code #BATCH_CONCURRENCY}
     * concurrency.
     * <p>
     * <b>Default:</b>0
     */
    public static final Option<Integer> BATCH_CONCURRENCY = Option.create("BATCH_CONCURRENCY", 0);

    /**
     * If {@link #SORT} and the underlying index is implemented by an LSM, the write-ahead log (WAL) will be synced to disk before completing a flush if
     * this is
     * {@code true}.
     * <p>
     * <b>Default:</b>{@code true}
     */
    public static final Option<Boolean> SYNC_WAL_WRITES = Option.create("SYNC_WAL_WRITES", true);

    /**
     * The type of index update.
     * <p>
     * This is an optimization to inform the underlying indexes that the update performed is safe to perform bulk loading. INSERT_ONLY indicates that the
     * updater can safely bulk load this data and that no overwriting will occur. NO_DELETE indicates that the updater will not contain any delete entries
     * and may be a combination of insertions and update operations that are idempotent. MIXED (the default) instructs that it may contain interleaved
     * updates and deletions and cannot perform bulk loading and must perform regular updates to the indexes.
     *
     */
    public enum UpdateType {
        INSERT_ONLY,
        NO_DELETE,
        MIXED
    }

    /**
     * Defaults to MIXED, so bulk loading is used only when a caller explicitly sets a narrower
     * type.
     */
    public static final Option<UpdateType> UPDATE_TYPE = Option.create("UPDATE_TYPE", UpdateType.MIXED);

    /**
     * Has no default value.
     */
    public static final Option<ProgressMonitor> MONITOR = Option.create("MONITOR");
}
