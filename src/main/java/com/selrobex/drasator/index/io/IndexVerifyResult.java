package com.selrobex.drasator.index.io;

import com.selrobex.drasator.index.IndexOrder;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang3.BooleanUtils;

import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Maps;

/**
 * Represents the result of a verification pass over the on disk database.
 */
public final class IndexVerifyResult {

    /**
     * The repairability state of a database
     */
    public static enum Repairability {

        /**
         * database does not need to be repaired
         */
        NOT_NEEDED,

        /**
         * database can be repaired fully
         */
        FULL,

        /**
         * Database can be repaired partially
         */
        PARTIAL,

        /**
         * Database can not be repaired
         */
        NOT_POSSIBLE
    }

    private final String mName;
    private final Map<IndexOrder, IndexChecksum> mIndexHashes;
    private final boolean mIndexValid;
    private final boolean mDictConsistent;
    private final boolean mDictComplete;
    private final boolean mStatsValid;
    private final Repairability mRepairability;
    private final Optional<IndexOrder> mIndexOrder;

    /**
     * Create a new result
     *
     * @param theName         the name of the database that was verified
     * @param theIndexHashes  the hashes of the quads and their count stored in the index
     * @param theDictConsistent was the dictionary consistent
     * @param theDictComplete was the dictionary complete
     * @param theStatsValid are the stats valid
     */
    public IndexVerifyResult(final String theName, final Map<IndexOrder, IndexChecksum> theIndexHashes, boolean theDictConsistent, boolean theDictComplete, boolean theStatsValid) {
        // Iteration over this copy follows IndexOrder declaration order, which toString relies on
        // for the per-order report and for getFirst.
        mIndexHashes = Maps.immutableEnumMap(theIndexHashes);
        mName = theName;
        mDictConsistent = theDictConsistent;
        mDictComplete = theDictComplete;
        mStatsValid = theStatsValid;
        // Picks the first ternary order, in IndexOrder declaration order, whose count is
        // non-negative. An order missing from the map defaults to count -1, so it is never chosen.
        // This must run before isIndexValid, which reads mIndexOrder.
        mIndexOrder = Stream.of(IndexOrder.values())
                .filter(IndexOrder::isTernary)
                .filter(theOrder -> theIndexHashes.getOrDefault(theOrder, new IndexChecksum(-1, -1)).getCount() >= 0)
                .findFirst();

        mIndexValid = isIndexValid(theIndexHashes);

        // Index valid: NOT_NEEDED if the dictionary is complete and consistent, FULL if it is
        // complete but inconsistent, PARTIAL if it is incomplete. Index invalid: PARTIAL if some
        // ternary order still has a count, otherwise NOT_POSSIBLE.
        mRepairability = mIndexValid ?
                mDictComplete ? mDictConsistent ? Repairability.NOT_NEEDED : Repairability.FULL : Repairability.PARTIAL :
                mIndexOrder.isPresent() ? Repairability.PARTIAL : Repairability.NOT_POSSIBLE;
    }

