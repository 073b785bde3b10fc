package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongLongScatterMap;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.Persistable;

public interface ChainStatistics extends Persistable {

    /**
     * Marker values are persisted, so each state needs a distinct byte and existing values must
     * not change.
     */
    byte NON_EMPTY_MARKER = 0;
    byte EMPTY_MARKER = 1;
    byte UNAVAILABLE_MARKER = 2;

    /**
     * Shared instance with zero size and no-op write and read, so its marker alone records an
     * empty statistic.
     */
    PrecomputedChainStatistics EMPTY = new PrecomputedChainStatistics(0, new HPPCLongMultiset(new LongLongScatterMap()), ApproximateLongMultiset.dummy()) {

        @Override
        public int sizeInBytes() {
            return 0;
        }

        @Override
        public byte getMarker() {
            return EMPTY_MARKER;
        }

        @Override
        public void write(final ByteWriter theWriter) {
            // NOP
        }

        @Override
        public void read(final ByteReader theReader) {
            // NOP
        }
    };

    ChainStatistics UNAVAILABLE = new ChainStatistics() {

        @Override
        public byte getMarker() {
            return UNAVAILABLE_MARKER;
        }

        @Override
        public long countCompositions(final long r1, final long r2, final long distinctRows) {
            // -1 can never be a real count, so it marks that no estimate is available.
            return -1;
        }

        @Override
        public void write(final ByteWriter theWriter) {

        }

        @Override
        public void read(final ByteReader theReader) {

        }

        @Override
        public int sizeInBytes() {
            return 0;
        }

        @Override
        public long getChainsCardinality() {
            return 0;
        }

        @Override
        public void injectObjectJoinStatistics(final ObjectJoinCardinality with) {
            /* NOP */
        }

        @Override
        public ChainStatistics extractObjectJoinStatistics(final ObjectJoinCardinality with, final byte expectedMarker) {
            // Returns itself whatever marker is expected, so an unavailable statistic stays
            // unavailable.
            return this;
        }

        @Override
        public long[] getComposingProperties() {
            // Uses the same property array as EMPTY rather than building a new one.
            return EMPTY.getComposingProperties();
        }
    };

    /**
     * The space, in bytes, this statistic takes up
     *
     * @return the size in bytes
     */
    int sizeInBytes();

    /**
     * The persistent marker
     *
     * @return the marker
     */
    byte getMarker();

    /**
     * Estimate the number of compositions between the given property and the left-hand side of the properties in this statistics
     *
     * @param property          the first IRI in the chain
     * @param chainsCardinality the distinct cardinality of (s, o) for the given property
     * @return the number of compositions between the given property and the statistics
     */
    long countCompositions(long property, long chainsCardinality, long defaultCount);

    /**
     * Get the properties composing the chains with many-to-{one,many} object join
     *
     * @return the responsible (left-hand side) properties
     */
    long[] getComposingProperties();

    /**
     * Get the number of (property1, property2) pairs joined on their objects (and not subject-object)
     */
    long getChainsCardinality();

    /**
     * Inject with given chain statistics
     */
    void injectObjectJoinStatistics(ObjectJoinCardinality with);

    /**
     * Extract the object join stats from SP and SP-O statistics
     */
    ChainStatistics extractObjectJoinStatistics(ObjectJoinCardinality with, byte expectedMarker);

    /**
     * Empty stat
     *
     * @return the empty stat
     */
    public static ChainStatistics empty() {
        // Always the same shared instance, never a fresh one.
        return EMPTY;
    }

}
