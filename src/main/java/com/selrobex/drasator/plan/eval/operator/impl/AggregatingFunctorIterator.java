/*
 * Turns tape records that already hold partially aggregated values into final group results. Each
 * record read from the tape iterator is one group: a serialized solution, then one long value per
 * aggregate, one int type per aggregate, then a long count, and the constructor fixes the offsets
 * into that layout from the solution's serialized size. computeNext copies the group-by variables
 * from the decoded solution, finalizes each fixed-size aggregate from its value, type and count,
 * and writes the results into one reused output solution. Callers must therefore read each result
 * before asking for the next.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.carrotsearch.hppc.ObjectIntMap;
import com.selrobex.memory.structure.TapeIterator;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.aggregates.FixedSizeValueAggregate;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.mmcollections.SolutionIO;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Datatype;

import java.io.IOException;
import java.util.Arrays;

public final class AggregatingFunctorIterator extends BaseAggregationIterator {

    private final SolutionIO<Solution> mIO;

    private final TapeIterator<?> mTapeIterator;

    private final FixedSizeValueAggregate[] mFixedSizeValueAggregates;

    // Layout: serialized solution, then one long value per aggregate, one int type per aggregate, then a long count
    private final int mAggDataOffset; // Where the computed agg. values start

    private final int mAggTypesOffset; // Where the types of the computed agg. values start

    private final int mMultOffset; // Where the count is

    private final boolean mCountRequired;

    public AggregatingFunctorIterator(final SolutionIO<Solution> theIO,
                                      final TapeIterator<?> theTapeIterator,
                                      final SolutionFactory<?> theFactory,
                                      final ObjectIntMap<Aggregate> theAggregates,
                                      final FixedSizeValueAggregate[] theFixedSizeValueAggregates, final int[] theGroupByVars, MappingDictionary theDictionary) {
        super(theFactory, theAggregates, theGroupByVars, theDictionary);
        mIO = theIO;
        mTapeIterator = theTapeIterator;
        mFixedSizeValueAggregates = theFixedSizeValueAggregates;
        mAggDataOffset = theIO.byteSize();
        // Offsets follow the layout: with a 24-byte serialized solution and two aggregates, values
        // sit at 24 and 32, types at 40 and 44, and the count at 48, so a record is 56 bytes.
        mAggTypesOffset = mAggDataOffset + mAggregates.length * Long.BYTES;
        mMultOffset = mAggTypesOffset + mAggregates.length * Integer.BYTES;
        // The count is read from each record only when at least one aggregate asks for it.
        mCountRequired = Arrays.stream(mFixedSizeValueAggregates).anyMatch(FixedSizeValueAggregate::requireCount);
    }

    @Override
    protected Solution computeNext() {
        try {
            if (!mTapeIterator.hasNext()) {
                return endOfData();
            }
            else {
                final TapeElementInput aData = mTapeIterator.next();
                final Solution aNext = mIO.getElement(aData);

                // The record length must equal the full layout size, because every read below
                // seeks to a fixed offset.
                assert (int) aData.length() == expectedDataSize() : "Unexpected size of a serialized solution + partially aggregated values";

                // Set the aggregated values as we're all grouped by the agg. variables we're interested in
                for (int aVar : mGroupByVars) {
                    mAggregatedSolution.set(aVar, aNext.get(aVar));
                }

                long count;
                if (mCountRequired) {
                    count = readCount(aData);
                }
                else {
                    // This won't be required in any of the aggregates anyway so set to 1
                    count = 1;
                }

                // Aggregate i's value is at mAggDataOffset + i*8 and its type at mAggTypesOffset +
                // i*4; each read seeks first because the two fields are not adjacent.
                for (int aIndex = 0; aIndex < mFixedSizeValueAggregates.length; aIndex++) {
                    FixedSizeValueAggregate aFixedSizeValueAggregate = mFixedSizeValueAggregates[aIndex];

                    // Read the value and its type
                    aData.setPosition(mAggDataOffset + aIndex * Long.BYTES);
                    long aLongValue = aData.readLong();
                    aData.setPosition(mAggTypesOffset + aIndex * Integer.BYTES);
                    int aType = aData.readInt();
                    if (aType < 0) {
                        // No value was aggregated, result is just 0
                        mAggregatedSolution.set(mTargetVars[aIndex], (long)0);
                    }
                    else {
                        // A non-negative type code becomes a Datatype so the aggregate can
                        // interpret the raw long; both a finalization error and a negative code
                        // store the long 0 instead.
                        Datatype aDataType = Datatype.of(aType);

                        ValueOrError aValueOrError = aFixedSizeValueAggregate.finalizeAggregation(aLongValue, aDataType, count);

                        if (aValueOrError.isError()) {
                            mAggregatedSolution.set(mTargetVars[aIndex], (long)0);
                        }
                        else {
                            // Set the result
                            mAggregatedSolution.set(mTargetVars[aIndex], mDictionary.add(aValueOrError.value()));
                        }
                    }
                }

                return mAggregatedSolution;
            }
        } catch (IOException theE) {
            // Read failures on the tape surface as unchecked exceptions, since computeNext cannot
            // throw checked ones.
            throw Utilities.rethrow(theE);
        }
    }

    private int expectedDataSize() {
        // + 8 for one long for multiplicity
        return mMultOffset + Long.BYTES;
    }

    /**
     * Seeks to the count at the end of the record; the stream position is left just after it.
     */
    private long readCount(final TapeElementInput theData) throws IOException {
        // seek
        theData.setPosition(mMultOffset);

        return theData.readLong();
    }

    @Override
    public void close() {
        // Closing releases only the tape iterator.
        mTapeIterator.close();
    }

}
