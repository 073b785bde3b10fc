/*
 * Groups the solutions of one input operator by a set of group variable indexes and binds each
 * aggregate's result to its own output variable index, using the grouping machinery of
 * AbstractGroupOp. With no group variables, or with one group variable that is the input's single
 * sort key, the constructor replaces the caller's builder factory with a streaming builder that
 * folds every added solution into one reused output solution. An empty input with no group
 * variables still yields one solution holding what the aggregates give for zero rows, while an
 * empty input with group variables yields nothing. Copies share the same aggregate map and
 * grouping algorithm.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.carrotsearch.hppc.ObjectIntMap;
import com.carrotsearch.hppc.cursors.ObjectCursor;
import com.carrotsearch.hppc.cursors.ObjectIntCursor;
import com.carrotsearch.hppc.procedures.IntProcedure;
import com.carrotsearch.hppc.procedures.ObjectIntProcedure;
import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.collect.ResettableIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.aggregates.Aggregates;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.LazyValues;
import com.selrobex.drasator.plan.eval.operator.AggregatedSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.BindsVariables;
import com.selrobex.drasator.plan.eval.operator.DistinctLongsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.DistinctSolutionsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionSequences;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;

import java.util.Map;
import java.util.Set;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * <p>Implementation of the {@code GROUP BY group(Cx+) aggregates(E(?var)+)} where Cx is a vector of column to group by, E is an aggregation function, and ?var is a variable. It uses the groupify algorithm</p>
 */
public final class GroupOp extends AbstractGroupOp<AggregatedSolutionSequence.AggregatedBuilder> implements BindsVariables {

    /**
     * The aggregation functions to compute for each group.
     */
    private final Map<Integer, Aggregate> mAggregates;

    /**
     * The builder factory is chosen by a static helper inside the super call, because the
     * superclass needs it before any field of this class is set.
     */
    public GroupOp(ExecutionContext theContext, Operator theOp, Set<Integer> theGroupVarIndexes, Map<Integer, Aggregate> theAggregates, SortType theSortType, AggregatedSolutionSequence.AggregatedFactory theBuilderFactory, DistinctSolutionsFilterFactory theDistinctSolutionsFilterFactory, DistinctLongsFilterFactory theDistinctLongsFilterFactory) {
        super(theContext, theOp, getAggregatedSequenceBuilderFactory(theOp, theGroupVarIndexes, theAggregates, theContext, theBuilderFactory, theDistinctSolutionsFilterFactory, theDistinctLongsFilterFactory), theGroupVarIndexes, theSortType);

        mAggregates = theAggregates;
    }

    /**
     * Used only by copyForArgument, so that a copy reuses the existing grouping algorithm instead
     * of building a new one from a factory.
     */
    private GroupOp(ExecutionContext theContext, Operator theOp, Set<Integer> theGroupVarIndexes, Map<Integer, Aggregate> theAggregates, SortType theSortType, GroupifyAlgorithm<Operator> theGroupAlgo) {
        super(theContext, theOp, theGroupVarIndexes, theSortType, theGroupAlgo);

        mAggregates = theAggregates;
    }

    @Override
    public LazyValues mayGenerateLazyValues() {
        return LazyValues.No;
    }

    /**
     * Only the aggregate output indexes are bound here; getVars adds the group variables on top of
     * these.
     */
    @Override
    public Set<Integer> getBoundVars() {
        return mAggregates.keySet();
    }

    @Override
    public AbstractUnaryOperator copyForArgument(Operator theArg) {
        // A copy must see the same input sort order, since both the streaming shortcut and the
        // grouping algorithm were chosen for that order.
        assert mArg.getSortType().equals(theArg.getSortType());

        // The copy shares these same Aggregate instances, so their accumulated state is cleared
        // first; any partial results of this operator are lost.
        mAggregates.values().forEach(Aggregate::reset);

        return new GroupOp(mExecutionContext,
                           theArg,
                           mGroupVarIndexes,
                           mAggregates,
                           mSortType,
                           mGroupify);
    }