    /**
     * Checks all the index orders to see that they have the same counts and hashes. Note: if the result is
     * {@code false} only the individual order counts and hashes to identify the failed orders.
     *
     * @param theIndexHashes the order, count and hash info
     * @return           true if all the order counts and hashes are the same.
     */
    private boolean isIndexValid(final Map<IndexOrder, IndexChecksum> theIndexHashes) {
        // An empty map, or one with no ternary order that has a count, leaves no reference order
        // and is invalid.
        if (!mIndexOrder.isPresent()) {
            return false;
        }
        final IndexChecksum aChecksum = theIndexHashes.get(mIndexOrder.get());
        for (Map.Entry<IndexOrder, IndexChecksum> aEntry : theIndexHashes.entrySet()) {
            IndexOrder aOrder = aEntry.getKey();
            IndexChecksum aOrderChecksum = aEntry.getValue();
            // Every order must exist (count >= 0) and match the reference count. Hashes are
            // compared only between ternary orders, so a non-ternary order is checked by count
            // alone.
            if (aOrderChecksum.count < 0 // non existent index
                    || aOrderChecksum.count != aChecksum.count
                    || (aOrder.isTernary() && aOrderChecksum.hash != aChecksum.hash)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gets the {@link IndexChecksum index checksum and count} map.
     */
    public Map<IndexOrder, IndexChecksum> getIndexHashes() {
        return mIndexHashes;
    }

    /**
     * @return true if the database's index was valid
     */
    public boolean isIndexValid() {
        return mIndexValid;
    }

    /**
     * @return true if the database's dictionary was valid
     */
    public boolean isDictionaryValid() {
        return mDictConsistent && mDictComplete;
    }

    /**
     * @return {@code true} if the database's dictionary was consistent
     */
    public boolean isDictionaryConsistent() {
        return mDictConsistent;
    }

    /**
     * @return {@code true} if the dictionary is complete
     */
    public boolean isDictionaryComplete() {
        return mDictComplete;
    }

    /**
     * @return {@code true} if the database statistics were valid
     */
    public boolean isStatisticsValid() {
        return mStatsValid;
    }

    /**
     * Returns {@code true} if the index and the dictionary are valid.
     */
    public boolean isValid() {
        return isIndexValid() && isDictionaryValid();
    }

    /**
     * @return the repairability of the database
     */
    public Repairability getRepairability() {
        return mRepairability;
    }

    /**
     * @return the index order to be used while repairing the database
     */
    public Optional<IndexOrder> getRepairIndex() {
        return mIndexOrder;
    }

    @Override
    public int hashCode() {
        // Only the name and the dictionary and stats flags take part, so results that differ only
        // in index checksums are equal.
        return Objects.hash(mName, mDictConsistent, mDictComplete, mStatsValid);
    }

    @Override
    public boolean equals(final Object theObject) {
        if (theObject == null) {
            return false;
        }
        if (theObject == this) {
            return true;
        }
        if (theObject instanceof IndexVerifyResult) {
            IndexVerifyResult aResult = (IndexVerifyResult) theObject;
            return mDictConsistent == aResult.mDictConsistent
                    && mDictComplete == aResult.mDictComplete
                    && mStatsValid == aResult.mStatsValid
                    && mName.equals(aResult.mName);

        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("Database %s is%s valid%n", mName, isValid() ? "" : " not"));
        sb.append("Index: ");
        if (isIndexValid()) {
            // All counts agree when the index is valid, so the first order's checksum in enum
            // order stands for the index.
            sb.append(formatChecksum(true, Iterables.getFirst(mIndexHashes.values(), null)));
            sb.append(System.lineSeparator());
        }
        else {
            sb.append(System.lineSeparator());
            for (Map.Entry<IndexOrder, IndexChecksum> aEntry : mIndexHashes.entrySet()) {
                IndexOrder aOrder = aEntry.getKey();
                IndexChecksum aOrderChecksum = aEntry.getValue();
                // Pads the order name to 7 columns so the checksums line up.
                sb.append(String.format("%-7s: %s%n", aOrder, aOrderChecksum));
            }
        }

        String aDictionaryState = isDictionaryConsistent() ? (isDictionaryComplete() ? "Valid" : "Incomplete") : (isDictionaryComplete() ? "Inconsistent" : "Invalid");
        sb.append(String.format("Dictionary: %s%n", aDictionaryState));
        // get() is reached only when the index is valid, which implies a reference order is
        // present. A PARTIAL result with an invalid index sends the user to the per-order report
        // instead.
        String aRepairIndex = isIndexValid() ? "using the " + mIndexOrder.get() + " index order." : ". See the report above to choose an index order.";

        String aMsg = "";
        switch (getRepairability()) {
            case NOT_NEEDED:
                aMsg = "The database does not need to be repaired.";
                break;
            case FULL:
                aMsg = "The database can be repaired fully " + aRepairIndex;
                break;
            case PARTIAL:
                aMsg = "The database can be repaired partially " + aRepairIndex;
                break;
            case NOT_POSSIBLE:
                aMsg = "The database can not be repaired.";
                break;
            default:
                // Reached only if a Repairability constant is added without a message here.
                throw new AssertionError();
        }
        sb.append(aMsg);
        return sb.toString();
    }

    private String formatChecksum(boolean valid, IndexChecksum checksum) {
        return String.format("%s %s", BooleanUtils.toString(valid, "Valid", "Invalid"), checksum);
    }

    /**
     * The hash and count for an index
     */
    public static class IndexChecksum {
        private final long count;
        private final long hash;

        public IndexChecksum(long count, long hash) {
            this.count = count;
            this.hash = hash;
        }

        public long getCount() {
            return count;
        }

        public long getHash() {
            return hash;
        }

        @Override
        public String toString() {
            // The count is printed with grouping separators. The hash is printed as unsigned hex,
            // so a negative hash shows as 16 hex digits.
            return String.format("Count=%,d Hash=%s", count, Long.toHexString(hash));
        }
    }
}
