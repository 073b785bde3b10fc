/*
 * Counts characteristic sets, meaning groups of subjects that share the same properties, by
 * scanning quads in subject order. Each subject's quads are batched as property/object pairs, and
 * its properties are folded into a running hash. That hash keys a PartialCharacteristicSet holding
 * subject, statement and per-property counts, plus a multiset of objects for the configured object
 * properties. The scan runs either as an executor task pulling from an index iterator (compute) or
 * as an SPOC index listener fed by the caller (startStreaming, then reportResult). When the number
 * of sets passes the threshold, compact merges rare sets into frequent ones through a radix trie
 * keyed by sorted property IDs, and the surviving sets become LeanCharacteristicSets.
 */
package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongArrayList;
import com.carrotsearch.hppc.LongLongHashMap;
import com.carrotsearch.hppc.LongObjectHashMap;
import com.carrotsearch.hppc.LongObjectMap;
import com.carrotsearch.hppc.LongSet;
import com.carrotsearch.hppc.ObjectContainer;
import com.carrotsearch.hppc.cursors.LongLongCursor;
import com.carrotsearch.hppc.cursors.LongObjectCursor;
import com.carrotsearch.hppc.cursors.ObjectCursor;
import com.carrotsearch.hppc.procedures.LongObjectProcedure;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Pair;
import com.selrobex.common.base.ProgressReporter;
import com.selrobex.common.base.Streams;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.trie.PrefixTree;
import com.selrobex.common.trie.RadixTree;
import com.selrobex.common.trie.TrieOps;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.index.IndexListener;
import com.selrobex.drasator.index.IndexListenerBase;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.ReadOptions;
import com.selrobex.drasator.index.TernaryIndex;
import com.selrobex.drasator.process.Liveness;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.primitives.Longs;
import shadow.com.google.common.google.common.util.concurrent.Futures;
import shadow.com.google.common.google.common.util.concurrent.Uninterruptibles;

public class LeanCharacteristicSetsBuilder implements CharacteristicSetsBuilder<LeanCharacteristicSet> {
    private static final Logger LOGGER = LoggerFactory.getLogger(LeanCharacteristicSetsBuilder.class);

    /**
     * Target number of sets: finish and the final merge compact to it, while a running scan allows
     * up to 1.5 times as many before compacting.
     */
    private final int mSetThreshold;
    /**
     * Property IDs whose object values are recorded in each set's object multiset; other
     * properties are only counted.
     */
    private final LongSet mObjectProperties;
    private Collection<LeanCharacteristicSet> mResult;
    /**
     * Filled by createResult: after a normal run it is the sum of statement counts of the kept
     * sets, after an interrupted compute the reader's estimated size.
     */
    private long mProcessedQuads = 0;
    /**
     * Set only by startStreaming; when present, reportResult builds the result from it.
     */
    private PartialCharacteristicSetBuilder mStreamingBuilder;


    public LeanCharacteristicSetsBuilder(LongSet theObjectProperties, int theSetNumberThreshold) {
        mObjectProperties = theObjectProperties;
        mSetThreshold = theSetNumberThreshold;
    }

    private TernaryIndex getMainIndex(IndexReader theReader) {
        // New-subject detection in the builder relies on quads arriving grouped by ascending
        // subject, so the scan asks for an SPOC order.
        return theReader.getTernaryIndex(IndexOrders.selectOrder(theReader, IndexOrder.SPOC));
    }

    /**
     * One progress unit per quad, matching the increments compute sends to the reporter.
     */
    static long getMaxProgress(long theDataSize) {
        return theDataSize;
    }

    Collection<LeanCharacteristicSet> getResult() {
        return mResult;
    }

    public long getProcessedQuads() {
        return mProcessedQuads;
    }

    /**
     * Records the result and the processed-quad count together so getResult and getProcessedQuads
     * agree.
     */
    private Collection<LeanCharacteristicSet> createResult(Collection<LeanCharacteristicSet> theSets, long theDataSize) {
        mProcessedQuads = theDataSize;
        mResult = theSets;
        return theSets;
    }