    private static AggregatedSolutionSequence.AggregatedFactory getAggregatedSequenceBuilderFactory(Operator theOp, Set<Integer> theGroupVarIndexes, Map<Integer, Aggregate> theAggregates, ExecutionContext theExecCxt, AggregatedSolutionSequence.AggregatedFactory theBuilderFactory, DistinctSolutionsFilterFactory theDistinctSolutionsFilterFactory, DistinctLongsFilterFactory theDistinctLongsFilterFactory) {
        SortType aOpSortType = theOp.getSortType();

        // The shortcut applies when all input falls into one group, or when the input is simply
        // sorted by the only group variable; for example, group variables {3} over input sorted on
        // key 3 qualify, but {3} over input sorted on key 4 does not.
        if (theGroupVarIndexes.isEmpty() || (theGroupVarIndexes.size() == 1 && aOpSortType.isSimpleSorted() && aOpSortType.getSingleSortKey() == theGroupVarIndexes.iterator().next())) {
            // Shortcut access to aggregate values
            return theHook -> new StreamingAggregatedSequenceBuilder(theGroupVarIndexes, Aggregates.init(theAggregates, aOpSortType, theDistinctLongsFilterFactory, theDistinctSolutionsFilterFactory), theExecCxt.getMappings(), theExecCxt.getSolutionFactory(LazyValues.No));
        }

        // Any other grouping needs the caller's general builder.
        return theBuilderFactory;
    }

    @Override
    protected ResettableIterator<Solution> buildGroups() throws OperatorException {
        // no input and no group vars still yields a single group
        if (!mArg.hasNext()) {
            // For example, COUNT with no GROUP BY over no rows still returns one row, whereas
            // grouping by ?x over no rows returns none.
            return mGroupVarIndexes.isEmpty() ? buildEmptyGroup() : SkippingIterators.emptyIterator();
        } else {
            return super.buildGroups();
        }
    }

    /**
     * The aggregates are read without ever having been fed a solution, so each yields its
     * empty-input value; an aggregate that reports an error leaves its variable unset in the
     * output.
     */
    private ResettableIterator<Solution> buildEmptyGroup() throws OperatorException {
        SolutionFactory<?> aFactory = getExecutionContext().getSolutionFactory().variables(mAggregates.keySet());
        Solution aOutput = aFactory.variables(mAggregates.keySet()).newSolution();

        MappingDictionary aMappings = getMappings();

        mAggregates.forEach((theVar, theAgg) -> {
            ValueOrError aResult = theAgg.get();
            if (!aResult.isError()) {
                // The solution stores whatever the mapping dictionary returns when the value is
                // added, not the raw value.
                aOutput.set(theVar, aMappings.add(aResult.value()));
            }
        });

        // The comparator treats every pair as equal, which is enough for a sequence of exactly one
        // element.
        return SkippingIterators.singletonIterator(aOutput, (s1, s2) -> 0);
    }

    @Override
    protected String render() {
        StringBuilder aArgs = new StringBuilder();

        if (!mGroupVarIndexes.isEmpty()) {
            // With group variables {1, 2} and aggregates {5 -> a}, render gives "by=[1, 2]
            // aggregates=[5 as a]", where a is the aggregate's own string form.
            aArgs.append("by=[").append(Joiner.on(", ").join(mGroupVarIndexes)).append("]");
        }

        if (!mAggregates.isEmpty()) {
            aArgs.append(" aggregates=[").append(Joiner.on(", ").withKeyValueSeparator(" as ").join(mAggregates)).append("]");
        }

        // The trim drops the leading space of the aggregates part when there are no group
        // variables.
        return aArgs.toString().trim();
    }

    @Override
    public Set<Integer> getVars() {
        return Sets.union(getGroupVars(), mAggregates.keySet());
    }


