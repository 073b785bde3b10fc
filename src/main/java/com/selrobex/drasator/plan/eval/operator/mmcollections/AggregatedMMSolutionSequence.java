/*
 * Groups and aggregates solutions held in an external-memory aggregator and reads the results back
 * as a solution sequence. The nested builder takes solutions one at a time. When every aggregate
 * is fixed-size and the first solution's inlined literals have suitable datatypes, it prefixes
 * each solution with a buffer of partial results for a combined functor. The built sequence then
 * reads the aggregator's tape in one of three ways: with no aggregates it decodes the group keys;
 * otherwise it uses an AggregatingFunctorIterator or a plain AggregatingIterator. The sequence
 * closes the aggregates and the aggregator only when the builder passed ownership through a
 * closeable build.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections;

import com.carrotsearch.hppc.ObjectIntMap;
import com.carrotsearch.hppc.cursors.ObjectCursor;
import com.carrotsearch.hppc.cursors.ObjectIntCursor;
import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.unsafe.UnsafeUtil;
import com.selrobex.memory.accessor.MemoryAccessor;
import com.selrobex.memory.memoryblock.ByteArrayMemoryAccessor;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.memoryblock.UnsafeByteArrayMemoryAccessor;
import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.TapeIterator;
import com.selrobex.memory.structure.impl.aggregator.AggregationPolicy;
import com.selrobex.memory.structure.impl.aggregator.DefaultAggregator;
import com.selrobex.memory.structure.impl.aggregator.functor.Functor;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.aggregates.Aggregates;
import com.selrobex.drasator.plan.aggregates.FixedSizeValueAggregate;
import com.selrobex.drasator.plan.aggregates.MathUtils;
import com.selrobex.drasator.plan.eval.operator.AggregatedSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.DistinctLongsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.DistinctSolutionsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionSequences;
import com.selrobex.drasator.plan.eval.operator.impl.AggregatingFunctorIterator;
import com.selrobex.drasator.plan.eval.operator.impl.AggregatingIterator;
import com.selrobex.drasator.plan.eval.operator.impl.LeanSolutionFactory;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.AbstractIterator;

/**
 * Read-only view over a filled DefaultAggregator; it may be iterated more than once only when
 * built with reuse enabled.
 */
public final class AggregatedMMSolutionSequence implements AggregatedSolutionSequence {

    private static final Logger LOGGER = LoggerFactory.getLogger(AggregatedMMSolutionSequence.class);

    /**
     * Read once at class load; setting the system property to false turns off the functor path for
     * every builder.
     */
    private final static boolean FUNCTORS = SystemUtil.getPropertyAsBoolean("com.drasator.query.aggregation.functors", true);

    private final DefaultAggregator mAggregator;

    private final LeanSolutionFactory mSolutionFactory;

    private boolean mClosed = false;

    /**
     * Count of solutions added to the builder, not the count of groups, so it is at least the
     * number of rows the iterators emit.
     */
    private final long mSizeBound;

    /**
     * Whether the sequence may be iterated more than once.
     */
    private final boolean mReuse;

    /**
     * This flag is needed to throw an exception
     * that a sequence has been already iterated and cannot be reused.
     */
    private boolean mIterated = false;

    private final int[] mGroupVars;

    private final ObjectIntMap<Aggregate> mAggregates;

    private final MappingDictionary mDictionary;

    /**
     * True only when the builder set a secondary aggregation policy; the aggregator's tape then
     * already holds zero-length separator elements, so the grouping iterator does not insert its
     * own.
     */
    private final boolean mAggSeparators;

    /**
     * A single blank solution whose identity marks a group boundary in the stream given to
     * AggregatingIterator.
     */
    private final Solution mSeparator;

    /**
     * Non-null only when the builder inlined partial results; it selects the functor iterator in
     * iterator().
     */
    private final Functor mPrimaryFunctor;

