/*
 * Computes per-property statistics for two-hop chains, where the object of a left triple equals
 * the subject of a right triple, and hands each left property's PrecomputedChainStatistics to a
 * PropertyFinishedListener. The unfiltered path merge-joins an OSP-ordered scan with an
 * SPO-ordered scan and collects the results in a bounded statistics map, which it reports once
 * either scan ends. The filtered path walks a property/object count scan one property at a time.
 * For each object it looks up that object's outgoing triples in the SPO scan, and it reports a
 * property as soon as the scan moves past it. Both paths are INIT/MOVE/CROSS/DONE state machines
 * that check a CancelCheck before every step. Both use forward-only skipTo, plus reset, to get
 * back to earlier keys.
 */
package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongArrayList;
import com.carrotsearch.hppc.LongLongMap;
import com.carrotsearch.hppc.LongLongScatterMap;
import com.carrotsearch.hppc.LongSet;
import com.carrotsearch.hppc.procedures.LongLongProcedure;
import com.carrotsearch.hppc.procedures.LongProcedure;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.base.ProgressReporter;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingLongIterator;
import com.selrobex.drasator.index.BackendCache;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.BinaryCounts;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.MutableBinaryCount;
import com.selrobex.drasator.index.MutableQuad;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.index.Quads;
import com.selrobex.drasator.index.disk.compression.BinaryTransformer;
import com.selrobex.drasator.index.disk.compression.BinaryTransformers;
import com.selrobex.drasator.index.disk.compression.QuadTransformer;
import com.selrobex.drasator.index.disk.compression.QuadTransformers;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.process.Liveness;

import java.util.Comparator;

/**
 * ComputeChainStatistics
 * <p>
 * Based on particular use-cases, we can compute the subject-object chains for particular properties
 * to speed-up certain planning decisions.
 * <p>
 * These statistics are computed via the algorithms in this class, based on whether we are looking for
 * all statistics or just a small set of properties.
 *
 */
public class ComputeChainStatistics {

    private final IndexReader mReader;
    /**
     * Property ids whose right-side objects are kept as chain end nodes and whose left-side
     * objects are followed as join keys in the merge join; the filtered lookup path never reads
     * this set.
     */
    private final LongSet mObjectProperties;
    private final Metadata mIndexOptions;
    private final PropertyFinishedListener mListener;

    /**
     * Starts silent and is replaced through monitor().
     */
    private ProgressReporter mMonitor = ProgressMonitor.silent();

    private ComputeChainStatistics(final IndexReader theReader, final LongSet theObjectProperties, final Metadata theOptions, final PropertyFinishedListener theListener) {
        mReader = theReader;
        mObjectProperties = theObjectProperties;
        mIndexOptions = theOptions;
        mListener = theListener;
    }

    /**
     * One-shot entry point. The Liveness acts as the cancel check and also supplies an optional
     * progress reporter, with a silent reporter used when it has none.
     */
    static void compute(IndexReader theReader, LongSet theObjectProperties, Metadata theOptions, PropertyFinishedListener theListener, Liveness theAlive) {
        new ComputeChainStatistics(theReader, theObjectProperties, theOptions, theListener)
                .basic()
                .monitor(theAlive.reporter().orElse(ProgressReporter.SILENT))
                .compute(theAlive);
    }

    /**
     * Returns a silent instance; callers can swap the reporter with monitor() and then run compute
     * or switch to filteredByLeftProperty().
     */
    public static ComputeChainStatistics builder(IndexReader theReader, LongSet theObjectProperties, Metadata theOptions, PropertyFinishedListener theListener) {
        return new ComputeChainStatistics(theReader, theObjectProperties, theOptions, theListener).basic().monitor(ProgressMonitor.silent());
    }

    /**
     * For basic chain statistics, just compute the chains for all properties when it iterates through the
     * data. This will likely require stopping the method at some point if the cardinalities become too large.
     */
    public ComputeChainStatistics basic() {
        // Changes no state and returns the same instance.
        return this;
    }

    public ComputeChainStatistics monitor(ProgressReporter theMonitor) {
        mMonitor = theMonitor;
        return this;
    }

    /**
     * The new builder gets the reader, object properties, options and listener, but starts with
     * its own silent monitor, so a reporter set here must be set again on the result. Until
     * properties() is called, it runs the unfiltered computation.
     */
    FilteredChainStatisticsBuilder filteredByLeftProperty() {
        return new FilteredChainStatisticsBuilder(mReader, mObjectProperties, mIndexOptions, mListener);
    }

