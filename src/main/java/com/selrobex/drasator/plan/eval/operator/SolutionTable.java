package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.memory.structure.OperationTracker;

public interface SolutionTable extends SolutionSequence {

    int[] ALL = new int[]{-1};

    /**
     * Like a map, provide a lookup method into a {@link SolutionTable}. The semantics
     * of this method may differ depending on the backing storage of the
     * {@link SolutionTable}.
     *
     * @param theSoln try to find as many elements as possible that are "sub-elements" of this
     *                {@link Solution}.
     */
    default CloseableIterator<Solution> lookup(Solution theSoln) throws OperatorException {
        // By default lookup is the same as compatibleWith. Implementations may narrow or widen it.
        return compatibleWith(theSoln);
    }

    /**
     * return all elements in the table that are {@link Solution#compatibleWith} with theSoln.
     * <p>
     * This is another version of what may be done with {@link #lookup(Solution)}.
     */
    CloseableIterator<Solution> compatibleWith(Solution theSolution) throws OperatorException;

    /**
     * answer true if theSolution is contained in this table.
     */
    boolean contains(Solution theSolution) throws OperatorException;

    /**
     * Adds no methods. It only marks builders of this kind.
     */
    interface UniqueSolutionTableBuilder extends SolutionTableBuilder {

    }

    public interface SolutionTableBuilderFactory<B extends SolutionTableBuilder> extends BuilderFactory<B> {

        /**
         * get a new {@link SolutionTableBuilder}
         */
        B get(OperationTracker theTracker);

    }

    /**
     * build returns a table that stays as built. buildFlyweight returns one that may change once
     * the builder is reused.
     */
    public interface SolutionTableBuilder extends SolutionSequence.Builder, SolutionSequence.ResettableBuilder {

        /**
         * The default always resets. Implementations may override it to skip the reset.
         */
        default void mayReset() {
            reset();
        }

        @Override
        boolean add(Solution theElm) throws OperatorException;

        @Override
        SolutionTable build() throws OperatorException;

        @Override
        public SolutionTable buildFlyweight();

        public long size();
    }
}