    /**
     * False for flyweight builds, where the builder keeps ownership of the aggregator and
     * aggregates and close() leaves them alone.
     */
    private final boolean mCloseAggregator;

    /**
     * Opened iterator
     */
    private CloseableIterator<Solution> mIterator;

    /**
     * Only the fixed-size aggregates, in the same order the builder used when writing their inline
     * slots, so the functor iterator can read each slot back by position.
     */
    private final FixedSizeValueAggregate[] mFixedSizeAggregates;

    private AggregatedMMSolutionSequence(final DefaultAggregator theAggregator,
                                          final SolutionFactory<?> theFactory,
                                          final int[] theGroupVars,
                                          final ObjectIntMap<Aggregate> theAggregates,
                                          final MappingDictionary theDictionary,
                                          final long theSizeBound,
                                          final boolean theSecondaryAggregation,
                                          final boolean theReuse,
                                          final Functor thePrimaryFunctor,
                                          final FixedSizeValueAggregate[] theFixedSizeAggregates,
                                          final boolean theCloseAggregator) {
        LOGGER.debug("Creating a sequence {}", getClass());
        mReuse = theReuse;
        mAggregator = theAggregator;
        // The separator below is made from the original factory, while output solutions come from
        // the lean copy.
        mSolutionFactory = LeanSolutionFactory.copyIfDifferent(theFactory);
        mGroupVars = theGroupVars;
        mAggregates = theAggregates;
        mDictionary = theDictionary;
        mSizeBound = theSizeBound;
        mSeparator = theFactory.newSolution();
        mPrimaryFunctor = thePrimaryFunctor;

        mCloseAggregator = theCloseAggregator;

        mAggSeparators = theSecondaryAggregation;

        mFixedSizeAggregates = theFixedSizeAggregates;
    }

    /**
     * Copies the dictionary ids of the group variables into theTarget in mGroupVars order;
     * theTarget must be at least mGroupVars.length long.
     */
    private void copyGroupVars(final Solution theNext, final long[] theTarget) {
        for (int i = 0; i < mGroupVars.length; ++i) {
            theTarget[i] = theNext.get(mGroupVars[i]);
        }
    }

    /**
     * Used when there are no aggregates, where the aggregator keeps only unique keys, so each tape
     * element becomes one output row holding the group variables.
     */
    private Iterator<Solution> noAggregationIterator(final SolutionIO<Solution> theIO) {
        return new CloseableIterator.AbstractCloseableIterator<Solution>() {
            private final TapeIterator<?> mCursor = mAggregator.getTapeIterator(mReuse);

            // The same target solution is refilled on every call, so a caller that keeps a
            // returned solution past the next call must copy it.
            private final Solution mTarget = mSolutionFactory.newSolution();

            @Override
            protected Solution computeNext() {
                if (mCursor.hasNext()) {
                    TapeElementInput aData = mCursor.next();
                    try {
                        // Rewinds the element so decoding always starts at its first byte.
                        aData.setPosition(0);
                        theIO.writeTo(aData, mTarget, mGroupVars);
                    } catch (IOException theE) {
                        throw new OperatorException(theE);
                    }
                    return mTarget;
                }
                return endOfData();
            }

            @Override
            public void close() throws RuntimeException {
                Disposables.markReleased(this);
                mCursor.dispose();
            }
        };
    }

    @Nonnull
    @Override
    public CloseableIterator<Solution> iterator() {
        // A second call fails with IllegalArgumentException unless reuse was requested at build
        // time.
        Preconditions.checkArgument(!mIterated || mReuse, "The aggregated solution sequence is not reusable");

        LOGGER.trace("Requesting iterator for an aggregated solution sequence");

        SolutionIO<Solution> aIO = mSolutionFactory.getSolutionIO();

        // With no aggregates only the group keys are emitted and no aggregate iterator is built.
        if (mAggregates.isEmpty()) {
            mIterator = (CloseableIterator<Solution>) noAggregationIterator(aIO);
            return mIterator;
        }

        // Only the most recently opened iterator is held, and close() closes only that one.
        mIterator = mPrimaryFunctor == null ? getNonFunctorIterator(aIO) : getFunctorIterator(aIO);
        return mIterator;
    }