    /**
     * Opens an OSP scan and an SPO scan over local contexts with the backend cache disabled, then
     * gives both to a fresh merge join. Statistics reach the listener only if the join reaches its
     * DONE state.
     */
    void compute(CancelCheck theCancel) {
        IteratorBuilder<Quad> osp = IndexOrders.selectIterator(mReader, IndexOrder.OSPC, QuadContexts.LOCAL, BackendCache.Disabled, theCancel);
        IteratorBuilder<Quad> spo = IndexOrders.selectIterator(mReader, IndexOrder.SPOC, QuadContexts.LOCAL, BackendCache.Disabled, theCancel);

        // if we don't have contexts, then run the whole thing over the empty context
        if (!mReader.getOrders().contains(IndexOrder.PSOC)) {
            osp = osp.contexts(QuadContexts.NO_CONTEXT);
            spo = spo.contexts(QuadContexts.NO_CONTEXT);
        }

        // Both iterators are closed when the join returns, whether it finished, was cancelled or
        // threw.
        try (SkippingIterator<Quad> ospIter = osp.iterator();
             SkippingIterator<Quad> spoIter = spo.iterator();) {
            new MergeJoinBasedComputation(mIndexOptions, mObjectProperties, mListener, mMonitor).compute(ospIter, spoIter, theCancel);
        }
    }

    /**
     * Scales the estimated size by 0.35 and truncates, so an estimate of 1000 gives 350; the merge
     * join adds the number of right quads crossed for each join key.
     */
    public static long getMaxProgress(IndexReader theReader) {
        // very rough estimate
        return (long) (theReader.estimatedSize() * 0.35);
    }

    /**
     * Called once per reported left property, with the property id and its statistics.
     */
    public interface PropertyFinishedListener {

        void propertyFinished(long theProperty, PrecomputedChainStatistics theStatistics);
    }

    /**
     * Inner subclass that swaps the merge join for a per-property lookup when an explicit property
     * list is given; it uses the reader, listener and monitor fields it inherits.
     */
    class FilteredChainStatisticsBuilder extends ComputeChainStatistics {

        /**
         * Null until properties() is called; null selects the unfiltered path.
         */
        SkippingLongIterator mProperties;
        /**
         * Passed to the lookup as the progress added on each report; stays -1 until properties()
         * sets it.
         */
        int mEstimatedNumberOfProperties = -1;

        FilteredChainStatisticsBuilder(final IndexReader theReader, final LongSet theObjectProperties, final Metadata theOptions, final PropertyFinishedListener theListener) {
            super(theReader, theObjectProperties, theOptions, theListener);
        }

        /**
         * Sets the property stream and the progress step together; the size is used only as that
         * step.
         */
        public FilteredChainStatisticsBuilder properties(SkippingLongIterator theProperties, int theEstimatedSize) {
            mProperties = theProperties;
            mEstimatedNumberOfProperties = theEstimatedSize;
            return this;
        }

        @Override
        public void compute(CancelCheck theCancel) {
            // Without a property list, fall back to the full merge join.
            if (mProperties == null) {
                super.compute(theCancel);
            }
            else {
                IteratorBuilder<Quad> spo = IndexOrders.selectIterator(mReader, IndexOrder.SPOC, QuadContexts.LOCAL, BackendCache.Disabled, theCancel);

                // if we don't have contexts, then run the whole thing over the empty context
                if (!mReader.getOrders().contains(IndexOrder.PSOC)) {
                    spo = spo.contexts(QuadContexts.NO_CONTEXT);
                }

                // The left side is a property/object scan that carries counts. When PSOC exists it
                // is the no-context count order over local contexts; otherwise it is the plain
                // count order over the empty context, matching the context choice made for the SPO
                // scan.
                try (SkippingIterator<BinaryCount> poIter = mReader.getOrders().contains(IndexOrder.PSOC)
                                                            ? IteratorBuilder.create(mReader, IndexOrder.PO_NOC, IteratorBuilder.CountsRequired.Yes, BackendCache.Disabled, theCancel)
                                                                             .contexts(QuadContexts.LOCAL).iterator()
                                                            : IteratorBuilder.create(mReader, IndexOrder.PO, IteratorBuilder.CountsRequired.Yes, BackendCache.Disabled,
                                                                                     theCancel)
                                                                             .contexts(QuadContexts.NO_CONTEXT).iterator();
                     SkippingIterator<Quad> spoIter = spo.iterator();) {
                    // Every right object becomes an end node here, because the object-property set
                    // isn't passed to the lookup.
                    new FilteredChainComputation(mListener, mProperties, mMonitor, mEstimatedNumberOfProperties).compute(poIter, spoIter, theCancel);
                }
            }
        }
    }