    @Override
    public void startStreaming(BiConsumer<IndexOrder, IndexListener<Quad>> theListenerTarget) {
        // Unpartitioned, so the first subject is counted and finish flushes the last one.
        mStreamingBuilder = new PartialCharacteristicSetBuilder(mObjectProperties, false, mSetThreshold);
        theListenerTarget.accept(IndexOrder.SPOC, mStreamingBuilder);
    }

    @Override
    public void reportResult(IndexReader theReader, StatisticsBuildCallbacks<?, ?> theCallbacks, CancelCheck check) {

        if (mStreamingBuilder != null) {
            // The streamed map is wrapped in an already completed future so it takes the same
            // merge and compaction path as the futures of compute.
            final LongObjectHashMap<PartialCharacteristicSet> aPartial = mStreamingBuilder.build();
            mResult = createCharacteristicSets(Collections.singletonList(Futures.immediateFuture(aPartial)));
        }

        theCallbacks.characteristicSets((Collection) mResult);
        theCallbacks.dataSize(getProcessedQuads());
    }

    // main entry point for characteristic sets: independent index iterators and lock-free parallel processing

    @Override
    public void compute(IndexReader theReader, Liveness theAlive) {
        // One worker, so the index yields a single iterator and the whole scan runs as one
        // unpartitioned task.
        final int aWorkers = 1;

        TernaryIndex aSPO = getMainIndex(theReader);
        List<SkippingIterator<Quad>> aIterators = aSPO.iterators(aWorkers, ReadOptions.DISABLE_CACHE_REUSE_QUAD, theAlive);

        MutableBoolean aSelfCancel = new MutableBoolean(false); // used to stop the workers when this computation is interrupted
        // Workers poll this only every 10001 quads, so a stop takes effect at their next check
        // rather than at once.
        BooleanSupplier aCombinedCancel = () -> aSelfCancel.isTrue() || theAlive.isCancelled();
        ProgressReporter aReporter = theAlive.reporter()
                                             .orElse(ProgressReporter.SILENT);

        List<Callable<LongObjectMap<PartialCharacteristicSet>>> aTasks = aIterators.stream()
                                                                                   .map(theQuadIterator -> (Callable<LongObjectMap<PartialCharacteristicSet>>) () -> compute(theQuadIterator,
                                                                                                                         false,
                                                                                                                         mSetThreshold,
                                                                                                                         aCombinedCancel,
                                                                                                                         aReporter))
                                                                                   .collect(Collectors.toList());

        // Starts empty so the interrupt handler can wait on whatever was submitted, even nothing.
        List<Future<LongObjectMap<PartialCharacteristicSet>>> aFutures = Collections.emptyList();
        try {
            aFutures = aTasks.stream()
                             .map(theTask -> DrasatorExecutor.get().submit(theTask))
                             .collect(Collectors.toList());
            for (Future<?> aFuture : aFutures) {
                try {
                    aFuture.get();
                }
                catch (ExecutionException e) {
                    // rethrown when the results are collected below
                }
            }
            mResult = createCharacteristicSets(aFutures);
        }
        catch (InterruptedException e) {
            LOGGER.warn("Statistics computation was interrupted", e);
            // Tells running workers to stop, then waits for them uninterruptibly so none is still
            // reading an iterator when the finally block closes it.
            aSelfCancel.setTrue();
            waitForFutures(aFutures);
            // An interrupted run reports no sets, but the reader's estimated size as processed
            // quads.
            mResult = createResult(Collections.emptyList(), theReader.estimatedSize());
        }
        finally {
            // Reached after the workers have finished on both the normal and the interrupted path,
            // so the iterators are not closed under a reading task.
            aIterators.forEach(CloseableIterator::close);
        }
    }


    /**
     * Waits uninterruptibly; a task failure is only logged, and it ends the loop.
     */
    private void waitForFutures(List<Future<LongObjectMap<PartialCharacteristicSet>>> theFutures) {
        try {
            for (Future<?> aFuture : theFutures) {
                Uninterruptibles.getUninterruptibly(aFuture);
            }

        }
        catch (ExecutionException e) {
            LOGGER.error("Execution exception while waiting for statistics computation to finish", e);
        }
    }