    /**
     * Turns the sorted tape into a stream in which a separator solution follows each group, then
     * wraps it in an AggregatingIterator that folds each run into one result row.
     */
    private CloseableIterator<Solution> getNonFunctorIterator(SolutionIO<Solution> theIO) {
        CloseableIterator<Solution> aGroupedSolutions = new CloseableIterator.AbstractCloseableIterator<Solution>() {
            private final TapeIterator<?> mCursor = mAggregator.getTapeIterator(mReuse);
            private final long[] mPrevGroupVars = new long[mGroupVars.length];
            private Solution mPrevious = null;
            private boolean mFirst = true;

            @Override
            protected Solution computeNext() {
                // A solution held back while a synthetic separator was returned is emitted on the
                // next call, so no input solution is lost.
                if (mPrevious != null) {
                    Solution aResult = mPrevious;
                    mPrevious = null;
                    return aResult;
                }

                if (mCursor.hasNext()) {
                    final TapeElementInput aData = mCursor.next();

                    // A zero-length element is a separator written by the aggregator itself and is
                    // passed through unchanged.
                    if (aData.getElementLength() == 0) {
                        return mSeparator;
                    }

                    final Solution aNext = theIO.getElement(aData);
                    // The first solution only records its group keys. A later key change records
                    // the new keys and, without aggregator separators, returns a separator first.
                    // For keys A, A, B the stream is A1, A2, separator, B1.
                    if (!sameGroup(aNext) || mFirst) {
                        copyGroupVars(aNext, mPrevGroupVars);
                        // When the aggregator supplies its own separators none is added here, but
                        // mFirst is still cleared.
                        if (!mAggSeparators && !mFirst) {
                            mPrevious = aNext;
                            return mSeparator;
                        }
                        mFirst = false;
                    }
                    return aNext;
                }
                return endOfData();
            }

            @Override
            public void close() throws RuntimeException {
                Disposables.markReleased(this);
                LOGGER.trace("Closing aggregator's iterator");
                mCursor.dispose();
            }

            private boolean sameGroup(final Solution theNext) {
                for (int i = 0; i < mGroupVars.length; ++i) {
                    if (theNext.get(mGroupVars[i]) != mPrevGroupVars[i]) {
                        return false;
                    }
                }
                return true;
            }
        };
        mIterated = true;

        // The wrapper receives the same separator instance so it can recognise group ends by
        // identity.
        return new AggregatingIterator(aGroupedSolutions, mSeparator, mSolutionFactory, mAggregates, mGroupVars, mDictionary);
    }

    /**
     * Each tape element already carries the partial results written by
     * serializeInitialAggregationResults, so the functor iterator decodes them using the
     * fixed-size aggregates.
     */
    private CloseableIterator<Solution> getFunctorIterator(SolutionIO<Solution> theIO) {

        mIterated = true;

        return new AggregatingFunctorIterator(theIO, mAggregator.getTapeIterator(mReuse), mSolutionFactory, mAggregates, mFixedSizeAggregates, mGroupVars, mDictionary);
    }

    @Override
    public boolean isEmpty() {
        // Empty exactly when no solution was added; a builder with zero solutions returns the
        // shared empty sequence instead of this class.
        return mSizeBound == 0;
    }

    @Override
    public long size() {
        return mSizeBound;
    }

