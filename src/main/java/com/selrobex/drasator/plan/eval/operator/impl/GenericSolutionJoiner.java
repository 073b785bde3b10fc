package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionJoiner;

import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Sets;
import shadow.com.google.common.google.common.primitives.Ints;

/**
 * In line with its name, this class supports joins over arbitrary sets of variables. It remains as a
 * useful catch-all for when no specific join algorithm has been implemented.
 */
class GenericSolutionJoiner implements SolutionJoiner {

    private final int[] mJoinKeys;
    private final int[] mLeftNonKeys;
    private final int[] mRightNonKeys;

    /**
     * One result solution is reused for every join call, so callers must consume or copy it before
     * the next call.
     */
    private final Solution mJoined;

    private final Solution.VariableCursor mLeftCursor = new Solution.VariableCursor();
    private final Solution.VariableCursor mRightCursor = new Solution.VariableCursor();

    GenericSolutionJoiner(final SolutionFactory<?> factory,
                          final Set<Integer> leftVars,
                          final Set<Integer> rightVars) {
        final ImmutableList.Builder<Integer> keyList = ImmutableList.builder();
        final ImmutableList.Builder<Integer> leftList = ImmutableList.builder();

        for (int left : leftVars) {
            // Shared variables become join keys. For example, left {1, 2} and right {2, 3} give
            // keys [2], left-only [1] and right-only [3].
            if (rightVars.contains(left)) {
                keyList.add(left);
            }
            else {
                leftList.add(left);
            }
        }

        mJoinKeys = Ints.toArray(keyList.build());
        mLeftNonKeys = Ints.toArray(leftList.build());
        mRightNonKeys = Sets.difference(rightVars, leftVars).stream().mapToInt(v -> v).toArray();

        mJoined = factory.newSolution();
    }

    /**
     * Returns null when a key bound on both sides has different ids; otherwise returns the shared
     * result solution.
     */
    @Override
    public Solution join(Solution theLeft, Solution theRight) {
        for (int key : mJoinKeys) {
            // read the left key
            mLeftCursor.name = key;
            // Cursor fields are cleared before each read so values from an earlier variable are
            // not carried over.
            mLeftCursor.valueID = 0;
            mLeftCursor.value = null;
            theLeft.readVariable(mLeftCursor);

            // An unbound key on either side does not block the join; the other side's value is
            // written as it is.
            if (unbound(mLeftCursor)) {
                // if it is unbound, just copy the right value to the result.
                copy(theRight, mJoined, key);
            }
            else {
                // read the right key
                final long leftValID = mLeftCursor.valueID;
                mRightCursor.name = key;
                mRightCursor.valueID = 0;
                mRightCursor.value = null;
                theRight.readVariable(mRightCursor);

                if (unbound(mRightCursor)) {
                    // if it is unbound, just copy the left value to the result.
                    copy(theLeft, mJoined, key);
                }
                else {
                    // it's bound -- see if the constants match
                    final long rightValID = mRightCursor.valueID;

                    // when the cursor carries no id, fetch the id from the solution itself
                    final long lhs = leftValID == 0 ? theLeft.get(key) : leftValID;
                    final long rhs = rightValID == 0 ? theRight.get(key) : rightValID;

                    if (rhs != lhs) {
                        // the keys don't match -- not joinable
                        return null;
                    }

                    // set the value
                    mRightCursor.valueID = rhs;
                    mJoined.writeVariable(mRightCursor);
                }
            }
        }

        copy(theLeft, mJoined, mLeftNonKeys);
        copy(theRight, mJoined, mRightNonKeys);

        // Multiplicities multiply, so 2 and 3 give 6. The result's multiplicity is written when the
        // product is above 1, or to replace one above 1 left from an earlier join.
        long mult = theLeft.getMultiplicity() * theRight.getMultiplicity();
        if (mult > 1 || mJoined.getMultiplicity() > 1) {
            mJoined.setMultiplicity(mult);
        }

        return mJoined;
    }

    private boolean unbound(final Solution.VariableCursor cursor) {
        return cursor.valueID == 0 && cursor.value == null;
    }

    private void copy(final Solution source, final Solution target, final int var) {
        // This helper reuses the left cursor and overwrites whatever was last read into it.
        mLeftCursor.name = var;
        mLeftCursor.valueID = 0;
        mLeftCursor.value = null;

        source.readVariable(mLeftCursor);

        target.writeVariable(mLeftCursor);
    }

    private void copy(final Solution source, final Solution target, final int[] vars) {
        for (int var : vars) {
            copy(source, target, var);
        }
    }

}
