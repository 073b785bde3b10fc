/*
 * Joins two solutions into one by merging their variable registers, with the left and right
 * variable sets fixed at construction. Each call walks both sorted index arrays in step, like a
 * sorted merge, and writes the values into a result object that is reused across calls. Which of
 * the two prebuilt results is used depends on whether either input carries a multiplicity. A
 * returned result is overwritten by the next join, so callers must consume or copy it first.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.LeanSolution;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionJoiner;

import java.util.Arrays;
import java.util.Set;

class LeanSolutionJoiner implements SolutionJoiner {

    /**
     * Sorted variable ids of the left side; the sort in the constructor is what lets join merge
     * both sides in one pass.
     */
    private final int[] mLeftIndexes;

    private final int[] mRightIndexes;

    private final long[] mJoinedRegisters;

    private final long[] mJoinedRegistersMult;

    private final LeanSolutionImpl mResult;

    private final LeanSolutionImpl mResultMult;

    LeanSolutionJoiner(Set<Integer> theLeftVars, Set<Integer> theRightVars, LeanSolutionFactory theFactory) {
        int[] aLeftIndexes = new int[theLeftVars.size()];
        int[] aRightIndexes = new int[theRightVars.size()];
        int i = 0;
        for (int aLeft : theLeftVars) {
            aLeftIndexes[i++] = aLeft;
        }
        i = 0;
        for (int aRight : theRightVars) {
            aRightIndexes[i++] = aRight;
        }

        // Set iteration order is arbitrary, so both arrays are sorted to give the ascending order
        // that the merge in join relies on.
        Arrays.sort(aLeftIndexes);
        Arrays.sort(aRightIndexes);

        mLeftIndexes = aLeftIndexes;
        mRightIndexes = aRightIndexes;

        mResult = theFactory.newSolution();
        assert !mResult.storesMultiplicity();
        mJoinedRegisters = mResult.getRegisters();

        // A second, multiplicity-storing result is built up front so join can pick either one
        // without allocating.
        mResultMult = theFactory.addMultiplicity().newSolution();
        mJoinedRegistersMult = mResultMult.getRegisters();
    }

    @Override
    public LeanSolution join(Solution theLeft, Solution theRight) {
        int i = 0, j = 0, k = 0;

        long[] registers = mJoinedRegisters;
        LeanSolution result = mResult;

        // Only LeanSolution inputs can report a multiplicity; if either one does, the result must
        // carry it too.
        boolean isMult = isMult(theLeft) || isMult(theRight);

        if (isMult) {
            // Writing starts at register 1 here, so register 0 is never filled with a variable
            // value in the multiplicity case.
            k = 1;
            registers = mJoinedRegistersMult;
            result = mResultMult;
        }

        while ( true ) {
            // Once one side runs out, the rest of the other side is copied in order; e.g. left
            // vars {1,3} and right vars {3,5} fill the registers with x1, x3, x5.
            if ( i >= mLeftIndexes.length) {
                copy(theRight, mRightIndexes, registers, j, k);
                break;
            }
            if ( j >= mRightIndexes.length) {
                copy(theLeft, mLeftIndexes, registers, i, k);
                break;
            }
            int aLeftIndex = mLeftIndexes[i];
            int aRightIndex = mRightIndexes[j];

            if (aLeftIndex == aRightIndex) {
                long aLeftValue = theLeft.get(aLeftIndex);
                long aRightValue = theRight.get(aRightIndex);

                // Value 0 counts as unbound: left 0 and right 9 give 9, left 8 and right 0 give 8,
                // and left 8 with right 9 is a conflict, so the pair does not join. Registers
                // already written are left as they are in that case.
                if (aLeftValue == 0 || aLeftValue == aRightValue) {
                    registers[k++] = aRightValue;
                }
                else if (aRightValue == 0) {
                    registers[k++] = aLeftValue;
                }
                else {
                    return null;
                }

                i++;
                j++;
            }
            else if (aLeftIndex < aRightIndex) {
                registers[k++] = theLeft.get(aLeftIndex);
                i++;
            }
            else {
                registers[k++] = theRight.get(aRightIndex);
                j++;
            }
        }

        if (isMult) {
            // Multiplicities multiply, e.g. a left with 2 and a right with 3 give 6.
            result.setMultiplicity(theLeft.getMultiplicity() * theRight.getMultiplicity());
        }
        return result;
    }

    private boolean isMult(Solution theSolution) {
        if (theSolution instanceof LeanSolution) {
            return ((LeanSolution) theSolution).storesMultiplicity();
        }
        return false;
    }

    /**
     * Copies the variables from theFromIndex to the end of theVarIndexes, writing them
     * consecutively from theToIndex.
     */
    private void copy(Solution theSource, int[] theVarIndexes, long[] theTarget, int theFromIndex, int theToIndex) {
        for (int i = theFromIndex; i < theVarIndexes.length; i++) {
            long aRightValue = theSource.get(theVarIndexes[i]);
            theTarget[theToIndex++] = aRightValue;
        }
    }
}