    /**
     * Calling it again only re-marks the object released; the mClosed guard keeps resources from
     * being closed twice.
     */
    @Override
    public void close() {
        Disposables.markReleased(this);

        if (!mClosed) {
            LOGGER.debug("Disposing of a sequence {}", getClass());
            final AutoCloser closer = AutoCloser.create();

            mClosed = true;

            if (mIterator != null) {
                closer.register(mIterator);
            }

            // The aggregates are registered before the aggregator's dispose, and AutoCloser runs
            // every registered close even when an earlier one throws.
            if (mCloseAggregator) {
                scheduleClosure(mAggregates, closer);
                closer.register(mAggregator::dispose);
            }

            closer.close();

            mIterator = null;
        }
    }

    /**
     * Returns a factory that takes an operation tracker and creates a builder. The distinct
     * filters shared by all aggregates are made once here.
     */
    public static AggregatedSolutionSequence.AggregatedFactory factory(final int theSpillingBufferSize,
                                                                       final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                                                                       final MemoryContext theMemoryContext,
                                                                       final SolutionFactory<?> theFactory,
                                                                       final int[] theGroupByVars,
                                                                       final Map<Integer, Aggregate> theAggregates,
                                                                       final MappingDictionary theDictionary,
                                                                       final SortType theSortType,
                                                                       final boolean theReIterable,
                                                                       final long theEstimateKeysCount,
                                                                       final long theEstimatedValuesCount) {

        // The values estimate is narrowed to int for both filter factories, so estimates above
        // Integer.MAX_VALUE do not keep their value.
        DistinctLongsFilterFactory aLongsFilterFactory = MMSingleLongSolutionSet.longSetFactory(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, (int) theEstimatedValuesCount);
        DistinctSolutionsFilterFactory aSolnFilterFactory = MMSolutionSet.filterFactory(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theFactory, (int) theEstimatedValuesCount);

        // Aggregates.init turns the map into the aggregate-to-int map used throughout, wiring in
        // the sort type and distinct filters.
        return theTracker -> new AggregatedBuilder(theFactory, theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theTracker, theGroupByVars, Aggregates.init(theAggregates, theSortType, aLongsFilterFactory, aSolnFilterFactory), theDictionary, theReIterable, theEstimateKeysCount, theEstimatedValuesCount);
    }

    /**
     * Registers every aggregate key with the closer so each one is closed when the closer runs.
     */
    private static void scheduleClosure(ObjectIntMap<Aggregate> aggregates, AutoCloser closer) {
        for (ObjectCursor<Aggregate> cursor : aggregates.keys()) {
            closer.register(cursor.value);
        }
    }

    /**
     * Feeds solutions into a DefaultAggregator sorted by the group variables and decides on the
     * first solution whether to inline partial aggregation results for a functor.
     */
    private static final class AggregatedBuilder extends AbstractBuilder<DefaultAggregator> implements AggregatedSolutionSequence.AggregatedBuilder {
        private final SolutionFactory<?> mSolutionFactory;

        private final int[] mGroupVars;

        private final MemoryAccessor mAggregationResultsAccessor;

        private final CombinedByteReader mCombinedByteReader;

        private final FixedSizeValueAggregate[] mFixedSizeAggregates;

        /**
         * Scratch result reused by MathUtils.getLongValue for every inlined literal, so no object
         * is allocated per aggregate.
         */
        private final FixedSizeValueAggregate.PartialResult mValueOrError = new FixedSizeValueAggregate.PartialResult();

        private final ObjectIntMap<Aggregate> mAggregates;

        private final MappingDictionary mDictionary;

        private final boolean mReuse;

        private final Comparator mComparator;

        private AggregationPolicy mSKPolicy = null;

        /**
         * Bytes used by the long value slots, one per aggregate; the type ids start at this
         * offset.
         */
        private final int mInlinedDataSlotSize;

        private final long mEstimatedKeysCount;

        private final long mEstimatedValuesCount;

        /**
         * True when any fixed-size aggregate needs the solution's multiplicity, which adds a
         * trailing long to each inline buffer.
         */
        private final boolean mRequireCount;

        private Functor mPrimaryFunctor = null;

        private final ValueSolution mValueSolution;

