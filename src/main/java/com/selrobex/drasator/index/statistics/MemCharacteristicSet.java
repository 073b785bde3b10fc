/*
 * In-memory characteristic set that adds, to the property map and distinct-subject count of
 * AbstractCharacteristicSet, a map from object ID to count. Adding another set combines the
 * inherited data through the superclass and sums the object counts.
 */
package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongLongHashMap;
import com.carrotsearch.hppc.LongLongMap;
import com.carrotsearch.hppc.procedures.LongLongProcedure;

class MemCharacteristicSet extends AbstractCharacteristicSet {

    private final LongLongMap mObjCounts = new LongLongHashMap();

    MemCharacteristicSet(LongLongMap thePropMap, long theDistinct) {
        super(thePropMap, theDistinct);
    }

    /**
     * Adds each counter into mObjCounts, so IDs already present are summed rather than replaced.
     */
    void addObjectCounts(LongLongMap theObjCounters) {
        theObjCounters.forEach((LongLongProcedure) mObjCounts::addTo);
    }


    @Override
    public String toString() {
        StringBuilder aBuilder = new StringBuilder();

        aBuilder.append("Distinct => ").append(distinctSubjects()).append(", ").append(getPropertyMap().toString()).append(", ")
                .append(mObjCounts.toString());

        return aBuilder.toString();
    }

    LongLongMap getObjectCounts() {
        return mObjCounts;
    }

    public long objectCount(long theObj, long theDefault) {
        return mObjCounts.get(theObj);
    }

    /**
     * Merges the inherited counts through super.add and then the object counts; this set is
     * changed in place and returned.
     */
    public AbstractCharacteristicSet add(MemCharacteristicSet theCs) {
        super.add(theCs);
        addObjectCounts(theCs.getObjectCounts());
        return this;
    }
}
