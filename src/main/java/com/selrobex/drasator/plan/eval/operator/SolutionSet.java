/*
 * Tests solutions for membership in a set that is filled through a SolutionSetBuilder, which a
 * factory creates for a given OperationTracker. Both the set and its builder are closeable.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.memory.structure.OperationTracker;

public interface SolutionSet extends AutoCloseable {

    int[] ALL = new int[]{-1};

    boolean contains(Solution theSolution);

    @Override
    void close();

    interface SolutionSetBuilderFactory {

        SolutionSetBuilder get(OperationTracker theTracker);

    }

    interface SolutionSetBuilder extends AutoCloseable {

        void add(Solution theSolution) throws OperatorException;

        boolean addIfAbsent(Solution theSolution) throws OperatorException;

        SolutionSet build() throws OperatorException;

        long size();

        void reset();

        @Override
        void close();
    }
}