        AggregatedBuilder(final SolutionFactory<?> theSolutionFactory,
                          final int theSpillingBufferSize,
                          final MemoryContext theMemoryContext,
                          final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                          final OperationTracker theTracker,
                          final int[] theGroupVars,
                          final ObjectIntMap<Aggregate> theAggregates,
                          final MappingDictionary theDictionary,
                          final boolean theReuse,
                          final long theEstimateKeysCount,
                          final long theEstimatedValuesCount) {
            super(theSolutionFactory.getSolutionIO(), theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theTracker);
            mSolutionFactory = theSolutionFactory;
            mGroupVars = theGroupVars;
            mAggregates = theAggregates;
            mDictionary = theDictionary;
            mReuse = theReuse;
            mValueSolution = new ValueSolution();

            // Solutions are ordered and grouped by all group variables together, which keeps each
            // group contiguous on the tape.
            mComparator = SolutionComparators.multiKey(mGroupVars, mSolutionIO);
            mEstimatedKeysCount = theEstimateKeysCount;
            mEstimatedValuesCount = theEstimatedValuesCount;
            // For three aggregates the slots take 24 bytes, the type ids 12 more starting at
            // offset 24, and the multiplicity 8 more, giving a 44-byte buffer.
            mInlinedDataSlotSize = mAggregates.size() * Long.BYTES;
            // layout: one long value per aggregate, then one int datatype id per aggregate, then a long multiplicity
            byte[] buffer = new byte[mInlinedDataSlotSize + mAggregates.size() * Integer.BYTES + Long.BYTES];
            // Both accessors wrap the same buffer; the Unsafe one is used only when Unsafe is
            // available.
            mAggregationResultsAccessor = UnsafeUtil.UNSAFE_AVAILABLE ? new UnsafeByteArrayMemoryAccessor(buffer) : new ByteArrayMemoryAccessor(buffer);
            mCombinedByteReader = new CombinedByteReader(mAggregationResultsAccessor, buffer.length);
            List<FixedSizeValueAggregate> aFixedSizeValueAggregates = new ArrayList<>(mAggregates.size());
            boolean reqCount = false;
            // Collects fixed-size aggregates in map iteration order, which later fixes each one's
            // slot position.
            for (ObjectIntCursor<Aggregate> aAggregateCursor : mAggregates) {
                if (aAggregateCursor.key instanceof FixedSizeValueAggregate) {
                    aFixedSizeValueAggregates.add((FixedSizeValueAggregate) aAggregateCursor.key);
                    reqCount |= ((FixedSizeValueAggregate) aAggregateCursor.key).requireCount();
                }
            }
            mFixedSizeAggregates = aFixedSizeValueAggregates.toArray(new FixedSizeValueAggregate[0]);
            mRequireCount = reqCount;
        }

        /**
         * Creates the aggregator, presized when a positive key estimate exists, configures it, and
         * must call createAggregator last, after every setting.
         */
        @Override
        DefaultAggregator initSequence(int theSpillingBufferSize,
                                       MemoryContext theMemoryContext,
                                       OperationTracker theOperationTracker) {
            // Both estimates are narrowed to int for the presized constructor.
            mSequence = mEstimatedKeysCount <= 0
                    ? new DefaultAggregator(theSpillingBufferSize, theMemoryContext, mComparator, theOperationTracker)
                    : new DefaultAggregator(theSpillingBufferSize, theMemoryContext, mComparator, (int) mEstimatedKeysCount, (int) mEstimatedValuesCount, theOperationTracker);
            // Leaves the secondary policy null, so with this code the functor branch below is the
            // one that can apply.
            analyzeAggregates();

            if (mSKPolicy != null) {
                mSequence.setSecondaryAggregationPolicy(mSKPolicy);
            } else if (mPrimaryFunctor != null) {
                mSequence.setFunctor(mPrimaryFunctor, 0);
            }

            // With no aggregates only distinct keys are kept, which noAggregationIterator relies
            // on.
            if (mAggregates.isEmpty()) {
                mSequence.aggregateUniqueKeys(true);
            }

            mSequence.createAggregator();

            return mSequence;
        }