    /**
     * Merge join on the shared node: the OSP scan groups incoming triples by object and the SPO
     * scan groups outgoing triples by subject. Each matching key crosses every incoming predicate
     * with every outgoing triple. Results collect in mStatistics and are reported only in DONE.
     */
    private static class MergeJoinBasedComputation {


        /**
         * INIT reads the first OSP quad, MOVE lines the heads up on one key, CROSS consumes one
         * key or one chunk of a large subject, and DONE finishes and reports.
         */
        enum State {
            INIT,
            MOVE,
            CROSS,
            DONE
        }

        /**
         * Current head of each scan; a head becomes null when its skip in move runs past the end,
         * which also ends the join.
         */
        private Quad mObjectHead = Quads.create(0, 0, 0);
        private Quad mSubjectHead = Quads.create(0, 0, 0);
        private State mState = State.INIT;

        /**
         * Reads OSP-ordered quads: getX gives the object (the join key), getZ gives the predicate,
         * and create builds a key from an object so skipTo can seek by object.
         */
        private final QuadTransformer mLeftTransformer = QuadTransformers.getTransformer(IndexOrder.OSP);

        /**
         * Only X is ever set, so a skip lands on the first SPO quad for that subject.
         */
        final MutableQuad mSubjectSkipTarget = Quads.mutable(0, 0, 0);

        /**
         * Scratch state for the current key: outgoing predicate counts, outgoing objects of object
         * properties, and incoming predicate multiplicities. All three are cleared after each
         * cross.
         */
        final LongLongMap mRightPropertyCounts = new LongLongScatterMap(32);
        final LongArrayList mRightObjects = new LongArrayList(64);
        final LongLongMap mLeftPredicates = new LongLongScatterMap(32);

        /**
         * Passed to the restricted map as its build and final limits, along with a comparator on
         * chain cardinality.
         */
        private static final int CHAIN_STATISTICS_BUILD_THRESHOLD = 1024 * 8;
        private static final int CHAIN_STATISTICS_FINAL_THRESHOLD = 2024;
        final RestrictedStatisticsMap<PrecomputedChainStatistics> mStatistics;
        final PropertyFinishedListener mListener;
        final ProgressReporter mMonitor;
        private final LongSet mObjectProperties;

        /**
         * The map gets a factory that builds entries from the index options and uses reset to
         * clear them.
         */
        MergeJoinBasedComputation(final Metadata theIndexOptions, final LongSet theObjectProperties, final PropertyFinishedListener theListener, final ProgressReporter theMonitor) {
            mObjectProperties = theObjectProperties;
            mListener = theListener;
            mMonitor = theMonitor;
            mStatistics = RestrictedStatisticsMap.sequentialPooled(() -> PrecomputedChainStatistics.create(theIndexOptions),
                                                                   PrecomputedChainStatistics::reset,
                                                                   Comparator.comparing(PrecomputedChainStatistics::getChainsCardinality),
                                                                   CHAIN_STATISTICS_BUILD_THRESHOLD,
                                                                   CHAIN_STATISTICS_FINAL_THRESHOLD);
        }

        /**
         * Run the join between the two iterators, using the OSP key ordering from theOSPIterator
         * and the SPO key ordering from theSPOIterator. Each iterators must have full opportunity
         * to skipTo.
         */
        void compute(SkippingIterator<Quad> theOSPIterator, SkippingIterator<Quad> theSPOIterator, CancelCheck theCancel) {
            // Each pass runs one state step; cancellation leaves the loop without finishing the
            // map or calling the listener.
            while (!theCancel.isCancelled()) {
                switch (mState) {
                    case INIT:
                        init(theOSPIterator);
                        break;
                    case MOVE:
                        move(theOSPIterator, theSPOIterator);
                        break;
                    case CROSS:
                        cross(theOSPIterator, theSPOIterator);
                        break;
                    case DONE:
                        // The map is finished before report walks its entries.
                        mStatistics.finish();
                        report();
                        return;
                }
            }
        }

        /**
         * Finishes each statistics object the map holds before giving it to the listener, one call
         * per property.
         */
        private void report() {
            mStatistics.forEach((theProperty, theStatistics) -> {
                theStatistics.finish();
                mListener.propertyFinished(theProperty, theStatistics);
            });
        }

