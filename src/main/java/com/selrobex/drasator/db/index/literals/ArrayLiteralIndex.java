/*
 * Builds and queries a numeric literal index held as one on-heap array of entries, each pairing a
 * literal with its dictionary ID and ordered by COMPARATOR. Building from a reader runs one
 * executor task per predicate. Each task scans that predicate's objects, keeps only literals with
 * a numeric XML datatype and sorts its own list. The sorted lists are then merged into one,
 * dropping tied entries that share an ID. Reader builds and merges fail with an IndexException
 * once the configured maximum size is passed, and range queries turn literal bounds into array
 * positions and iterate the span between them.
 */
package com.selrobex.drasator.db.index.literals;

import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.base.ProgressReporter;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.index.SortedArray;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.filter.LiteralComparator;
import com.selrobex.drasator.process.Liveness;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.XMLDatatypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BiPredicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Stopwatch;
import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.util.concurrent.Uninterruptibles;

/**
 * A {@link LiteralIndex} wrapper around a sorted array
 */
public class ArrayLiteralIndex extends AbstractLiteralIndex {

    private static final Logger LOGGER = LoggerFactory.getLogger(LiteralIndex.class);

    /**
     * Orders entries by their literal alone, so entries with different IDs but equal-comparing
     * literals tie; the merge step relies on this to find duplicates.
     */
    private static final Comparator<LiteralEntry> COMPARATOR = Comparator.comparing(LiteralEntry::getLiteral,
                                                                                    LiteralComparator.asLiteralComparator(true));

    /**
     * Entries sorted by COMPARATOR; size(), range and estimate all read positions from this one
     * array.
     */
    private final SortedArray<LiteralEntry> mIndex;

    private ArrayLiteralIndex(final SortedArray<LiteralEntry> theIndex) {
        // An array-backed index starts clean; in this class only the list builder's failure path
        // marks an instance dirty.
        super(LiteralIndexState.CLEAN);

        mIndex = theIndex;
    }

    @Override
    public Comparator<LiteralEntry> getComparator() {
        return COMPARATOR;
    }

    @Override
    public long size() {
        return mIndex.size();
    }

    @Override
    public SkippingIterator<LiteralEntry> range(final Literal lowerBound, final Literal upperBound) {
        final SkippingIterator<LiteralEntry> rangeIter;

        // Each null bound leaves that side open: with both null the whole array is iterated, and
        // with only an upper bound iteration starts at position 0. Bound entries carry ID 0
        // because COMPARATOR looks only at the literal, so the ID does not affect where the search
        // lands.
        if (lowerBound != null) {
            if (upperBound != null) {
                // The lower bound becomes a start position through searchAfter, and the upper
                // bound becomes an exclusive end through end(), so an entry equal to the upper
                // bound is included.
                rangeIter = mIndex.iterator(mIndex.searchAfter(new LiteralEntryImpl(lowerBound, 0)), end(upperBound));
            }
            else {
                // With only a lower bound the iterator is started from the bound entry itself
                // rather than from a searched position.
                rangeIter = mIndex.iterator(new LiteralEntryImpl(lowerBound, 0));
            }
        }
        else if (upperBound != null) {
            rangeIter = mIndex.iterator(0, end(upperBound));
        }
        else {
            rangeIter = mIndex.iterator();
        }

        return rangeIter;
    }

    /**
     * The position after the last entry not greater than the bound, so that the range includes its upper bound.
     */
    private int end(final Literal theUpperBound) {
        final LiteralEntry aBound = new LiteralEntryImpl(theUpperBound, 0);
        final int aLast = mIndex.searchBefore(aBound);
        // If the entry at aLast is not greater than the bound, the end moves one past it so that
        // entry falls inside the range; otherwise aLast itself is the exclusive end. For entries
        // 1, 3, 5 and bound 3, an aLast of 1 points at 3, so the end becomes 2 and 3 is included.
        // The size check keeps getAt off an empty array, where aLast is returned unchanged.
        return mIndex.size() > 0 && COMPARATOR.compare(mIndex.getAt(aLast), aBound) <= 0 ? aLast + 1 : aLast;
    }

    @Override
    public Cardinality estimate(final Literal lb, final Literal ub) {
        // The count is the distance between two searched positions, with an absent bound standing
        // for the array start or its size. It is reported as accurate because it is read from
        // positions in the array.
        final long beginIndex = (lb == null) ? 0 : mIndex.searchBefore(new LiteralEntryImpl(lb));
        final long endIndex = (ub == null) ? mIndex.size() : mIndex.searchAfter(new LiteralEntryImpl(ub));

        return Cardinality.of(endIndex - beginIndex, Accuracy.ACCURATE);
    }