        private void analyzeAggregates() {
            mSKPolicy = null;
        }

        /**
         * False for an empty map; true only when every aggregate reports fixed size.
         */
        private boolean containsOnlyFunctorApplied() {
            if (mAggregates.isEmpty()) return false;
            for (ObjectIntCursor<Aggregate> aAggregate : mAggregates) {
                if (!aAggregate.key.isFixedSizeAggregate()) {
                    return false;
                }
            }
            return true;
        }

        private boolean useFunctor() {
            return FUNCTORS && containsOnlyFunctorApplied();
        }

        /**
         * Returns null when functors are disabled or any aggregate is not fixed-size.
         */
        private Functor getFunctor() {
            if (!useFunctor()) {
                return null;
            }
            LOGGER.trace("Using a functor for counting solutions");
            return new CombinedFunctor(mFixedSizeAggregates, mSolutionIO, mSpillingBufferSize);
        }

        /**
         * Decides from the first solution alone. If any aggregate's inlinable value is a
         * non-literal or a literal of an unsuitable datatype, the functor is dropped and the whole
         * build stores plain solutions. Error values do not block the functor.
         */
        private void initFunctor(Solution theSolution) {
            mValueSolution.set(theSolution, mDictionary);
            for (FixedSizeValueAggregate aAggregate : mFixedSizeAggregates) {
                ValueOrError aValueOrError = aAggregate.getLiteralToInline(mValueSolution);
                if (!aValueOrError.isError()) {
                    Value aValue = aValueOrError.value();
                    if (aValue instanceof Literal) {
                        Literal aLiteral = (Literal) aValue;
                        if (!aAggregate.isAppropriateDataType(aLiteral.datatype())) {
                            mPrimaryFunctor = null;
                            return;
                        }
                    } else {
                        mPrimaryFunctor = null;
                        return;
                    }
                }
            }

            // The functor is registered on the aggregator only after the check passes.
            mPrimaryFunctor = getFunctor();
            mSequence.setFunctor(mPrimaryFunctor, 0L);
        }

        /**
         * Fills the shared buffer for one solution. Aggregate i writes its long at i*8 and its
         * datatype id at slot size + i*4. An error or non-literal writes only type -1 and leaves
         * its long slot unchanged. The optional multiplicity follows the last type id.
         */
        private void serializeInitialAggregationResults(Solution theSolution) {
            int aPosition = 0;
            mValueSolution.set(theSolution, mDictionary);
            for (FixedSizeValueAggregate aAggregate : mFixedSizeAggregates) {
                // The shift by 2 gives position times 4, the byte offset of this aggregate's int
                // type id.
                int aTypePosition = Utilities.multiplyIntPowerOfTwoAsInt(aPosition, 2);
                ValueOrError aValueOrError = aAggregate.getLiteralToInline(mValueSolution);
                // A -1 type id marks a missing value so the functor can tell it apart from a real
                // zero.
                if (aValueOrError.isError()) {
                    mAggregationResultsAccessor.putInt(mInlinedDataSlotSize + aTypePosition, -1);
                    ++aPosition;
                } else {
                    Value aValue = aValueOrError.value();
                    if (aValue instanceof Literal) {
                        Literal aLiteral = (Literal) aValue;
                        FixedSizeValueAggregate.PartialResult aLongValue = MathUtils.getLongValue(aLiteral, mValueOrError);
                        if (aLongValue.isError()) {
                            mAggregationResultsAccessor.putInt(mInlinedDataSlotSize + aTypePosition, -1);
                            ++aPosition;
                        } else {
                            // The shift by 3 gives position times 8; with three aggregates the
                            // second value goes at offset 8.
                            long aLongOffset = Utilities.multiplyLongPowerOfTwoAsLong(aPosition, 3);
                            mAggregationResultsAccessor.putLong(aLongOffset, aLongValue.mValue);
                            mAggregationResultsAccessor.putInt(mInlinedDataSlotSize + aTypePosition, aLiteral.datatype().getId());
                            ++aPosition;
                        }
                    } else {
                        mAggregationResultsAccessor.putInt(mInlinedDataSlotSize + aTypePosition, -1);
                        ++aPosition;
                    }
                }
            }
            // With three aggregates the multiplicity goes at 24 + 3*4 = 36, the last 8 bytes of
            // the buffer.
            if (mRequireCount) {
                long multPos = mInlinedDataSlotSize + Utilities.multiplyIntPowerOfTwoAsInt(aPosition, 2);
                mAggregationResultsAccessor.putLong(multPos, theSolution.getMultiplicity());
            }
        }