    private Collection<LeanCharacteristicSet> createCharacteristicSets(List<Future<LongObjectMap<PartialCharacteristicSet>>> thePartials) {
        // A task failure is rethrown here through the unchecked Future::get.
        ObjectContainer<PartialCharacteristicSet> aPartialSets = mergePartialSets(thePartials, mSetThreshold);

        List<LeanCharacteristicSet> aResults = Lists.newArrayListWithExpectedSize(aPartialSets.size());
        // Sums statement counts of the sets that survive compaction, so statements of sets that
        // compact drops are not counted.
        long aProcessedDataSize = 0;
        for (ObjectCursor<PartialCharacteristicSet> aPartialSet : aPartialSets) {
            aProcessedDataSize += aPartialSet.value.mStatementCount;
            aResults.add(createCharacteristicSet(aPartialSet.value));
        }

        return createResult(aResults, aProcessedDataSize);
    }

    private LeanCharacteristicSet createCharacteristicSet(PartialCharacteristicSet theSampledSet) {
        // The object multiset must be finished before the LeanCharacteristicSet takes it.
        theSampledSet.finish();
        return new LeanCharacteristicSet(theSampledSet.mStatementCount,
                                         theSampledSet.mSubjectCount,
                                         new HPPCLongMultiset(theSampledSet.mProperties),
                                         theSampledSet.mSketch);
    }

    private ObjectContainer<PartialCharacteristicSet> mergePartialSets(List<Future<LongObjectMap<PartialCharacteristicSet>>> theFutures,
                                                                       int theSetNumberThreshold) {
        // Partial maps from different tasks are joined by set ID; equal IDs are combined into one
        // set.
        LongObjectMap<PartialCharacteristicSet> aMerged = theFutures.stream()
                                                                    .map(Streams.unchecked(Future::get))
                                                                    .collect(new MergePartialCharacteristicSetsCollector());

        // Thread.interrupted also clears the flag; after an interrupt the merged sets are returned
        // without compaction.
        if (Thread.interrupted()) {
            return aMerged.values();
        }

        // The final trim uses the threshold as both low and upper bound; with threshold 1000, a
        // map of 1200 sets is compacted toward 1000, and one of 1000 or fewer is left alone.
        if (aMerged.size() > theSetNumberThreshold) {
            compact(aMerged, theSetNumberThreshold, theSetNumberThreshold);
        }
        return aMerged.values();
    }

    /**
     * Folds task maps into one map keyed by set ID; declared unordered because counts are summed
     * per ID.
     */
    private static class MergePartialCharacteristicSetsCollector implements Collector<LongObjectMap<PartialCharacteristicSet>, LongObjectMap<PartialCharacteristicSet>, LongObjectMap<PartialCharacteristicSet>> {

        @Override
        public Supplier<LongObjectMap<PartialCharacteristicSet>> supplier() {
            return LongObjectHashMap::new;
        }

        @Override
        public BiConsumer<LongObjectMap<PartialCharacteristicSet>, LongObjectMap<PartialCharacteristicSet>> accumulator() {
            // Each entry of an incoming partial map is merged into the accumulated map under its
            // set ID.
            return (theAccumulated, thePartial) -> thePartial.forEach((LongObjectProcedure<PartialCharacteristicSet>) (theId, theSet) -> mergeInto(theAccumulated, theId, theSet));
        }

        @Override
        public BinaryOperator<LongObjectMap<PartialCharacteristicSet>> combiner() {
            return (theFirst, theSecond) -> {
                // Iterates the smaller map and merges into the larger one, so fewer entries are
                // looked up; the larger map is returned.
                LongObjectMap<PartialCharacteristicSet> aSmaller = theFirst.size() > theSecond.size() ? theSecond : theFirst;
                LongObjectMap<PartialCharacteristicSet> aLarger = theFirst == aSmaller ? theSecond : theFirst;
                aSmaller.forEach((LongObjectProcedure<PartialCharacteristicSet>) (theId, theSet) -> mergeInto(aLarger, theId, theSet));
                return aLarger;
            };
        }