    @Override
    public void close() throws Exception {
        mIndex.close();
    }

    /**
     * Construct an {@link ArrayIndexBuilder} for the given database
     */
    public static ArrayIndexBuilder builder(final String db, final Liveness theAlive) {
        return new ArrayIndexBuilder(db, theAlive);
    }

    /**
     * Construct an {@link ArrayIndexBuilder} for the given database which indexes the given properties
     */
    public static ArrayIndexBuilder builder(final IRI[] propsToIndex, final String db, final Liveness theAlive) {
        return builder(db, theAlive).properties(propsToIndex);
    }

    /**
     * Create a new, empty literal index
     */
    public static ArrayLiteralIndex empty() {
        // Built from a zero-length array, so size() is 0.
        return new ArrayLiteralIndex(SortedArray.build(new LiteralEntry[0], COMPARATOR));
    }

    /**
     * A factory for index builders
     */
    public static final class ArrayIndexBuilderFactory implements LiteralIndex.LiteralIndexFactory<ArrayLiteralIndex> {
        @Override
        public LiteralIndex.Builder<ArrayLiteralIndex> create(final Metadata options, final Liveness theLiveness) {
            // Reads the database name, the indexed data properties as IRI strings and the maximum
            // literal count from the options; the limit's long value becomes the builder's
            // mMaxSize.
            return builder(options.get(DatabaseOptions.NAME), theLiveness).properties(options.get(LiteralIndexOptions.INDEXED_DATA_PROPERTIES)
                                                                                             .stream()
                                                                                             .map(Values::iri)
                                                                                             .toArray(IRI[]::new))
                                                                                 .limit(options.get(LiteralIndexOptions.LITERAL_INDEX_MAX_SIZE).longValue());
        }
    }

    /**
     * A index builder that constructs an in-memory, on-heap sorted array based index
     *
     */
    public static final class ArrayIndexBuilder implements LiteralIndex.Builder<ArrayLiteralIndex> {
        /**
         * Replaced as a whole by properties(); if it holds the all-properties IRI, build() indexes
         * every predicate in the database instead.
         */
        private Set<IRI> mPropsToIndex;

        /**
         * Upper bound on indexed entries, effectively unlimited until limit() sets it.
         */
        private long mMaxSize = Long.MAX_VALUE;

        private final String mDb;

        private final Liveness mAlive;

        /**
         * Creates a new ArrayIndexBuilder
         *
         * @param dbName the name of the databae
         */
        ArrayIndexBuilder(final String dbName, final Liveness theAlive) {
            mDb = dbName;
            mAlive = theAlive;
            // Starts with no properties, so build() then yields an empty index: no tasks run and
            // the merge of zero lists is empty.
            mPropsToIndex = ImmutableSet.of();
        }

        @Override
        public ArrayIndexBuilder properties(final IRI[] properties) {
            // Duplicate IRIs collapse in the set, so a predicate listed twice is scanned once.
            mPropsToIndex = ImmutableSet.copyOf(properties);
            return this;
        }

        @Override
        public LiteralIndex.Builder<ArrayLiteralIndex> limit(final long maxSize) {
            mMaxSize = maxSize;
            return this;
        }

        @Override
        public long getMaxProgress(final IndexReader reader) {
            // Progress is measured against the size of the O-ordered index, while
            // indexPredicateValues advances the reporter once per scanned object, numeric or not.
            return reader.getStatistics().getIndexSizeStatistics().getIndexSize(reader, IndexOrder.O);
        }

        @Override
        public ArrayLiteralIndex merge(final ArrayLiteralIndex first, final ArrayLiteralIndex second, final ProgressMonitor monitor) throws IndexException {
            // Both arrays must be sorted by the same COMPARATOR; the size limit is checked on the
            // merged result after it has been built.
            final ArrayLiteralIndex index = new ArrayLiteralIndex(first.mIndex.merge(second.mIndex, LiteralEntry[]::new));

            if (index.size() > mMaxSize) {
                throw tooLarge();
            }

            return index;
        }