        /**
         * Entered with both heads on the same key. It first reads the SPO run for that subject, up
         * to the threshold, into the right scratch tables. It then reads the OSP run for that
         * object into mLeftPredicates and applies the cross to each incoming predicate. On return
         * each head sits on the first quad past its run, unless the subject run was cut short.
         */
        private void cross(SkippingIterator<Quad> theOSPIterator, SkippingIterator<Quad> theSPOIterator) {
            // aCount counts quads read after the head, so one chunk holds at most 65535 outgoing
            // quads (rangeSize), and the 65536th quad read starts the next chunk.
            final long THRESHOLD = 0xFFFF;
            int aCount = 0;
            long aCurrentSubject = mSubjectHead.getX();
            long aCurrentObject = mLeftTransformer.getX(mObjectHead);

            long rhs = mSubjectHead.getY();

            boolean aComplete = true;
            int rangeSize = 1;

            // MOVE only switches to CROSS on matching keys, and a chunk restart seeks the OSP scan
            // back to the same key.
            assert aCurrentObject == aCurrentSubject;

            // insert all the subject properties until we step forward, but limit the number
            // we count so we don't go crazy
            mRightPropertyCounts.addTo(rhs, 1);
            // The head quad is counted first; its object is kept as an end node only when its
            // predicate is an object property.
            if (mObjectProperties.contains(rhs)) {
                mRightObjects.add(mSubjectHead.getZ());
            }
            // Provisional next state. SPO exhaustion below overwrites it with DONE, the OSP loop
            // may do the same, and an incomplete chunk sets CROSS at the end.
            mState = State.MOVE;
            while (true) {
                if (!theSPOIterator.hasNext()) {
                    mState = State.DONE;
                    break;
                }
                mSubjectHead = theSPOIterator.next();
                // A new subject ends the run; mSubjectHead already holds that quad for the next
                // MOVE.
                if (mSubjectHead.getX() != aCurrentSubject) {
                    break;
                }
                aCount++;
                // The quad that hit the cap stays in mSubjectHead uncounted; it opens the next
                // chunk.
                if (aCount >= THRESHOLD) {
                    aComplete = false;
                    break;
                }
                rangeSize++;

                rhs = mSubjectHead.getY();

                mRightPropertyCounts.addTo(rhs, 1);
                if (mObjectProperties.contains(rhs)) {
                    mRightObjects.add(mSubjectHead.getZ());
                }
            }

            // now we do a cross product against the objects in iterator
            // (don't need to explicitly iterate, we already have all the properties and objects
            // loaded up
            do {
                // Counts incoming triples per predicate for this object; for example (a1 p b), (a2
                // p b), (a3 r b) give p=2 and r=1. The loop leaves mObjectHead on the first quad
                // with another object, or on the last quad when the scan ends.
                long aLeftProperty = mLeftTransformer.getZ(mObjectHead);
                mLeftPredicates.putOrAdd(aLeftProperty, 1, 1);
                if (!theOSPIterator.hasNext()) {
                    mState = State.DONE;
                    break;
                }
                mObjectHead = theOSPIterator.next();
            } while (mLeftTransformer.getX(mObjectHead) == aCurrentObject);

            // the object loop counter overwrote mState
            int range = rangeSize;
            // rangeSize changes in the loop above and so is not effectively final, which is why
            // the lambda uses a copy.
            mLeftPredicates.forEach((LongLongProcedure) (p, mult) -> {
                updateCounts(p, mult, range);
            });

            // Clearing keeps counts from one key or chunk from carrying into the next.
            mRightPropertyCounts.clear();
            mRightObjects.clear();
            mLeftPredicates.clear();

            // update the progress
            mMonitor.increment(range);

            // The OSP scan has already passed this object, and skipTo only seeks forward, so the
            // scan is reset and sought back to the same object to cross its predicates with the
            // next chunk. Chunks add up to the same totals as a single cross, because each chunk
            // adds multiplicity times its own size.
            if (!aComplete) {
                // if we didn't exhaust the range, we need to move the OSP iterator to the next
                // element in the X position; we have to reset because we can only skip seek forward
                theOSPIterator.reset();
                mObjectHead = (theOSPIterator.skipTo(mLeftTransformer.create(mSubjectHead.getX(), 0, 0))) ? theOSPIterator.next() : null;
                mState = State.CROSS;
            }
        }

