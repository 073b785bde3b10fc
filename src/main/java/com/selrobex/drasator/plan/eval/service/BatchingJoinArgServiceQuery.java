/*
 * Evaluates a service body against an argument operator in batches: the argument's solutions are
 * cut into batches, each batch becomes a VALUES node that scopes the body, and the service results
 * are either returned as they are or hash-joined back with the batch's solutions. evaluate runs
 * preevaluate, then either evaluates the body once when there is no argument or returns a
 * BatchingJoinArgIterator. For each batch that iterator calls evaluateBatch(context, batch,
 * varInfo), which stores the scoped body in mCurrBatchBody before the subclass's evaluateBatch
 * runs, so body() returns that batch's scoped body during the call. BatchValuesResult carries one
 * batch's VALUES node, solution table and duplicate flag from conversion to the join.
 */
package com.selrobex.drasator.plan.eval.service;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.LazyValues;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.eval.operator.impl.EmptyOp;
import com.selrobex.drasator.plan.eval.operator.impl.HashJoinOp;
import com.selrobex.drasator.plan.eval.operator.impl.IteratorOp;
import com.selrobex.drasator.plan.eval.operator.util.LinkedSolutionLookupTable;
import com.selrobex.drasator.spi.annotations.Nullable;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.function.BiPredicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * A PlanNode based service query that evaluates its body once per batch of argument
 * bindings, scoped by a VALUES node built from the batch.
 */
public abstract class BatchingJoinArgServiceQuery extends PlanNodeBodyServiceQuery {

    private static final Logger LOGGER = LoggerFactory.getLogger(BatchingJoinArgServiceQuery.class);

    /**
     * Returned by body(): the unscoped body until a batch is evaluated, afterwards the body scoped
     * by the most recent batch, overwritten on every batch.
     */
    protected PlanNode mCurrBatchBody;

    public BatchingJoinArgServiceQuery(IRI theServiceIri, PlanNode body) {
        super(theServiceIri, body);
        mCurrBatchBody = body;
        // Batch size starts at the default; evaluate later caps whatever value is set at
        // MAX_BATCH_SIZE.
        mOptions.set(ServiceQueryOptions.BATCH_SIZE, ServiceQueryOptions.DEFAULT_BATCH_SIZE);
        mOptions.set(ServiceQueryOptions.SUPPORTS_JOINS, true);
    }

    /**
     * Evaluate a single Batch of values/solutions.
     */
    protected abstract SolutionIterator<Solution> evaluateBatch(ExecutionContext theContext, PlanVarInfo theVarInfo);

    /**
     * Needed because body() is overridden to return the scoped body; this always reaches the
     * unscoped one.
     */
    protected PlanNode getOriginalBody() {
        return super.body();
    }

    public SolutionIterator<Solution> evaluateBatch(ExecutionContext theContext, ValuesPlanNode theBatch,
                                                    PlanVarInfo theVarInfo) {
        assert !theBatch.getBindings().isEmpty() : "Empty batch does not return solutions and does not need to be evaluated";
        // Scopes super.body(), the original body, not the previous batch's scoped body, so scopes
        // from earlier batches never nest.
        mCurrBatchBody = PlanNodes.scopeOf(theBatch, super.body());
        return evaluateBatch(theContext, theVarInfo);
    }

    /**
     * This method should be overriden to pre-evaluate the query and prepare any
     * state needed for evaluating batches.
     */
    protected void preevaluate() throws OperatorException {
    }

    @Override
    @SuppressWarnings("rawtypes")
    public final SolutionIterator evaluate(ExecutionContext theContext, Operator theArg, PlanVarInfo theVarInfo) throws OperatorException {
        return evaluate(theContext, theArg, theVarInfo, null);
    }

    @Override
    public SolutionIterator<?> evaluate(ExecutionContext theContext, @Nullable Operator theArg, PlanVarInfo theVarInfo,
                                        Set<Integer> theArgAssuredVars) throws OperatorException {
        // Runs on every evaluate call, before both the single and the batched path.
        preevaluate();
        if (theArg == null) {
            // With no argument the body in mCurrBatchBody is evaluated in one call, with no VALUES
            // scoping added here and no join.
            return evaluateBatch(theContext, theVarInfo);
        }
        Preconditions.checkArgument(theArgAssuredVars != null, "Must set assured vars of argument when evaluating batch.");
        // A BATCH_SIZE option above MAX_BATCH_SIZE is reduced to MAX_BATCH_SIZE.
        return new BatchingJoinArgIterator(theContext, theArg, theVarInfo, theArgAssuredVars,
                Math.min(get(ServiceQueryOptions.BATCH_SIZE), ServiceQueryOptions.MAX_BATCH_SIZE));
    }