        /**
         * On an ID clash the stored value is replaced by a new set combining both; otherwise the
         * incoming set object itself is stored.
         */
        void mergeInto(LongObjectMap<PartialCharacteristicSet> theLarger, long theId, PartialCharacteristicSet thePartialSet) {
            PartialCharacteristicSet aExistingSet = theLarger.get(theId);
            if (aExistingSet != null) {
                theLarger.put(theId, new PartialCharacteristicSet(aExistingSet, thePartialSet));
            }
            else {
                theLarger.put(theId, thePartialSet);
            }
        }

        @Override
        public Function<LongObjectMap<PartialCharacteristicSet>, LongObjectMap<PartialCharacteristicSet>> finisher() {
            return Function.identity();
        }

        @Override
        public Set<Characteristics> characteristics() {
            // Identity finish lets the stream return the accumulated map directly.
            return ImmutableSet.of(Characteristics.IDENTITY_FINISH, Characteristics.UNORDERED);
        }
    }

    /// part of SPO scan which takes simple iterator and computes X Y characteristics sets in parallel to next partitions of the scan.
    /// thePartitioned specifies if  X is constant in this partition or not
    /// esspecially that some Y can cross partitioning boundary.

    LongObjectHashMap<PartialCharacteristicSet> compute(Iterator<Quad> theQuads,
                                                        boolean thePartitioned,
                                                        int theSetNumberThreshold,
                                                        BooleanSupplier theCancel,
                                                        ProgressReporter theMonitor) {

        // Each call uses its own builder and map.
        PartialCharacteristicSetBuilder aBuilder = new PartialCharacteristicSetBuilder(mObjectProperties, thePartitioned, theSetNumberThreshold);

        int aLocalProgress = 0;
        while (theQuads.hasNext()) {

            aBuilder.added(theQuads.next());

            // Post-increment: the test sees 10000 on the 10001st quad since the last reset, so the
            // cancel check and progress report happen every 10001 quads and report exactly that
            // many.
            if ((aLocalProgress++) == 10000) {
                if (theCancel.getAsBoolean()) {
                    // On cancel the map is returned without finish, so the current subject's batch
                    // is not counted and no final compaction runs.
                    return aBuilder.aSampledSets;
                }

                theMonitor.increment(aLocalProgress);
                aLocalProgress = 0;
            }
        }

        // Flushes the last subject's batch, which added only processes when the next subject
        // appears.
        aBuilder.finish();

        // Reports the quads read since the last periodic report.
        theMonitor.increment(aLocalProgress);

        return aBuilder.build();
    }

    /**
     * Index listener that turns quads sorted by subject into a map from set ID to
     * PartialCharacteristicSet.
     */
    private static class PartialCharacteristicSetBuilder extends IndexListenerBase<Quad> {

        LongObjectHashMap<PartialCharacteristicSet> aSampledSets = new LongObjectHashMap<>();
        /**
         * Last property seen for the current subject; repeats of it leave the hash unchanged.
         */
        long aLastProperty = -1;
        /**
         * Flat list holding a property and an object for each quad of the current subject, so two
         * longs per quad.
         */
        LongArrayList aBatch = new LongArrayList();
        /**
         * Running hash of the current subject's distinct properties, seeded with its first
         * property.
         */
        long aSetID = -1;
        long aCurrentSubject = -1;
        /**
         * Subject before the current one; in partitioned mode its -1 start delays the first flush.
         */
        long aPreviousSubject = -1;

        /**
         * When true, the batches of the first subject and of the subject still current at finish
         * are never processed.
         */
        final boolean mPartitioned;
        final int mSetNumberThreshold;
        final LongSet mObjectProperties;


        PartialCharacteristicSetBuilder(LongSet theObjectProperties, boolean thePartitioned, int theSetNumberThreshold) {
            mObjectProperties = theObjectProperties;
            mPartitioned = thePartitioned;
            mSetNumberThreshold = theSetNumberThreshold;
        }

