/*
 * Accumulates object-join cardinalities per right predicate together with their running total.
 * Chain statistics fill it through add when extracting join counts, and instances are reset or
 * copied into in place rather than replaced.
 */
package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongLongScatterMap;
import com.carrotsearch.hppc.procedures.LongLongProcedure;
import com.selrobex.memory.util.Utilities;

public class PrecomputedObjectJoinCardinality implements ObjectJoinCardinality {

    private long mTotalJoinCardinality = 0;

    private LongMultiset mRightPropertyCardinality = new HPPCLongMultiset(new LongLongScatterMap());

    @Override
    public byte getMarker() {
        return 0;
    }

    @Override
    public long getJoinCardinality(long thePredicate) {
        return mRightPropertyCardinality.count(thePredicate);
    }

    public void add(long thePredicate, long theCardinality) {
        // Every added cardinality also grows the total, so repeated adds for one predicate count
        // both in the total and in that predicate's entry.
        mTotalJoinCardinality += theCardinality;
        mRightPropertyCardinality.add(thePredicate, theCardinality);
    }

    public double getAvgJoinCardinality() {
        // Averages the total over distinct predicates: a total of 12 over 3 predicates gives 4.0.
        // With no predicates it returns 0 instead of dividing by zero.
        return mRightPropertyCardinality.size() > 0 ? (double)mTotalJoinCardinality / mRightPropertyCardinality.size() : 0;
    }

    @Override
    public long getTotalJoinCardinality() {
        return mTotalJoinCardinality;
    }

    @Override
    public void forEach(LongLongProcedure theConsumer) {
        mRightPropertyCardinality.forEach(theConsumer);
    }

    @Override
    public int size() {
        return mRightPropertyCardinality.size();
    }

    public void copyTo(PrecomputedObjectJoinCardinality theTarget) {
        theTarget.mTotalJoinCardinality = this.mTotalJoinCardinality;
        // The counts are copied into the target's own multiset, so later changes to either
        // instance leave the other unchanged.
        theTarget.mRightPropertyCardinality.clear();
        this.mRightPropertyCardinality.forEach((thePredicate, theCardinality) -> theTarget.mRightPropertyCardinality.add(thePredicate, theCardinality));
    }

    @Override
    public void reset() {
        mTotalJoinCardinality = 0;
        mRightPropertyCardinality.clear();
    }

    @Override
    public int itemsSizeInBytes() {
        return Utilities.multiplyIntPowerOfTwoAsInt(mRightPropertyCardinality.size(), 4);
    }

    static PrecomputedObjectJoinCardinality create() {
        return new PrecomputedObjectJoinCardinality();
    }

}