        /**
         * Merges the current key's tables into one left predicate's statistics. Example: p with
         * multiplicity 2, against outgoing (b q c1), (b q c2), (b s c3) with q an object property,
         * adds 6 to cardinality, 4 to q, 2 to s, and 2 to each of c1 and c2.
         */
        private void updateCounts(long thePredicate, long theMultiplicity, int rangeSize) {
            mStatistics.update(thePredicate, theChainStatistics -> {
                @SuppressWarnings("UnnecessaryLocalVariable")
                final ApproximateLongMultiset aEndNodes = theChainStatistics.mChainEndNodes;
                final LongMultiset aPropertyCounts = theChainStatistics.mRightPropertyCounts;

                theChainStatistics.mCardinality += theMultiplicity * rangeSize;

                mRightPropertyCounts.forEach((LongLongProcedure) (key, value) -> {
                    aPropertyCounts.add(key, theMultiplicity * value);
                });

                mRightObjects.forEach((LongProcedure) (value) -> {
                    aEndNodes.add(value, theMultiplicity);
                });
            });
        }

        /**
         * Advances whichever head has the smaller key until both share a key (CROSS) or a scan
         * runs out (DONE).
         */
        private void move(SkippingIterator<Quad> theOSPIterator, SkippingIterator<Quad> theSPOIterator) {
            while (true) {
                long aObjectHead = mLeftTransformer.getX(mObjectHead);
                long aSubjectHead = mSubjectHead.getX();

                if (aObjectHead > aSubjectHead) {
                    // When the left predicate is not an object property, the target is one past
                    // the object, so subjects equal to it are skipped; the next pass then moves
                    // the OSP head past that object.
                    if (!mObjectProperties.contains(mLeftTransformer.getZ(mObjectHead))) {
                        aObjectHead += 1L; // our best guess when we are dealing with a terminal node
                    }
                    mSubjectSkipTarget.setX(aObjectHead);
                    if (!theSPOIterator.skipTo(mSubjectSkipTarget)) {
                        mSubjectHead = null;
                        mState = State.DONE;
                        break;
                    }
                    mSubjectHead = theSPOIterator.next();
                }
                else if (aObjectHead < aSubjectHead) {
                    // OSP behind: seek it to the first quad whose object equals the SPO subject.
                    if (!theOSPIterator.skipTo(mLeftTransformer.create(aSubjectHead, 0, 0))) {
                        mObjectHead = null;
                        mState = State.DONE;
                        break;
                    }
                    mObjectHead = theOSPIterator.next();
                }
                else {
                    mState = State.CROSS;
                    break;
                }
            }
        }

        /**
         * Only the OSP head is read here; the SPO head is moved by MOVE.
         */
        private void init(SkippingIterator<Quad> theOSPIterator) {
            if (theOSPIterator.hasNext()) {
                mObjectHead = theOSPIterator.next();
                mState = State.MOVE;
            }
            else {
                mState = State.DONE;
            }
        }

    }

    /**
     * Lookup join driven by a property/object scan with counts. For each (property, object,
     * count), it seeks the SPO scan to that object as a subject and adds the count for every
     * outgoing triple it finds. Statistics are built for one property at a time and reported when
     * the scan moves to another property or ends.
     */
    private static class LookupBasedComputation {

        enum State {
            INIT,
            MOVE,
            CROSS,
            DONE
        }

        /**
         * Through the POC transformer, the left head's X is the property and its Y is the object;
         * getCount is the triple count.
         */
        State mState = State.INIT;
        BinaryCount mCurrentLeft = null;
        final BinaryTransformer mLeftTransformer = BinaryTransformers.getTransformer(IndexOrder.POC);
        /**
         * Reusable skip targets: the left target's count stays 0, and the right target only ever
         * has X set.
         */
        final MutableBinaryCount mLeftSkipTarget = BinaryCounts.mutable(0L, 0L, 0L);
        final MutableQuad mRightSkipTarget = Quads.mutable(0L, 0L, 0L);
        Quad mCurrentRight = null;
        /**
         * Per-property accumulators that cross creates on first use and reset drops, so a property
         * without chains leaves them null.
         */
        LongLongMap mPropertyCounts;
        ApproximateLongMultiset mChainEndSketch;
        int mChainCardinality;
        final PropertyFinishedListener mListener;
        final ProgressReporter mMonitor;
        /**
         * Added to progress on every report, whether or not the listener is called.
         */
        final long mProgressStep;

        LookupBasedComputation(PropertyFinishedListener theListener, ProgressReporter theMonitor, long theProgressStep) {
            mListener = theListener;
            mMonitor = theMonitor;
            mProgressStep = theProgressStep;
            reset();
        }