        @Override
        public void added(Quad aNext) {

            long aSubject = aNext.getX();
            long aProperty = aNext.getY();

            // A smaller ID than the current subject is treated as the same subject, hence the
            // ascending-order requirement; the -1 start makes the first quad open a subject.
            if (aSubject > aCurrentSubject) { // New subject!!!

                // Partitioned: aPreviousSubject is still -1 when the second subject arrives, so
                // the first subject's batch is skipped; from the third subject on, the finished
                // batch is processed. Unpartitioned: on the first quad the batch is empty and is
                // ignored.
                if (!mPartitioned || aPreviousSubject > 0) {
                    processQuadsForSubject(aBatch, aSampledSets, aSetID);

                    // With threshold 1000 this compacts once the map passes 1500 sets, keeping
                    // between 751 and 1000 frequent sets as merge targets.
                    if (aSampledSets.size() > 1.5 * mSetNumberThreshold) {
                        LeanCharacteristicSetsBuilder.compact(aSampledSets, (int) (0.75 * mSetNumberThreshold), mSetNumberThreshold);
                    }
                }

                // Resets the per-subject state for the new subject.
                aPreviousSubject = aCurrentSubject;
                aBatch.clear();
                aSetID = aProperty;
                aCurrentSubject = aSubject;
                aLastProperty = aProperty;
            }
            else if (aLastProperty != aProperty) { // Index is not guaranteed to have unique statements
                // Only a property different from the previous one extends the hash. For properties
                // 5 then 7, the ID goes from 5 to 127*5 ^ 31*7 = 635 ^ 217 = 674.
                aSetID = combine(aSetID, aProperty);
                aLastProperty = aProperty;
            }

            // Every quad is batched, duplicates included, so statement counts include repeated
            // statements.
            aBatch.add(aProperty, aNext.getZ());
        }

        @Override
        public void finish() {
            // Partitioned builders leave the last subject unprocessed.
            if (!mPartitioned) {
                processQuadsForSubject(aBatch, aSampledSets, aSetID);

                if (aSampledSets.size() > mSetNumberThreshold) {
                    LeanCharacteristicSetsBuilder.compact(aSampledSets, mSetNumberThreshold, mSetNumberThreshold);
                }
            }
        }

        LongObjectHashMap<PartialCharacteristicSet> build() {
            return aSampledSets;
        }

        /**
         * Empty batches are ignored; a set is created the first time its ID is seen.
         */
        private void processQuadsForSubject(LongArrayList theYZPairs, LongObjectHashMap<PartialCharacteristicSet> theSets, long theSetId) {
            if (!theYZPairs.isEmpty()) {
                PartialCharacteristicSet aSet = theSets.get(theSetId);
                if (aSet == null) {
                    aSet = new PartialCharacteristicSet();
                    aSet.addSubject(theYZPairs, mObjectProperties);
                    theSets.put(theSetId, aSet);
                }
                else {
                    aSet.addSubject(theYZPairs, mObjectProperties);
                }
            }
        }
    }


    // "smart" in the sense that it tries to distribute sets already with counters
    private static final TrieOps.Merger<PartialCharacteristicSet> MERGE_FUNCTION = ((theToBeMerged, theTargets) -> {
        if (theTargets.isEmpty()) {
            return;
        }

        // Counts are split evenly over the targets, and the remainder goes to the last one. For 7
        // subjects and 20 statements over 3 targets, each target gets 2 subjects and 6 statements,
        // and the last one gets 1 more subject and 2 more statements, so both totals are kept.
        long aTargetSubjectShare = theToBeMerged.mSubjectCount / theTargets.size();
        long aSubjectRemainder = theToBeMerged.mSubjectCount % theTargets.size();
        long aTargetStatementsShare = theToBeMerged.mStatementCount / theTargets.size();
        long aStatementsRemainder = theToBeMerged.mStatementCount % theTargets.size();

        // With fewer statements than targets the share is 0. Every counted subject has at least
        // one statement, so the subject share is then 0 too, and all counts reach the last target
        // as remainders.
        if (aTargetStatementsShare > 0) {

            theTargets.forEach(t -> {
                PartialCharacteristicSet aTarget = t.getValue();

                aTarget.mSubjectCount += aTargetSubjectShare;
                aTarget.mStatementCount += aTargetStatementsShare;

                // Property counts are split only into properties the target already has; counts
                // for properties it lacks are dropped.
                for (LongLongCursor c : theToBeMerged.mProperties) {
                    if (aTarget.mProperties.containsKey(c.key)) {
                        aTarget.mProperties.addTo(c.key, c.value / theTargets.size());
                    }
                }
            });
        }

        PartialCharacteristicSet aLast = theTargets.get(theTargets.size() - 1).getValue();
        aLast.mSubjectCount += aSubjectRemainder;
        aLast.mStatementCount += aStatementsRemainder;
        // All of the merged set's objects go to the last target only.
        aLast.addObjects(theToBeMerged);

        for (LongLongCursor c : theToBeMerged.mProperties) {
            if (aLast.mProperties.containsKey(c.key)) {
                aLast.mProperties.addTo(c.key, c.value % theTargets.size());
            }
        }
    });