    @Override
    public PlanNode body() {
        return mCurrBatchBody;
    }

    protected class BatchingJoinArgIterator extends AbstractBatchingJoinArgIterator {

        private final PlanVarInfo mVarInfo;
        /**
         * Tested per (value, variable id) while building VALUES rows; null disables the test,
         * which is what the five-argument constructor passes.
         */
        private final BiPredicate<Value, Integer> mCompatibilityCheck;
        /**
         * Latest batch's conversion result, replaced on every nextOperator call that finds a
         * batch.
         */
        private BatchValuesResult mBatchResult;

        public BatchingJoinArgIterator(ExecutionContext theContext, Operator theArg, PlanVarInfo theVarInfo,
                                       Set<Integer> theArgAssuredVars, int theBatchSize) {
            this(theContext, theArg, theVarInfo, theArgAssuredVars, theBatchSize, null);
        }

        public BatchingJoinArgIterator(ExecutionContext theContext, Operator theArg, PlanVarInfo theVarInfo,
                                       Set<Integer> theArgAssuredVars, int theBatchSize, BiPredicate<Value, Integer> theCompatibilityCheck) {
            super(theContext, theArg, theArgAssuredVars,
                    Sets.intersection(theArgAssuredVars, mCurrBatchBody.getAssuredVars()), theBatchSize);
            mVarInfo = theVarInfo;
            mCompatibilityCheck = theCompatibilityCheck;
        }

        @Override
        public void close() throws RuntimeException {
            // Closes the current solution iterator through super.close, then the latest batch's
            // solution table.
            AutoCloser.close(super::close, mBatchResult);
        }

        @Override
        protected Operator nextOperator() {
            if (!mArgBatchIterator.hasNext()) {
                // Returning null makes computeNext end the iteration.
                return null;
            }
            // if all arg vars are assured, project only the assured join vars; otherwise keep all arg vars
            final Set<Integer> projectableVars = mArg.getVars().size() == mArgAssuredVars.size()
                    ? mAssuredJoinVars
                    : mArg.getVars();
            // Example: argument vars {x,y}, both assured, body assures only x, so projectableVars
            // is {x}; if y were not assured, projectableVars would be {x,y}.
            mBatchResult = BatchValuesResult.solutionsToValues(mArgBatchIterator.next(),
                    projectableVars, mExecutionContext.getMappings(), mCompatibilityCheck);
            if (mBatchResult.mValuesPlanNode.getBindings().isEmpty()) {
                LOGGER.debug("Skipping. No compatible values in current batch.");
                mBatchResult.getSolutionTable().close();
                // EmptyOp yields nothing, so computeNext closes it and calls nextOperator again; a
                // batch whose every row failed the compatibility check is skipped this way.
                return new EmptyOp(mExecutionContext);
            }
            var servicePlan = evaluateBatch(mExecutionContext, mBatchResult.getValuesPlanNode(), mVarInfo);

            // Wraps the service results as an operator over all variables of the scoped body.
            final Operator lhs = new IteratorOp(mExecutionContext, servicePlan, mCurrBatchBody.getAllVars()) {

                @Override
                public LazyValues mayGenerateLazyValues() {
                    // service out vars may be lazy.
                    return LazyValues.Yes;
                }
            };

            // if service outvars == join keys, no need for subsequent join
            if (projectableVars.size() >= mArg.getVars().size() && !mBatchResult.containsDuplicates()) {
                // When VALUES held every argument variable and no row repeated a key, each service
                // result already carries the argument bindings, so the table is closed and unused;
                // with {x,y} both projected and no repeats, lhs is returned directly.
                mBatchResult.getSolutionTable().close();
                return lhs;
            }

            final int[] joinKeys = Sets.intersection(mCurrBatchBody.getAssuredVars(), mArgAssuredVars)
                    .stream().mapToInt(i -> i).toArray();
            // joinKeys serves here only to require at least one variable assured by both body and
            // argument; otherwise IllegalArgumentException.
            Preconditions.checkArgument(joinKeys.length > 0, "No join variable in BatchingJoinArgService.");
            // The solution table is handed to the join rather than closed, and stays referenced by
            // mBatchResult until the next batch.
            return new HashJoinOp(mExecutionContext, lhs,
                    mBatchResult.getSolutionTable(),
                    null, mArg.getVars(), false, null,
                    projectableVars.stream().mapToInt(i->i).toArray());
        }
    }

