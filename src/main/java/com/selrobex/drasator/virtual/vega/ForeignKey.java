/*
 * Collects one foreign key of a source table as it is read from metadata: the parent table's name
 * parts, then one addRef call per column pair. Equality and hashing cover the parent table, the
 * pairs in their order, and the set of key sequence numbers.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * A foreign key of a table of a data source: the (qualified) name of the parent table, and the
 * column pairs (child column, parent column) it relates. The key sequence numbers of the pairs
 * read from the source's metadata are kept to notice a second key that shares the name.
 */
public class ForeignKey {

    /**
     * The parent table's name parts: [catalog,] [schema,] table.
     */
    public final List<String> parentTable;

    /**
     * The (child column, parent column) pairs, in the order they were added.
     */
    public final List<Pair<String, String>> refs = new ArrayList<>();

    /**
     * The key sequence numbers of the pairs.
     */
    public final Set<Integer> seenIndexes = new TreeSet<>();

    /**
     * Keeps the given list itself, so later changes to that list also change equals and hashCode.
     */
    public ForeignKey(final List<String> theParentTable) {
        parentTable = theParentTable;
    }

    /**
     * Adds the pair of the child column and the parent column it refers to.
     */
    public void addRef(final String theFromColumn, final String theToColumn, final int theKeySeq) {
        refs.add(Pair.create(theFromColumn, theToColumn));
        // Sequence numbers go into a sorted set, so a repeated number is stored once. For example,
        // adding (a,x,1), (b,y,2) and (c,z,1) gives refs three entries but seenIndexes only {1,
        // 2}. A refs size larger than the seenIndexes size therefore shows that a number arrived
        // twice.
        seenIndexes.add(theKeySeq);
    }

    @Override
    public boolean equals(final Object theObj) {
        if (this == theObj) {
            return true;
        }
        if (!(theObj instanceof ForeignKey)) {
            return false;
        }
        final ForeignKey aOther = (ForeignKey) theObj;
        // Pair order matters, so the same pairs added in another order make a different key.
        return parentTable.equals(aOther.parentTable) && refs.equals(aOther.refs) && seenIndexes.equals(aOther.seenIndexes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(parentTable, refs, seenIndexes);
    }

    @Override
    public String toString() {
        // seenIndexes is left out of the text, although equals compares it.
        return "ForeignKey{parentTable=" + parentTable + ", refs=" + refs + '}';
    }
}