        @Override
        void disposeSequence() {
            if (mSequence != null) {
                mSequence.dispose();
            }
        }

        /**
         * mSize is 0 only before the first add (or after reset), so the functor check runs once
         * per fill.
         */
        @Override
        protected void addSolution(final Solution theSolution) throws IOException {
            if (mSize == 0 && useFunctor()) {
                initFunctor(theSolution);
            }
            // Functor mode writes the inline buffer first and gives the combined reader the same
            // solution's bytes, so both are stored as one tape element.
            if (mPrimaryFunctor != null) {
                serializeInitialAggregationResults(theSolution);
                mCombinedByteReader.setSourceByteReader(mSolutionIO.getReader(theSolution));
                mCombinedByteReader.setPosition(0);
                // The buffer and reader are reused, so put must consume them before the next
                // addSolution overwrites them.
                add(mCombinedByteReader);
            } else {
                add(mSolutionIO.getReader(theSolution));
            }
        }

        @Override
        void add(ByteReader theSolution) throws IOException {
            mSequence.put(theSolution);
        }

        /**
         * Returns the empty sequence when no aggregator was created or no solution was added;
         * otherwise theCloseable decides whether the sequence owns the aggregator and aggregates.
         */
        private SolutionSequence build(boolean theCloseable) {
            return mSequence == null || mSize == 0
                    ? SolutionSequences.empty()
                    : new AggregatedMMSolutionSequence(mSequence, mSolutionFactory, mGroupVars, mAggregates, mDictionary, mSize, mSKPolicy != null, mReuse, mPrimaryFunctor, mFixedSizeAggregates, theCloseable);
        }

        /**
         * preBuild runs first, and the returned sequence takes over closing the aggregator and
         * aggregates.
         */
        @Override
        public SolutionSequence build() throws OperatorException {
            preBuild();
            return build(true);
        }

        /**
         * Skips preBuild and keeps ownership in the builder, so the builder's close still releases
         * the resources.
         */
        @Override
        public SolutionSequence buildFlyweight() {
            return build(false);
        }

        /**
         * Only frees resources when nothing was built, since a built closeable sequence then owns
         * them.
         */
        @Override
        public void close() throws OperatorException {
            if (!mBuilt) {
                LOGGER.trace("Closing aggregated builder");
                AutoCloser closer = AutoCloser.create();
                scheduleClosure(mAggregates, closer);
                closer.register(this::disposeSequence);
                closer.close();
                mSequence = null;
            }
        }

        /**
         * Clears the size so the next addSolution re-runs the functor check, and resets every
         * aggregate and the aggregator for refilling.
         */
        @Override
        public void reset() {
            mBuilt = false;
            mSize = 0;
            for (ObjectCursor<Aggregate> cursor : mAggregates.keys()) {
                cursor.value.reset();
            }
            if (mSequence != null) {
                LOGGER.trace("Resetting the aggregator");
                mSequence.reset();
            }
        }
    }
}