    /**
     * Reduces theSets in place. The sets with the most subjects go into a trie keyed by sorted
     * property IDs until the upper bound is reached, or until more than 90% of subjects are
     * covered by more than theLowThreshold sets. The rest, least frequent first, are merged into
     * trie sets. Trie values are the map's own objects, so merging updates the kept sets in place.
     */
    private static void compact(LongObjectMap<PartialCharacteristicSet> theSets, int theLowThreshold, int theUpperThreshold) {

        LOGGER.debug("Merging characteristic sets started on collection of size {}, threshold is {}", theSets.size(), theUpperThreshold);
        PrefixTree<PartialCharacteristicSet> aTrie = new RadixTree<>();
        List<Pair<Long, PartialCharacteristicSet>> aAll = Lists.newArrayListWithExpectedSize(theSets.size());

        int aTotalSubjects = 0;
        for (LongObjectCursor<PartialCharacteristicSet> c : theSets) {
            aTotalSubjects += c.value.mSubjectCount;
            aAll.add(Pair.create(c.key, c.value));
        }
        aAll.sort((c1, c2) -> Longs.compare(c2.second.mSubjectCount, c1.second.mSubjectCount)); // in descending order of subject count

        int aSubjectThreshold = (int) (aTotalSubjects * 0.9);
        int aSetCount = 0;
        int aSubjectCount = 0;
        int i = 0;
        for (; i < aAll.size(); i++) {
            // Example: subject counts 60, 35, 3, 2 with low 2 and upper 4 give a limit of 90.
            // After 60 and 35 the total of 95 exceeds it, but only 2 sets are kept, so 3 is added
            // too. The loop then stops at i = 3, and the set with 2 subjects is left to merge.
            if (aSetCount >= theUpperThreshold || aSubjectCount > aSubjectThreshold && aSetCount > theLowThreshold) {
                break;
            }

            PartialCharacteristicSet aSet = aAll.get(i).second;
            aTrie.put(keyOf(aSet), aSet);
            aSetCount++;
            aSubjectCount += aSet.mSubjectCount;
        }

        LOGGER.debug("Merging {} sets and {} subjects", theSets.size() - aSetCount, aTotalSubjects - aSubjectCount);

        int j = aAll.size() - 1;
        // Walks back from the least frequent set, and stops once the map holds no more than i sets
        // or the walk reaches the trie sets.
        while (theSets.size() > i && j >= i) {
            Pair<Long, PartialCharacteristicSet> aPair = aAll.get(j);
            PartialCharacteristicSet aToMerge = aPair.second;

            // On true, MERGE_FUNCTION has spread this set's counts into trie sets, so its own
            // entry is removed.
            if (TrieOps.merge(aTrie, keyOf(aToMerge), aToMerge, MERGE_FUNCTION)) {
                theSets.remove(aPair.first); // merged in
            }
            else {
                LOGGER.debug("Could not merge characteristic set for {}, data could be too diverse", Arrays.toString(keyOf(aToMerge)));

                // An unmergeable set is dropped only if its rank is past the upper bound;
                // higher-ranked ones stay as separate sets.
                if (j > theUpperThreshold) {
                    theSets.remove(aPair.first); // just remove the least frequent
                }
            }
            j--;
        }

        LOGGER.debug("Merging finished, remained sets: {}", theSets.size());
    }

    /**
     * Sorted so the key depends only on which properties the set has, not on the hash map's
     * iteration order.
     */
    private static long[] keyOf(PartialCharacteristicSet theSet) {
        long[] aKey = theSet.mProperties.keys().toArray();
        Arrays.sort(aKey);
        return aKey;
    }

