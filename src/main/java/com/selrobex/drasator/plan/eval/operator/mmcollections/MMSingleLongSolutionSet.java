/*
 * Filters for distinct long values, either raw ids or one variable's value in each solution,
 * backed by a spillable LongHashSet created through the factories at the end. The value 0 is kept
 * out of the set and tracked by a flag. add and addIfAbsent insert a value and report whether it
 * was new, and test starts the set on first use. reset stops and clears the set, and mayReset does
 * so once the counted size passes a threshold.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections;

import com.selrobex.common.base.Disposables;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.LongHashSet;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.impl.hashtable.LongHashSetImpl;
import com.selrobex.drasator.plan.eval.operator.DistinctLongsFilter;
import com.selrobex.drasator.plan.eval.operator.DistinctLongsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.DistinctSolutionsFilter;
import com.selrobex.drasator.plan.eval.operator.DistinctSolutionsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.io.IOException;

public class MMSingleLongSolutionSet implements DistinctSolutionsFilter, DistinctLongsFilter {

    /**
     * size above which {@link #mayReset()} clears the set
     */
    private static final long RESET_THRESHOLD = 32000;

    /**
     * hash set used
     */
    private final LongHashSet mSet;
    /**
     * variable whose value is checked for distinctness
     */
    private final int mVarName;
    /**
     * true if closed
     */
    private boolean mClosed = false;
    /**
     * size of the hash set
     */
    private long mSize = 0;
    /**
     * true if the hash set was started
     */
    private boolean mStarted = false;
    /**
     * true if the unbound value (0) has been seen; it is not stored in the hash set
     */
    private boolean mUnboundSeen=false;

    private MMSingleLongSolutionSet(LongHashSet theSet, int theVarName) {
        mSet = theSet;
        mVarName = theVarName;
        // Registers the filter with Disposables; dispose marks it released once.
        Disposables.markCreated(this);
    }


    @Override
    public boolean add(long theLong) throws OperatorException {
        try {
            // Zero never reaches the hash set: the first 0 counts toward mSize and returns true,
            // and any later 0 returns false until reset.
            if ((theLong == 0)) {
                if (!mUnboundSeen) {
                    ++mSize;
                    mUnboundSeen=true;
                    return true;
                } else {
                    return false;
                }
            }
            // putIfAbsent reports false for a value already present, which leaves mSize unchanged.
            if (!mSet.putIfAbsent(theLong)) {
                return false;
            }
            ++mSize;
            return true;
        } catch (IOException theE) {
            throw new OperatorException(theE);
        }
    }

    @Override
    public boolean test(long theId) {
        if (theId == 0) {
            return mUnboundSeen;
        }
        // The set is started lazily on the first non-zero lookup and stopped again by reset.
        if (!mStarted) {
            mSet.start();
            mStarted = true;
        }
        return mSet.contains(theId);
    }

    @Override
    public boolean addIfAbsent(Solution theSolution) throws OperatorException {
        // Uses the solution's value for mVarName, so a solution holding 0 there goes through the
        // flag path in add.
        if (add(theSolution.get(mVarName))) {
            ++mSize;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void dispose() {
        // Only the first dispose or close releases the set; later calls do nothing.
        if (!mClosed) {
            Disposables.markReleased(this);
            mClosed = true;
            mSet.dispose();
        }
    }

    @Override
    public void close() {
        dispose();
    }


    @Override
    public void reset() {
        mUnboundSeen=false;
        // Stops the set before resetting it. The reset runs only when something was counted, so
        // resetting an empty filter skips that call.
        if (mStarted) {
            mSet.stop();
            mStarted = false;
        }
        if (mSize > 0) {
            mSet.reset();
            mSize = 0;
        }
    }

    @Override
    public void mayReset() {
        // Example: at a counted size of 32001 mayReset clears everything, while at 32000 it keeps
        // the set.
        if (mSize > RESET_THRESHOLD) {
            reset();
        }
    }

    private static MMSingleLongSolutionSet create(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, OperationTracker theOperationTracker, int theVarName, int theEstimatedKeyCount) {
        // The estimated key count is passed to the set, and createLongHashSet runs before the
        // filter wraps it.
        LongHashSet aHashSet = new LongHashSetImpl(theSpillingBufferSize, theMemoryContext, theEstimatedKeyCount, theOperationTracker);
        aHashSet.createLongHashSet();
        return new MMSingleLongSolutionSet(aHashSet, theVarName);
    }

    public static DistinctSolutionsFilterFactory solutionSetFactory(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, int theVarName, int theEstimatedKeyCount) {
        return theTracker -> create(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theTracker, theVarName, theEstimatedKeyCount);
    }

    public static DistinctLongsFilterFactory longSetFactory(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, int theEstimatedKeyCount) {
        // The variable index -1 is read only by addIfAbsent; add and test take the long directly.
        return theTracker -> create(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theTracker, -1, theEstimatedKeyCount);
    }

}
