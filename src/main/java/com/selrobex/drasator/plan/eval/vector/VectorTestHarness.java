/*
 * Builds random left and right inputs, sorted by a shared join key, and wraps the same lists in
 * both a row-based MergeJoinOp and a batched MergeJoinBatchOp. setupVars must run first: it
 * assigns the variable ids, with variable 2 on both sides, and creates the factory that
 * generateSolutions uses. fillSolutions then fills both lists with groups of increasing join
 * values, some present on both sides and some on only one, and returns the number of rows the join
 * should produce.
 */
package com.selrobex.drasator.plan.eval.vector;

import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.impl.IteratorOp;
import com.selrobex.drasator.plan.eval.operator.impl.LeanSolutionFactory;
import com.selrobex.drasator.plan.eval.operator.impl.MergeJoinOp;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.stream.IntStream;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Sets;

public final class VectorTestHarness {

    public SolutionFactory<? extends Solution> factory;


    public Set<Integer> leftVars = new HashSet<>();

    public Set<Integer> rightVars = new HashSet<>();

    public Set<Integer> allVars = new HashSet<>();


    final List<Solution> leftSolutions = new LinkedList<>();

    final List<Solution> rightSolutions = new LinkedList<>();

    /**
     * Variable 2, which setupVars puts on both sides; generateSolutions overwrites it with the
     * group's join value.
     */
    public final int joinKey = 2;

    // Set up the left and right variable sets, which share the join key
    public void setupVars(int numVars) {
        leftVars.clear();
        rightVars.clear();

        // For example, numVars 3 gives left {2,3,4}, right {5,6,7} plus 2, and a union of {2..7}.
        final int endVar = 2+numVars;
        IntStream.range(2, endVar).forEach(leftVars::add);
        IntStream.range(endVar, endVar+numVars).forEach(rightVars::add);
        rightVars.add(2);

        // Sets.union returns a live view, so later clears and adds to leftVars or rightVars change
        // allVars too.
        allVars = Sets.union(leftVars, rightVars);

        factory = new LeanSolutionFactory(allVars);
    }

    void generateSolutions(Random random, Set<Integer> vars, List<Solution> sols,
                           int numGenerate, long joinValue) {
        // Each variable gets a random value in [0,1000); the join key is set afterwards, so the
        // group's join value replaces the random value for variable 2.
        final int RANGE = 1000;
        for(int i = 0; i < numGenerate; i += 1) {
            final Solution soln = factory.newSolution();
            for(Integer var : vars) {
                final long tmp = random.nextInt(RANGE);
                soln.set(var, tmp);
            }
            soln.set(2, joinValue);
            sols.add(soln);
        }
    }


    public int fillSolutions(Random random,
                             int maxGroupLength,
                             int inputLength) {
        Preconditions.checkArgument(maxGroupLength >= 1);
        Preconditions.checkArgument(inputLength >= 1);

        leftSolutions.clear();
        rightSolutions.clear();

        int numJoinResults = 0;

        long joinValue = 1;
        int lGroupLen;
        int rGroupLen;
        // i advances twice per pass: inside the body by the larger matched group length, and at
        // the loop update by the larger unmatched group length, because lGroupLen and rGroupLen
        // are reassigned before the update runs. Group lengths may be 0, since
        // nextInt(maxGroupLength + 1) can return 0.
        for(int i = 0; i < inputLength; i += Math.max(lGroupLen, rGroupLen)) {
            // Each step adds 1 to 4, so keys strictly increase and each list stays sorted by the
            // join key; the first key falls in 2..5.
            joinValue+=(1+random.nextInt(4));

            // creates the rows with the join val , making sure not to overflow the target input size
            lGroupLen = random.nextInt(maxGroupLength + 1);
            // Clamps the group so it does not pass inputLength; with inputLength 10, i 8 and a
            // drawn length 5, the group gets 3 rows.
            if (i + lGroupLen > inputLength) {
                lGroupLen = inputLength - i;
            }
            generateSolutions(random, leftVars, leftSolutions, lGroupLen, joinValue);

            rGroupLen = random.nextInt(maxGroupLength + 1);
            if (i + rGroupLen > inputLength) {
                rGroupLen = inputLength - i;
            }
            generateSolutions(random, rightVars, rightSolutions, rGroupLen, joinValue);

            // Every left row in a group pairs with every right row, so 2 and 3 rows give 6
            // results.
            numJoinResults += (lGroupLen * rGroupLen);
            i += Math.max(lGroupLen, rGroupLen);

            // creates extra rows whose join values don't match on both sides

            // any left over from before?
            lGroupLen = random.nextInt(maxGroupLength + 1);
            if (i + lGroupLen > inputLength) {
                lGroupLen = inputLength - i;
            }
            // Left-only rows get a new key and right-only rows get that key plus 1. The next pass
            // adds at least 1 more, so neither key ever appears on the other side and neither adds
            // to numJoinResults.
            joinValue+=(1+random.nextInt(4));
            generateSolutions(random, leftVars, leftSolutions, lGroupLen, joinValue);

            // any right, with a different group value?
            rGroupLen = random.nextInt(maxGroupLength + 1);
            if (i + rGroupLen > inputLength) {
                rGroupLen = inputLength - i;
            }
            joinValue+=(1);
            generateSolutions(random, rightVars, rightSolutions, rGroupLen, joinValue);
        }

        return numJoinResults;
    }

    public MergeJoinOp createMergeJoin(ExecutionContext cxt) {
        return new MergeJoinOp(cxt,
                new IteratorOp(cxt, leftSolutions, leftVars, SortType.by(joinKey), false),
                new IteratorOp(cxt, rightSolutions, rightVars, SortType.by(joinKey), false),
                joinKey);
    }


    public static List<SolutionBatch> convertToBatches(Set<Integer> vars, Collection<Solution> solutions, short batchSize) {
        return SolutionBatchUtils.convertToBatches(vars, solutions, batchSize);
    }

    /**
     * Both sides are split into fixed batches using the context's batch size, and each
     * FixedBatchOp is given the join key.
     */
    public MergeJoinBatchOp createBlockMergeJoin(BatchOpContext cxt) {
        return new MergeJoinBatchOp(cxt, joinKey,
                new FixedBatchOp(cxt, convertToBatches(leftVars, leftSolutions, cxt.batchSize()),
                        leftVars, joinKey),
                new FixedBatchOp(cxt, convertToBatches(rightVars, rightSolutions, cxt.batchSize()),
                        rightVars, joinKey));
    }
}
