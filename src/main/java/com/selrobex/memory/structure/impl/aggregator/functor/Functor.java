/*
 * Defines the fold that aggregators apply. The streamed form writes a whole merged record to a
 * writer, and the positional forms read values at given offsets. The default in-place form is the
 * one DoubleIteratorAggregatorAssembler uses to fold a spilled element into a memory element.
 * isAssociative decides whether an assembler folds at all.
 */
package com.selrobex.memory.structure.impl.aggregator.functor;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;

import java.io.IOException;

/**
 * Folds the aggregated values of one record into those of another with the same key, as an
 * aggregator meets them.
 */
public interface Functor {

    /**
     * @return true if records may be folded in any grouping, so partial results can be folded again
     */
    boolean isAssociative();

    /**
     * Writes to the target the current record with the next one's values folded in; both readers
     * stand at the start of their records.
     */
    void acceptStreamed(ByteReader theCurrentSourceByteReader, ByteReader theNextSourceByteReader, ByteWriter theTargetByteWriter) throws IOException;

    /**
     * Folds the values at the next source position into those at the current source position,
     * writing the result at the target position.
     */
    void accept(ByteReader theCurrentSourceByteReader, long theCurrentSourcePosition, ByteReader theNextSourceByteReader, long theNextSourcePosition,
                ByteWriter theTargetByteWriter, long theTargetPosition) throws IOException;

    /**
     * Folds the values at the next source position into those of the current element, in place.
     */
    default <E extends ByteReader & ByteWriter> void accept(E theCurrent, long theCurrentPosition, ByteReader theNextSourceByteReader,
                                                            long theNextSourcePosition) throws IOException {
        // Passes theCurrent as both source and target at the same position, so an implementation
        // of the six-argument accept must allow its target to be its current source.
        accept(theCurrent, theCurrentPosition, theNextSourceByteReader, theNextSourcePosition, theCurrent, theCurrentPosition);
    }
}