    /**
     * Builds at most one output solution per group; mInitNeeded is true while no solution has been
     * added since creation or since the last build.
     */
    private static final class StreamingAggregatedSequenceBuilder implements AggregatedSolutionSequence.AggregatedBuilder {

        private final Solution mAggSolution;
        private final int mGroupVar;
        private final ValueSolution mValueSolution = new ValueSolution();
        private final ObjectIntMap<Aggregate> mAggregates;
        private final MappingDictionary mDictionary;

        private boolean mInitNeeded = true;

        StreamingAggregatedSequenceBuilder(Set<Integer> theGroupVarIndexes, ObjectIntMap<Aggregate> theAggregates, MappingDictionary theDictionary, SolutionFactory<?> theSolutionFactory) {
            // -1 marks the case with no group variable, so add never copies a group value.
            mGroupVar = theGroupVarIndexes.isEmpty() ? -1 : theGroupVarIndexes.iterator().next();

            Set<Integer> aggVars = Sets.newHashSet();
            // The map's int values are the aggregates' output variable indexes, so the output
            // solution is made with room for the group variable plus all of them.
            theAggregates.values().forEach((IntProcedure) (aggVar) -> aggVars.add(aggVar));
            mAggSolution = theSolutionFactory.variables(Sets.union(theGroupVarIndexes, aggVars)).newSolution();

            mAggregates = theAggregates;
            mDictionary = theDictionary;
        }

        @Override
        public long size() {
            // The size is 1 as soon as one solution has been added, since all added solutions
            // collapse into a single group.
            return mInitNeeded ? 0 : 1;
        }

        // Stash to reuse for every next (doesn't escape)
        private final ObjectIntProcedure<Aggregate> mEvaluateSolution = (aAgg, value) -> aAgg.evaluate(mValueSolution);

        @Override
        public boolean add(Solution theSolution) throws OperatorException {
            // The group value is copied only from the first solution, which assumes every later
            // solution before build shares that value.
            if (mInitNeeded) {
                mInitNeeded = false;
                if (mGroupVar >= 0) {
                    mAggSolution.set(mGroupVar, theSolution.get(mGroupVar));
                }
            }

            // The single ValueSolution is overwritten for each input and then passed to every
            // aggregate through the stored procedure, which ignores the map's int value.
            mValueSolution.set(theSolution, mDictionary);
            mAggregates.forEach(mEvaluateSolution);
            return true;
        }

        @Override
        public SolutionSequence build() throws OperatorException {
            if (mInitNeeded) {
                return SolutionSequences.empty();
            }

            // Each aggregate's result goes into its output index, converted via the dictionary; an
            // aggregate that reports an error leaves its slot untouched.
            for (ObjectIntCursor<Aggregate> cursor : mAggregates) {
                ValueOrError aAggValue = cursor.key.get();
                if (!aAggValue.isError()) {
                    mAggSolution.setValue(cursor.value, aAggValue.value(), mDictionary);
                }
            }

            // Only the init flag is cleared here; aggregate state and the output solution are
            // cleared by reset.
            mInitNeeded = true;
            // Each build returns the same mAggSolution instance.
            return SolutionSequences.singleton(mAggSolution);
        }

        @Override
        public SolutionSequence buildFlyweight() {
            // build already returns one reused solution, so a flyweight sequence is the same
            // thing.
            return build();
        }

        @Override
        public void close() throws OperatorException {
            // Every aggregate key is registered so that all of them are closed together through
            // the AutoCloser.
            AutoCloser closer = AutoCloser.create();

            for (ObjectCursor<Aggregate> cursor : mAggregates.keys()) {
                closer.register(cursor.value);
            }

            closer.close();

        }

        @Override
        public void reset() {
            for (ObjectCursor<Aggregate> cursor : mAggregates.keys()) {
                cursor.value.reset();
            }

            // Clearing the output solution drops the group value and the aggregate values of the
            // last group.
            mAggSolution.clear();
        }
    }
}
