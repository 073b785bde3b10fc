package com.selrobex.drasator.plan.eval.operator.mmcollections;

import com.selrobex.common.io.ObjectWriterFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.Array;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.impl.array.sorted.LongOptimizedSortableArrayImpl;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.LongOptimizedSortableArray;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionSequences;
import com.selrobex.drasator.plan.eval.operator.mmcollections.io.InlineSolutionObjectWriterFactory;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.Variable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;

/**
 * A solution sequence that keeps its solutions sorted by order-by clauses
 */
public class OrderByMMSolutionSequence extends AbstractMMSolutionSequence<Array> implements SolutionSequence {

    /**
     * Create a new sequence, for use in the builder
     * @param theArray internal array with solutions
     * @param theIO IO to use
     */
    private OrderByMMSolutionSequence(Array theArray, ElementIO<Solution> theIO) {
        super(theArray, theIO);
    }

    /**
     * Create a new builder
     * @param theSpillingBufferSize buffer size
     * @param theMemoryContext memory context
     * @param theMemoryTypeUsageStrategy memory type
     * @param theTracker tracker
     * @param theSolutionFactory solution factory
     * @param theOrderClauses order by clauses
     * @param theMappings mappings
     * @return new builder
     */
    public static OrderByMMSolutionSequence.Builder builder(int theSpillingBufferSize, MemoryContext theMemoryContext,
                                                            MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                                                            OperationTracker theTracker,
                                                            SolutionFactory<?> theSolutionFactory,
                                                            List<OrderBy> theOrderClauses, MappingDictionary theMappings) {
        return new OrderByMMSolutionSequence.Builder(theSolutionFactory, theOrderClauses, theMappings, theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theTracker);
    }

    /**
     * Factory for creating builders of memory sequences
     * @param theSpillingBufferSize buffer size
     * @param theMemoryContext memory context
     * @param theMemoryTypeUsageStrategy memory type
     * @param theSolutionFactory solution factory
     * @return factory
     */
    public static SolutionSequence.BuilderFactory<?> factory(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, SolutionFactory<?> theSolutionFactory, List<OrderBy> theOrderClauses, MappingDictionary theMappings) {
        return theTracker -> new OrderByMMSolutionSequence.Builder(theSolutionFactory, theOrderClauses, theMappings, theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theTracker);
    }

    /**
     * Memory-optimized sequence's builder based on {@link LongOptimizedSortableArrayImpl}
     */
    private static class Builder extends AbstractMMSolutionSequence.Builder<Array> implements SolutionSequence.Builder {

        /**
         * Byte size of a solution, used as the offset of the comparable value
         */
        private final int mSolutionSize;

        /**
         * Comparator to sort data
         */
        private final LongComparator mComparator;

        /**
         * Ordering specific object writer to leverage inlined objects
         */
        private final ObjectWriterFactory<Solution> mObjectWriterFactory;

        /**
         * Yes or no if given clause can be used for sorting
         *
         * @param theOrderBy clause to test
         * @return true if clause only contains variables that are in present in the solution factory
         */
        private boolean isComparableVariable(SolutionFactory<?> theSolutionFactory, OrderBy theOrderBy) {
            // Starts true, so a clause with no variables counts as comparable. Any variable
            // missing from the factory makes it false.
            final MutableBoolean aBound = new MutableBoolean(true);
            theOrderBy.getExpression().accept(new BaseExpressionVisitor() {
                @Override
                public void visit(Variable theVar) {
                    // Variables are matched by name against the factory's variable names.
                    if (ArrayUtils.indexOf(theSolutionFactory.getVariables(), theVar.getName()) < 0) {
                        aBound.setFalse();
                    }
                }
            });
            return aBound.booleanValue();
        }

        /**
         * Create a new builder
         *
         * @param theSpillingBufferSize buffer size
         * @param theMemoryContext      memory context
         * @param theTracker            tracker
         */
        Builder(SolutionFactory<?> theSolutionFactory, List<OrderBy> theOrderByClauses, MappingDictionary theMappings, int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, OperationTracker theTracker) {
            super(theSolutionFactory.getSolutionIO(), theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theTracker);

            int aOrderedFieldsNumber = 0;
            boolean[] aAsc = new boolean[theOrderByClauses.size()];

            final List<OrderBy> aOrderedFields = new ArrayList<>(theOrderByClauses.size());
            // Comparable clauses are packed at the front of aAsc. For example, clauses ?a ASC, ?z
            // DESC, ?b DESC with ?z unknown give aAsc [true, false, false] and a count of 2, and
            // the subarray below is [true, false].
            for (final OrderBy aClause : theOrderByClauses) {
                if (isComparableVariable(theSolutionFactory, aClause)) {
                    aAsc[aOrderedFieldsNumber] = aClause.isAscending();
                    aOrderedFields.add(aClause);
                    aOrderedFieldsNumber++;
                }
            }

            // Solution bytes come first, so this size is also the offset of the comparable long
            // set in initSequence.
            mSolutionSize = theSolutionFactory.getSolutionIO().byteSize();
            // Ascending is the default when no clause is comparable. The short-circuit also avoids
            // reading aAsc[0] when there are no clauses at all and the array has length 0.
            mComparator = SolutionComparators.byVariable(aOrderedFieldsNumber <= 0 || aAsc[0], SolutionComparators.byVariableComparator(aOrderedFieldsNumber, ArrayUtils.subarray(aAsc, 0, aOrderedFieldsNumber), mSolutionSize, theMappings));
            // The writer receives only the comparable clauses, in their original order.
            mObjectWriterFactory = new InlineSolutionObjectWriterFactory(theMappings, aOrderedFields, mSolutionIO);
        }

        @Override
        public boolean add(Solution theSolution) throws OperatorException {
            try {
                checkSequence();
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Adding {} to {}", theSolution, getClass());
                }
                // Appended through the ordering writer rather than mSolutionIO, so the inlined
                // ordering values are written too. Every solution is kept, duplicates included.
                mSequence.append(theSolution, mObjectWriterFactory);
                mSize++;
                return true;
            } catch (IOException theE) {
                throw new OperatorException(theE);
            }
        }

        @Override
        Array initSequence(int theSpillingBufferSize, MemoryContext theMemoryContext, OperationTracker theOperationTracker) {
            // The array order is always ASC; descending clauses are handled inside mComparator.
            final LongOptimizedSortableArray aArray = new LongOptimizedSortableArrayImpl(theSpillingBufferSize, theMemoryContext, SortOrder.ASC, mComparator, theOperationTracker);
            aArray.createArray();
            // Set after createArray, at the end of the solution bytes (mSolutionSize).
            aArray.setComparableLongOffset(mSolutionSize);
            return aArray;
        }

        @Override
        public SolutionSequence build() throws OperatorException {
            preBuild();

            // A builder that never initialised its array returns the empty sequence.
            return mSequence == null ? SolutionSequences.empty() : new OrderByMMSolutionSequence(mSequence, mSolutionIO);
        }

    }

}