        /**
         * We need to get the first left result to use in our loop.
         */
        State initLeft(SkippingIterator<BinaryCount> thePOIterator) {
            // One progress unit for start-up.
            mMonitor.increment(1);
            if (!thePOIterator.hasNext()) {
                return State.DONE;
            }
            mCurrentLeft = thePOIterator.next();
            return State.MOVE;
        }

        /**
         * We have finished the prior property, so move to the next property in our list
         */
        State nextLeftProperty(SkippingIterator<BinaryCount> thePOIterator) {
            // Seeks to (property + 1, object 0), the first entry of the next property; with no
            // current left the property reads as -1, so the target becomes property 0.
            mLeftSkipTarget.setX(getCurrentLeftProperty() + 1);
            mLeftSkipTarget.setY(0);
            if (thePOIterator.skipTo(mLeftSkipTarget)) {
                mCurrentLeft = thePOIterator.next();
                return State.MOVE;
            }
            return State.DONE;
        }

        /**
         * Advance the left side one quad because we have finished the prior cross product
         */
        State nextLeftQuad(SkippingIterator<BinaryCount> thePOIterator) {
            if (!thePOIterator.hasNext()) {
                return State.DONE;
            }
            mCurrentLeft = thePOIterator.next();
            return State.MOVE;
        }

        /**
         * skip the left iterator because we need a larger object value due to the right
         * side having a larger subject value than the left side
         */
        State skipLeft(SkippingIterator<BinaryCount> thePOIterator) {
            // Seeks within the current property to the first object not below the right subject;
            // the seek may land in a later property, which move detects.
            mLeftSkipTarget.setX(getCurrentLeftProperty());
            mLeftSkipTarget.setY(mCurrentRight.getX());
            if (thePOIterator.skipTo(mLeftSkipTarget)) {
                mCurrentLeft = thePOIterator.next();
                return State.MOVE;
            }
            return State.DONE;
        }

        /**
         * We "move" N-forward on the iterators until we have a join.
         */
        State move(SkippingIterator<BinaryCount> thePOIterator, SkippingIterator<Quad> theSPOIterator) {
            // With no right head, seek SPO to the left object as a subject.
            if (mCurrentRight == null) { // advance the right side if necessary
                mRightSkipTarget.setX(mLeftTransformer.getY(mCurrentLeft));
                if (!theSPOIterator.skipTo(mRightSkipTarget)) { // we've exhausted the right iterator
                    mCurrentRight = null;
                    // No subject at or above this object remains, so this property gains nothing
                    // more: report it, rewind SPO and move to the next property.
                    report(getCurrentLeftProperty());
                    resetRight(theSPOIterator);
                    return nextLeftProperty(thePOIterator);
                }
                mCurrentRight = theSPOIterator.next();
                // On a match, cross. Otherwise the right head stays past the object, and the next
                // MOVE skips the left side up to it.
                if (mCurrentRight.getX() == mLeftTransformer.getY(mCurrentLeft)) {
                    return State.CROSS;
                }
            }
            else {
                // Kept so that a skip into a new property can be detected.
                long aCurrentProperty  = mLeftTransformer.getX(mCurrentLeft);
                mState = skipLeft(thePOIterator);
                if (mState == State.DONE) {
                    return State.DONE;
                }

                // then compare the POC entry again
                long aLeftProperty = mLeftTransformer.getX(mCurrentLeft);
                long aLeftObject = mLeftTransformer.getY(mCurrentLeft);

                if (aLeftProperty > aCurrentProperty) { // if we wind up on a different property, we need to reset the right
                    long aRightSubject = mCurrentRight.getX();
                    // The old property is complete.
                    report(aCurrentProperty);

                    // When the new property's object is at or before the right head, SPO is
                    // rewound because it only seeks forward; otherwise the right head stays and
                    // the next MOVE skips the left side to it.
                    if (aLeftObject <= aRightSubject) {
                        resetRight(theSPOIterator);
                    }
                }
                else {
                    if (aLeftObject == mCurrentRight.getX()) {
                        return State.CROSS;
                    }
                    // The left object passed the right subject, so the right head is dropped and
                    // the next MOVE seeks SPO to the new object.
                    mCurrentRight = null;
                }
            }
            return State.MOVE;
        }

        /**
         * Rewinds SPO to its start so a later seek can reach smaller subjects.
         */
        void resetRight(SkippingIterator<Quad> theIterator) {
            theIterator.reset();
            mCurrentRight = null;
        }

