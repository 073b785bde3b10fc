/*
 * Serializes a LeanCharacteristicSet as variable-length distinct-subject and statement counts,
 * then its property counts, then its approximate object multiset. The property map is capped at
 * 100 entries. uncompressedSize reports a fixed upper bound instead of measuring the set.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.io.ByteWriter;

import java.io.IOException;
import java.util.Arrays;

import shadow.com.google.common.google.common.primitives.Longs;

public final class RestrictedCharacteristicSetCompressor extends LeanCharacteristicSetCompressor {

    private static final int MAX_PROPERTY_MAP_SIZE = 100;

    public static int characteristicSetSizeUpperBound() {
        // fixed bound for the counts and property map plus the estimate for the object multiset
        return 1628 + CountMedianMinSketch.getDefaultSizeEstimate();
    }

    @Override
    public int uncompressedSize() {
        return characteristicSetSizeUpperBound();
    }

    @Override
    protected void compressTo(ByteWriter writer, LeanCharacteristicSet theCurrent) throws IOException {
        writer.writeVLong(theCurrent.distinctSubjects());
        writer.writeVLong(theCurrent.statements());
        writePropertyCounts(writer, theCurrent.getPropertyCounts(), MAX_PROPERTY_MAP_SIZE);
        theCurrent.getApproximateObjectMultiset().write(writer);
    }

    private void writePropertyCounts(ByteWriter theWriter, LongMultiset thePropertyCounts, int theMaxSize) throws IOException {
        if (thePropertyCounts.size() <= theMaxSize) {
            thePropertyCounts.write(theWriter);
        } else {
            // cap the size of the property map, keeping the most frequent properties
            long[][] pairs = new long[thePropertyCounts.size()][];

            int aIndex = 0;
            for (long p : thePropertyCounts.elements()) {
                pairs[aIndex] = new long[2];
                pairs[aIndex][0] = p;
                pairs[aIndex][1] = thePropertyCounts.count(p);
                aIndex++;
            }

            // Sorts by count, descending; Arrays.sort on objects is stable, so equal counts keep
            // the order of elements(). Example: with 150 properties, only the 100 most frequent
            // pairs are written and the other 50 are dropped.
            Arrays.sort(pairs, (p1, p2) -> -1 * Longs.compare(p1[1], p2[1]));

            // Truncated layout: the entry count, then its ErrorDetection check code, then that
            // many property/count pairs as variable-length longs.
            theWriter.writeVInt(theMaxSize);
            theWriter.writeInt(ErrorDetection.code(theMaxSize));

            for (int i = 0; i < theMaxSize; i++) {
                theWriter.writeVLong(pairs[i][0]);
                theWriter.writeVLong(pairs[i][1]);
            }
        }
    }

}
