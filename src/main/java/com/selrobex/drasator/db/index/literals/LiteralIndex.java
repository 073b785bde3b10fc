package com.selrobex.drasator.db.index.literals;

import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.process.Liveness;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;

import java.util.Comparator;
import java.util.List;

/**
 * Index of literals is a list of unique triple entries in the database plus a support of
 * range query by two bounds.
 * Elements of this list are triples when canonicalized, however we skip most of the work to
 * canonicalize it. Good property of this List is that it does not need to be in memory, all
 * lookups are either random or priority queue lookups and this class is only responsible for
 * the main operations on base list of triples. See more in {@link LiteralEntry}
 */
public interface LiteralIndex extends AutoCloseable {

    /**
     * Returns an ordered iterator of literal entries within given range
     * @param min inclusive lower bound
     * @param max inclusive upper bound
     * @return entries in range
     * @throws IndexException in error
     */
    SkippingIterator<LiteralEntry> range(Literal min, Literal max) throws IndexException;

    /**
     * noop() is always DIRTY and empty() is always CLEAN.
     */
    LiteralIndexState getState();

    /**
     * Order of the entries range returns. May be null, as noop() returns null.
     */
    Comparator<LiteralEntry> getComparator();

    /**
     * Both built-in implementations ignore this call.
     */
    void markDirty();

    /**
     * Returns whether the move from thePrevState to theNewState happened. Both built-in
     * implementations always return false, so their state stays fixed.
     */
    boolean setState(final LiteralIndexState thePrevState, final LiteralIndexState theNewState);

    /**
     * Estimated number of entries between the two bounds. Both built-in implementations return
     * zero.
     */
    Cardinality estimate(Literal min, Literal max);

    /**
     * Gives the current number of entries in this index
     * @return size of this index
     */
    long size();

    /**
     * Builds an index from entries or an IndexReader, or by merging two in-memory indices.
     * properties and limit configure the build.
     */
    interface Builder<I extends LiteralIndex> {

        /**
         * Gives communication point between reader and builder about maximum value of progress for progress listeners
         *
         * @param theReader indexed data reader as an input source of entries
         * @return max progress for monitoring purposes
         */
        long getMaxProgress(IndexReader theReader);

        /**
         * Sets the properties relevant to create this index. Any literal
         * not in this list would not be considered for creating this index
         * @param theSupportedLiteralDatatypes the supported
         */
        Builder<I> properties(IRI[] theSupportedLiteralDatatypes);

        /**
         * Index creation requires iterating over the statement indices and loading
         * each matching triple to memory for later sort-merging. It will be probably
         * impossible to load the whole triple to memory in reasonable time (e.g. when
         * it takes terabytes of space with opaque literals on disk).
         *
         * The limit is introduced to limit the memory use during the build, to ensure
         * both time and space guarantees for index creation. Index with no limit might
         * run forever or worse, run out of memory.
         *
         * When provided index limit of {@code n} literals is reached the index stays
         * incomplete.
         *
         * Note: Limited index is only complete when
         * - the limit number of entries are more than index properties
         * - all predicates over properties that are indexed are covered by the limit
         *
         * @param theLimit maximum number of entries to use during merge/write 
         */
        Builder<I> limit(long theLimit);

        /**
         * Merges the old index with new index - both being in-memory indices.
         * 
         * 
         * @param theNewIndex  the index build from theDiffIndex
         * @param theOldIndex the persisted index in-memory
         * @return the new index resulting from the merge
         * @throws IndexException when there is an error in merging indices
         */
        I merge(I theNewIndex, I theOldIndex, ProgressMonitor theMonitor) throws IndexException;

        /**
         * Build literal index from given list of indexed literals
         * @param theEntries to make indices
         * @return new instance of {@link LiteralIndex}
         */
        I build(List<LiteralEntry> theEntries);

        /**
         *
         * Build literal index from given list of indexed literals
         * @param theEntries to make indices
         * @return new instance of {@link LiteralIndex}
         */
        I build(LiteralEntry[] theEntries);

        /**
         *
         * build index from indexed literals reader
         * @param theReader the reader
         * @return a new index
         * @throws IndexException when there is an error in merging indices
         */
        I build(IndexReader theReader) throws IndexException;
    }

    /**
     * Literal index creation entry point.
     */
    interface LiteralIndexFactory<I extends LiteralIndex> {
        /**
         * Takes database metadata and liveness. LiteralIndexModule binds this factory to
         * ArrayLiteralIndex.ArrayIndexBuilderFactory.
         */
        Builder<I> create(Metadata meta, Liveness liveness);
    }

    /**
     * LiteralIndex that supports no range queries and is always dirty.
     */
    static LiteralIndex noop() {
        // Unlike empty(), range throws UnsupportedOperationException instead of returning nothing,
        // getComparator returns null and the state stays DIRTY.
        return new LiteralIndex() {
            @Override
            public SkippingIterator<LiteralEntry> range(final Literal lowerBound, final Literal upperBound) {
                throw new UnsupportedOperationException("This is not an index");
            }

            @Override
            public Comparator<LiteralEntry> getComparator() {
                return null;
            }

            @Override
            public LiteralIndexState getState() {
                return LiteralIndexState.DIRTY;
            }

            @Override
            public boolean setState(final LiteralIndexState thePrev, final LiteralIndexState theNewState) {
                return false;
            }

            @Override
            public Cardinality estimate(final Literal min, final Literal max) {
                // Zero entries are estimated for any bounds.
                return Cardinality.of(0d);
            }

            @Override
            public void close() {
                // no op
            }

            @Override
            public void markDirty() {
                // no op
            }

            @Override
            public long size() {
                return 0;
            }
        };
    }

    /**
     * Empty LiteralIndex so we don't need null checks for index all around.
     */
    static LiteralIndex empty(Comparator<LiteralEntry> comparator) {
        // range yields an empty iterator, so callers can query it without a null check. The state
        // stays CLEAN and the comparator is the one passed in.
        return new LiteralIndex() {
            @Override
            public SkippingIterator<LiteralEntry> range(final Literal lowerBound, final Literal upperBound) {
                return SkippingIterators.emptyIterator();
            }

            @Override
            public LiteralIndexState getState() {
                return LiteralIndexState.CLEAN;
            }

            @Override
            public boolean setState(final LiteralIndexState thePrev, final LiteralIndexState theNewState) {
                // Always refuses a state change, so this index stays CLEAN.
                return false;
            }

            @Override
            public Cardinality estimate(final Literal min, final Literal max) {
                return Cardinality.of(0d);
            }

            @Override
            public void close() {
                // no op
            }

            @Override
            public Comparator<LiteralEntry> getComparator() {
                return comparator;
            }

            @Override
            public void markDirty() {
                // no op
            }

            @Override
            public long size() {
                return 0;
            }
        };
    }
}