        /**
         * -1 marks no current left entry.
         */
        long getCurrentLeftProperty() {
            return mCurrentLeft == null ? -1L : mLeftTransformer.getX(mCurrentLeft);
        }

        /**
         * Always adds progress; the listener is called only if the property gained chains, and
         * then the accumulators are reset.
         */
        void report(long theProperty) {
            mMonitor.increment(mProgressStep);

            if (mChainCardinality > 0) {
                mListener.propertyFinished(theProperty, new PrecomputedChainStatistics(mChainCardinality,
                                                                                       new HPPCLongMultiset(mPropertyCounts),
                                                                                       mChainEndSketch));
            }

            reset();
        }

        /**
         * Clears the accumulators and the right head; mCurrentLeft is left unchanged.
         */
        void reset() {
            mCurrentRight = null;
            mChainCardinality = 0;
            mChainEndSketch = null;
            mPropertyCounts = null;
        }

        /**
         * Entered with the right subject equal to the left object. Each outgoing triple adds the
         * left count to cardinality, to its predicate's count and to its object in the end-node
         * multiset. For example, a count of 3 with (b q c1), (b s c2) adds 6 to cardinality, 3 to
         * each of q and s, and 3 to each of c1 and c2. The loop runs while the right subject is
         * not past the left object.
         */
        State cross(SkippingIterator<BinaryCount> thePOIterator, SkippingIterator<Quad> theSPOIterator) {

            do {
                long aRightProperty = mCurrentRight.getY();
                // The count is narrowed to int, and the cardinality is an int as well.
                int aLeftCount = (int) mCurrentLeft.getCount();

                mChainCardinality += aLeftCount;
                if (mPropertyCounts == null) {
                    mPropertyCounts = new LongLongScatterMap(32);
                }

                mPropertyCounts.putOrAdd(aRightProperty, aLeftCount, aLeftCount);

                if (mChainEndSketch == null) {
                    // End nodes go into a SmallOptimizedMultiset built from a CountMedianMinSketch
                    // factory, with 128 as its size argument.
                    mChainEndSketch = new SmallOptimizedMultiset<>(CountMedianMinSketch::createDefault, 128);
                }

                mChainEndSketch.add(mCurrentRight.getZ(), aLeftCount);

                // check the next right value for the same objects
                if (!theSPOIterator.hasNext()) { //there are no more, so reset the right iterator and start over
                    return endCross(thePOIterator, theSPOIterator);
                }
                mCurrentRight = theSPOIterator.next();
            } while (mLeftTransformer.getY(mCurrentLeft) >= mCurrentRight.getX());

            return endCross(thePOIterator, theSPOIterator);
        }

        /**
         * Ends one cross: it advances the left scan and reports the previous property if the scan
         * left it or ended. It rewinds SPO when the new object is not beyond the right head, then
         * clears the right head so MOVE seeks again.
         */
        State endCross(SkippingIterator<BinaryCount> thePOSIterator, SkippingIterator<Quad> theSPOIterator) {
            long aPreviousLeftProperty = getCurrentLeftProperty();

            // advance POS
            if (nextLeftQuad(thePOSIterator) == State.DONE) {
                report(aPreviousLeftProperty);
                return State.DONE;
            }

            // reset the right cursor if the left object value is equal to the current right subject value
            long aNextObject = mLeftTransformer.getY(mCurrentLeft);
            long aRightSubject = mCurrentRight.getX();

            // if the property has changed, we need to report (this can be called by nextLeftQuad)
            if (getCurrentLeftProperty() > aPreviousLeftProperty) {
                report(aPreviousLeftProperty);
            }

            // Within a property objects ascend, so only an object at or before the current right
            // subject needs the rewind.
            if (aNextObject <= aRightSubject) {
                resetRight(theSPOIterator);
            }

            // trigger the next move
            mCurrentRight = null;

            return State.MOVE;
        }


        /**
         * Each state method returns the next state. On cancellation the loop returns without
         * reporting the property in progress.
         */
        void compute(SkippingIterator<BinaryCount> thePOIterator, SkippingIterator<Quad> theSPOIterator, CancelCheck theCancel) {
            while (!theCancel.isCancelled()) {
                switch (mState) {
                    case INIT:
                        mState = initLeft(thePOIterator);
                        break;
                    case MOVE:
                        mState = move(thePOIterator, theSPOIterator);//objects to POS
                        break;
                    case CROSS:
                        mState = cross(thePOIterator, theSPOIterator);//cross product objects
                        break;
                    case DONE:
                        // Reports whatever the current property has gathered; after an earlier
                        // report this calls no listener but still adds a progress step.
                        report(getCurrentLeftProperty());
                        return;
                }
            }
        }
    }