    /**
     * Holds one batch's VALUES node, its solution table and whether any solution repeated the key
     * values.
     */
    static class BatchValuesResult implements AutoCloseable {
        private final ValuesPlanNode mValuesPlanNode;
        private final SolutionTable mSolutionTable;
        private final boolean mContainsDuplicates;

        BatchValuesResult(ValuesPlanNode theValuesPlanNode, SolutionTable theSolutions, boolean theContainsDuplicates) {
            mValuesPlanNode = theValuesPlanNode;
            mSolutionTable = theSolutions;
            mContainsDuplicates = theContainsDuplicates;
        }

        public ValuesPlanNode getValuesPlanNode() {
            return mValuesPlanNode;
        }

        public SolutionTable getSolutionTable() {
            return mSolutionTable;
        }

        public boolean containsDuplicates() {
            return mContainsDuplicates;
        }

        /**
         * Converts the argument query results into a {@link ValuesPlanNode} for the service query.
         * <p/>
         * Compatibility check ensures that subsequent join of arg with service results are conceptually
         * consistent.
         * <p/>
         * Filters out duplicate values for join variables, and creates a {@link SolutionTable} for looking up such
         * values during subsequent joins.
         *
         * @param theBatchSolutions a batch of query join results to convert to a {@link ValuesPlanNode}
         * @param theProjectableVars variables of the batches that should be added to the ValuesBlockTable and can be projected from solutions
         * if the join condition/keys contain those vars (no need to keep then in query)
         */
        static BatchValuesResult solutionsToValues(Iterator<Solution> theBatchSolutions,
                                                   Set<Integer> theProjectableVars, MappingDictionary theDict,
                                                   BiPredicate<Value, Integer> theCompatibilityCheck) {

            // Array order follows the set's iteration order and is the key order given to the
            // table builder.
            final int[] projectableVarsArray = theProjectableVars.stream().mapToInt(i -> i).toArray();

            // filter out repeated keys
            final SolutionTable.SolutionTableBuilder filteredSolutionsBuilder =
                    LinkedSolutionLookupTable.uniqueOnKeyCheckTableBuilder(true, projectableVarsArray);
            //  solutions of current batch to eliminate duplicates
            final Set<ValuesPlanNode.Bindings> valuesBindings = new HashSet<>();
            boolean duplicatesFree = true;
            while (theBatchSolutions.hasNext()) {
                Solution current = theBatchSolutions.next();
                boolean added = filteredSolutionsBuilder.add(current);
                // Once any add returns false for a repeated key, duplicatesFree stays false for
                // the rest of the batch.
                duplicatesFree = added && duplicatesFree;
                if (added) {
                    final PlanNodes.BindingsBuilder tuple = PlanNodes.bindingsBuilder();
                    boolean incompatible = false;
                    for (Integer var : theProjectableVars) {
                        long id = current.get(var);
                        // Id 0 is treated as unbound: the variable is left out of this row.
                        if (id != 0L) {
                            Value value = theDict.getValue(id);
                            // A failed check drops the whole row from VALUES, while the solution
                            // is already in the table because add ran first.
                            if (theCompatibilityCheck != null && !theCompatibilityCheck.test(value, var)) {
                                incompatible = true;
                                break;
                            }
                            tuple.add(var, theDict.getValue(id));
                        }
                    }

                    if (!incompatible) {
                        final ValuesPlanNode.Bindings binding = tuple.build();
                        // A row in which all projectable variables are unbound yields an empty
                        // binding and throws IllegalArgumentException.
                        Preconditions.checkArgument(!binding.isEmpty(), "Can only join on assured vars.");
                        // The HashSet merges rows with equal bindings.
                        valuesBindings.add(binding);
                    }
                }
            }
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("New solution batch with size {}.", valuesBindings.size());
            }
            final ValuesPlanNode aValuesPlanNode =
                    PlanNodes.values().setBindings(theProjectableVars, valuesBindings).build();
            return new BatchValuesResult(aValuesPlanNode, filteredSolutionsBuilder.build(), !duplicatesFree);
        }

        @Override
        public void close() throws Exception {
            // Only the solution table owns resources; the VALUES node is left alone.
            AutoCloser.close(mSolutionTable);
        }
    }
}