    /**
     * Multiplication binds tighter than XOR, so this is (127 * hash) ^ (31 * next); the result
     * depends on order, so the same properties give the same ID only when they arrive in the same
     * order.
     */
    private static long combine(long theHash, long theNext) {
        return 127L * theHash ^ 31L * theNext;
    }

    /**
     * Counts for one set ID: subjects, statements (duplicates included), statements per property,
     * and a multiset of object values for object properties.
     */
    private final static class PartialCharacteristicSet {
        long mSubjectCount = 0;
        long mStatementCount = 0;
        final LongLongHashMap mProperties = new LongLongHashMap();

        private SmallOptimizedMultiset<CountMedianMinSketch> mSketch;

        PartialCharacteristicSet() {
            mSketch = createSmallOptimizedMultiset();
        }

        /**
         * Sums both parts' counts; the result may wrap the same sketch object as one of the parts.
         */
        PartialCharacteristicSet(PartialCharacteristicSet thePart1, PartialCharacteristicSet thePart2) {
            mSketch = mergeMultisets(thePart1, thePart2);
            mSubjectCount = thePart1.mSubjectCount + thePart2.mSubjectCount;
            mStatementCount = thePart1.mStatementCount + thePart2.mStatementCount;
            mProperties.putAll(thePart1.mProperties);
            for (LongLongCursor c : thePart2.mProperties) {
                mProperties.addTo(c.key, c.value);
            }
        }

        /**
         * If neither part has a sketch yet (getMultiset is null), both parts' items are copied
         * into a fresh multiset. Otherwise one existing sketch, the first part's when it has one,
         * takes in the other part's sketch or items, and the result wraps that same sketch object.
         */
        private static SmallOptimizedMultiset<CountMedianMinSketch> mergeMultisets(PartialCharacteristicSet thePart1, PartialCharacteristicSet thePart2) {
            CountMedianMinSketch aSketch1 = thePart1.mSketch.getMultiset();
            CountMedianMinSketch aSketch2 = thePart2.mSketch.getMultiset();

            SmallOptimizedMultiset<CountMedianMinSketch> aResult;

            if (aSketch1 == null && aSketch2 == null) {
                aResult = createSmallOptimizedMultiset();
                thePart1.mSketch.forEach(aResult::add);
                thePart2.mSketch.forEach(aResult::add);
            }
            else {
                CountMedianMinSketch aMerged;
                if (aSketch1 != null && aSketch2 != null) {
                    aSketch1.merge(aSketch2);
                    aMerged = aSketch1;
                }
                else if (aSketch1 != null) {
                    thePart2.mSketch.forEach(aSketch1::add);
                    aMerged = aSketch1;
                }
                else {
                    thePart1.mSketch.forEach(aSketch2::add);
                    aMerged = aSketch2;
                }

                aResult = new SmallOptimizedMultiset<>(aMerged);
            }
            return aResult;
        }

        private static SmallOptimizedMultiset<CountMedianMinSketch> createSmallOptimizedMultiset() {
            return new SmallOptimizedMultiset<>(CountMedianMinSketch::createDefault, 256);
        }


        /**
         * Pairs are laid out property, object, so the loop steps by 2; each pair counts one
         * statement, and the object at i + 1 is recorded only for object properties.
         */
        private void addSubject(LongArrayList theSameSubjectYZPairs, LongSet theObjectProperties) {
            mSubjectCount++;
            for (int i = 0; i < theSameSubjectYZPairs.size(); i += 2) {
                long predicate = theSameSubjectYZPairs.get(i);
                mProperties.addTo(predicate, 1);
                mStatementCount++;

                if (theObjectProperties.contains(predicate)) {
                    mSketch.add(theSameSubjectYZPairs.get(i + 1));
                }
            }
        }

        /**
         * Replaces this set's multiset with one merged from both, which may reuse this or the
         * other set's sketch object.
         */
        void addObjects(PartialCharacteristicSet theSet) {
            mSketch = mergeMultisets(this, theSet);
        }


        /**
         * Must run before the multiset is read; createCharacteristicSet calls it.
         */
        public void finish() {
            mSketch.finish();
        }
    }
}