        /**
         * Index all numeric literal values of the given predicate
         */
        private ArrayList<LiteralEntry> indexPredicateValues(final IndexReader reader, final IRI predicate) throws IndexException {
            LOGGER.debug("Indexing literals for {} started", predicate);
            Stopwatch watch = Stopwatch.createStarted();

            MappingDictionary mappings = reader.getMappings();

            long pid = mappings.getID(predicate);

            // the predicate is not in the dictionary
            if (pid == -3L) {
                LOGGER.warn("No quads in the database for predicate {}", predicate);
                // An unknown predicate contributes an empty list, so it leaves the merge unchanged
                // instead of failing the whole build.
                return Lists.newArrayListWithCapacity(0);
            }

            ArrayList<LiteralEntry> result = Lists.newArrayList();
            // Without a reporter from mAlive, progress goes to a silent reporter, so the
            // increments below need no checks.
            ProgressReporter monitor = mAlive.reporter().orElse(ProgressReporter.SILENT);

            // Scans PO-ordered pairs fixed on pid in local contexts only; getY() gives the ID that
            // is then looked up as a value and stored with the entry.
            try (SkippingIterator<BinaryCount> pairs = IteratorBuilder.create(reader, IndexOrder.PO_NOC, IteratorBuilder.CountsRequired.No, mAlive).first(pid)
                                                                                             .contexts(QuadContexts.LOCAL)
                                                                                             .iterator()) {
                while (pairs.hasNext()) {
                    long lid = pairs.next().getY();

                    Value value = mappings.getValue(lid);

                    if (value instanceof Literal) {
                        Literal literal = (Literal) value;

                        // Only numeric datatypes are kept; resources and other literals are
                        // skipped but still counted toward progress.
                        if (XMLDatatypes.isNumericDatatype(literal.datatype())) {
                            result.add(new LiteralEntryImpl(literal, lid));
                            // The limit is checked per predicate here and again in mergeSorted
                            // over the union, so with a limit of 10 a predicate holding 11 numeric
                            // literals fails before any merging.
                            if (result.size() > mMaxSize) {
                                throw tooLarge();
                            }
                        }
                    }
                    monitor.increment(1);
                }
            }

            // Each partial list must be sorted by COMPARATOR, because mergeSorted only compares
            // list heads.
            result.sort(COMPARATOR);

            watch.stop();
            LOGGER.debug("{} literals for {} indexed in {} ms", result.size(), predicate, watch.elapsed(TimeUnit.MILLISECONDS));

            return result;
        }

        /**
         * Returns rather than throws the exception, so callers write throw tooLarge() and the
         * compiler sees the branch end.
         */
        private IndexException tooLarge() {
            return new IndexException("The index exceeds the max size of " + mMaxSize + " literals");
        }

        /**
         * Walks backwards from the end of the sorted list while entries tie with item, testing
         * each with equality. Because the list is sorted and item is the next to append, all its
         * ties sit together at the end. An empty list or a last entry that does not tie returns
         * false at once.
         */
        private static <T> boolean containsTied(final List<T> sorted, final T item, final Comparator<? super T> comparator, final BiPredicate<T, T> equality) {
            for (int i = sorted.size() - 1; i >= 0 && comparator.compare(sorted.get(i), item) == 0; i--) {
                if (equality.test(item, sorted.get(i))) {
                    return true;
                }
            }
            return false;
        }

        @SuppressWarnings("unchecked")
        private <T> List<T> mergeSorted(final ArrayList<T>[] partials, final Comparator<? super T> comparator, final BiPredicate<T, T> equality) throws IndexException {
            int totalSize = Arrays.stream(partials).mapToInt(List::size).sum();

            List<T> result = Lists.newArrayListWithCapacity(totalSize);

            int[] indexes = new int[partials.length];
            // Generic arrays cannot be created directly, so an Object array is cast; it never
            // leaves this method.
            T[] heads = (T[]) new Object[partials.length];

            // Serves only to spot the first round, when the first item is appended without a
            // duplicate check.
            T previous = null;

            for (int i = 0; i < partials.length; i++) {
                if (partials[i].size() > 0) {
                    heads[i] = partials[i].get(0);
                }
            }

            while (true) {

                int nextIndex = -1;
                T next = null;
                for (int i = 0; i < heads.length; i++) {
                    // With >= the last list holding an equal head wins, so ties are taken from
                    // later partials first; the order among ties does not matter because
                    // containsTied checks every tied entry already taken.
                    if (heads[i] != null && (next == null || comparator.compare(next, heads[i]) >= 0)) {
                        nextIndex = i;
                        next = heads[i];
                    }
                }

                // All heads are null only once every partial is exhausted.
                if (next == null) {
                    return result;
                }

                // Every item already taken that ties with this one is compared for duplicates: partials [a1, c3] and [b2,
                // c3] (letter is the literal, digit the ID) yield a, b, c once.
                if (previous == null || !containsTied(result, next, comparator, equality)) {

                    result.add(next);
                    // Checked after adding, so the exception fires at mMaxSize + 1 distinct
                    // entries.
                    if (result.size() > mMaxSize) {
                        throw tooLarge();
                    }
                }

                // Only the chosen list advances: with [1, 4] and [2], heads 1 and 2 give 1, then 4
                // and 2 give 2, then 4 alone gives 4, and then all heads are null.
                indexes[nextIndex]++;
                heads[nextIndex] = (partials[nextIndex].size() > indexes[nextIndex]) ? partials[nextIndex].get(indexes[nextIndex]) : null;

                previous = next;
            }
        }