    /**
     * Restricts the lookup to the property ids from mPropertyIterator by overriding each left-side
     * advance, so the PO scan moves past properties not in that stream.
     */
    private static class FilteredChainComputation extends LookupBasedComputation {

        final SkippingLongIterator mPropertyIterator;

        FilteredChainComputation(PropertyFinishedListener theListener,
                                 SkippingLongIterator thePropertyIterator,
                                 ProgressReporter theMonitor,
                                 int theProgressStep) {
            super(theListener, theMonitor, theProgressStep);
            mPropertyIterator = thePropertyIterator;
        }

        /**
         * Skip the left iterator into the next property we are interested in initializing
         */
        State skipToNext(SkippingIterator<BinaryCount> thePOIterator) {
            // Alternates between the two sorted streams. It takes a wanted property, seeks the PO
            // scan to its first entry and accepts when the property matches; otherwise it asks the
            // stream for the next wanted id at or after the property it landed on. Example: with
            // wanted 4, 9 and PO properties 6, 9, the seek to 4 lands on 6, skipTo(6) gives 9, and
            // the seek to 9 matches.
            long aNext;
            if (mCurrentLeft == null) {
                if (!mPropertyIterator.hasNext()) {
                    return State.DONE;
                }
                aNext = mPropertyIterator.next();
            }
            else {
                // Long.MIN_VALUE marks an exhausted property stream.
                aNext = mPropertyIterator.skipTo(getCurrentLeftProperty()) ? mPropertyIterator.next() : Long.MIN_VALUE;
            }

            while (aNext != Long.MIN_VALUE) {
                // No PO entry at or after that property remains, so nothing is left to compute.
                if (!thePOIterator.skipTo(BinaryCounts.create(aNext, 0, 0))) {
                    mCurrentLeft = null;
                    return State.DONE;
                }
                mCurrentLeft = thePOIterator.next();
                if (mLeftTransformer.getX(mCurrentLeft) == aNext) {
                    return State.MOVE;
                }
                aNext = mPropertyIterator.skipTo(getCurrentLeftProperty()) ? mPropertyIterator.next() : Long.MIN_VALUE;
            }

            return State.DONE;
        }

        @Override
        State initLeft(SkippingIterator<BinaryCount> thePOIterator) {
            // Starts at the first wanted property instead of the scan's first entry.
            return skipToNext(thePOIterator);
        }

        @Override
        State nextLeftProperty(SkippingIterator<BinaryCount> thePOIterator) {
            // Chooses the next wanted property instead of property + 1.
            return skipToNext(thePOIterator);
        }

        @Override
        State nextLeftQuad(SkippingIterator<BinaryCount> thePOIterator) {
            // Steps one entry. If that crosses into another property, it skips on to the next
            // wanted one, which endCross then treats as a property change and reports.
            if (!thePOIterator.hasNext()) {
                return State.DONE;
            }

            // next of the left iterator
            long aPreviousProperty = getCurrentLeftProperty();
            mCurrentLeft =  thePOIterator.next();

            // confirm that I am still on the correct predicate; if not then we need to skip
            // to the next one we care about

            if (getCurrentLeftProperty() == aPreviousProperty) {
                return State.MOVE;
            }

            return skipToNext(thePOIterator);
        }

        @Override
        State skipLeft(SkippingIterator<BinaryCount> thePOSIterator) {
            // The same seek as the base version, but landing in a later property goes through
            // skipToNext so that unwanted properties are passed over.
            final BinaryCount aSkipTarget = BinaryCounts.create(getCurrentLeftProperty(), mCurrentRight.getX(), 0);
            long aPreviousLeftProperty = mLeftTransformer.getX(mCurrentLeft);
            if (thePOSIterator.skipTo(aSkipTarget)) {
                mCurrentLeft = thePOSIterator.next();
                if (getCurrentLeftProperty() > aPreviousLeftProperty) {
                    State aNextState = skipToNext(thePOSIterator);
                    if (aNextState == State.DONE) {
                        // When no wanted property remains, the property just left is reported
                        // here, because move returns DONE at once without reporting.
                        report(aPreviousLeftProperty);
                    }
                    return aNextState;
                }
                return State.MOVE;
            }
            // The seek ran off the end; the current property is still unreported, and compute's
            // DONE state reports it.
            return State.DONE;
        }
    }

}