        @Override
        public ArrayLiteralIndex build(final IndexReader reader) throws IndexException {
            // The all-properties IRI overrides any other listed properties: every predicate with
            // local quads is read from the index and indexed.
            if (mPropsToIndex.contains(Values.iri("tag:drasator:api:property:all"))) {
                LOGGER.debug("Computing an in-memory, on-heap numerical literal index for all properties");

                List<IRI> predicates = Lists.newArrayList();
                MappingDictionary mappings = reader.getMappings();
                try (SkippingIterator<UnaryCount> count = IndexUtils.predicates(reader, QuadContexts.LOCAL, mAlive) ) {
                    // Each predicate ID is turned back into its IRI through the dictionary, so
                    // both paths share build(reader, IRI[]).
                    count.forEachRemaining(p -> predicates.add((IRI) mappings.getValue(p.getX())));
                }
                return build(reader, predicates.toArray(new IRI[0]));
            }
            else {
                return build(reader, mPropsToIndex.toArray(new IRI[0]));
            }
        }

        @SuppressWarnings("unchecked")
        private ArrayLiteralIndex build(final IndexReader reader, final IRI[] properties) throws IndexException {
            LOGGER.debug("Computing an in-memory, on-heap numerical literal index for {}", Arrays.toString(properties));
            Stopwatch watch = Stopwatch.createStarted();

            // One task per predicate runs on DrasatorExecutor; results are collected in property
            // order.
            Future<ArrayList<LiteralEntry>>[] futures = new Future[properties.length];

            for (int i = 0; i < properties.length; i++) {
                IRI predicate = properties[i];
                // All tasks are submitted before any result is awaited, so predicates are scanned
                // concurrently; each lambda captures its own predicate from the loop.
                futures[i] = DrasatorExecutor.execute(() -> indexPredicateValues(reader, predicate));
            }

            try {
                ArrayList<LiteralEntry>[] partials = new ArrayList[properties.length];

                for (int i = 0; i < properties.length; i++) {
                    // Waits for each task in turn without reacting to interrupts; the first
                    // failing task raises an ExecutionException and stops collection.
                    partials[i] = Uninterruptibles.getUninterruptibly(futures[i]);
                }

                // Two entries are duplicates when they tie on the literal and share a dictionary
                // ID, as happens when one literal is the object of several predicates.
                List<LiteralEntry> litEntries = mergeSorted(partials, COMPARATOR, (e1, e2) -> e1.getID() == e2.getID());

                watch.stop();

                LOGGER.debug("Computed numerical literal index of size {} in {} s", litEntries.size(), watch.elapsed(TimeUnit.SECONDS));

                return new ArrayLiteralIndex(SortedArray.build(litEntries, COMPARATOR));
            }
            catch (ExecutionException e) {
                Throwables.propagateIfPossible(e, IndexException.class);
                throw new IndexException(e);
            }
        }

        @Override
        public ArrayLiteralIndex build(final LiteralEntry[] literals) {
            LOGGER.debug("Creating a literal index of an in-memory array of size {}", literals.length);
            // No size limit is applied on this path.
            return new ArrayLiteralIndex(SortedArray.build(literals, COMPARATOR));
        }

        @Override
        public ArrayLiteralIndex build(final List<LiteralEntry> literals) {
            LOGGER.debug("Creating a literal index of an in-memory collection of size {}", literals.size());

            try {
                // Sorts the caller's list in place, so the caller sees it reordered.
                literals.sort(COMPARATOR);
            }
            catch (Exception e) {
                LOGGER.error("Error while indexing literals, the index is no longer usable", e);
                // A sort failure does not propagate: the caller gets an empty index marked dirty,
                // which a CombinedLiteralIndex holding it also reports as dirty.
                ArrayLiteralIndex noop = build(new LiteralEntry[0]);
                noop.markDirty();

                return noop;
            }

            return new ArrayLiteralIndex(SortedArray.build(literals.toArray(new LiteralEntry[0]), COMPARATOR));
        }
    }
}
