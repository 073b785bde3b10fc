/*
 * Builds the comparators and hashers used to sort, group and partition solutions stored as bytes
 * on a tape. allVars and multiKey compare and hash raw variable longs through a SolutionIO, using
 * a Murmur-style hasher for hashing and a Jenkins-style one for partitioning. byVariableComparator
 * orders solutions by the inlined or dictionary-resolved values of several ordered variables.
 * byVariable orders single inlined longs and hands tape inputs to a given comparator.
 * compareValues and compareStatements decode typed values from two inputs in step, so every read
 * advances both positions.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.Hasher;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.memory.ValueSerializer;
import com.selrobex.drasator.plan.eval.operator.mmcollections.io.InlinedSolutionByteReader;
import com.selrobex.drasator.plan.eval.operator.mmcollections.io.inline.BigEndianLongInliner;
import com.selrobex.drasator.plan.eval.operator.mmcollections.io.inline.LittleEndianLongInliner;
import com.selrobex.drasator.plan.eval.operator.mmcollections.io.inline.LongInliner;
import com.selrobex.drasator.plan.eval.operator.util.ValueComparator;
import com.selrobex.drasator.plan.filter.ByteWisedLiteralComparator;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Value;

import java.io.IOException;

import shadow.com.google.common.google.common.primitives.Longs;

public class SolutionComparators {

    /**
     * Moves the input to an absolute position and reads the 8-byte long found there. An
     * IOException from positioning is rethrown unchecked, so comparator lambdas need no throws
     * clause.
     */
    private static long readLong(TapeElementInput theTapeElementInput, long thePosition) {
        try {
            theTapeElementInput.setPosition(thePosition);
        }
        catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
        return theTapeElementInput.readLong();
    }

    /**
     * Reads one variable's long through the SolutionIO and rethrows IOException unchecked, so it
     * can be used inside Hasher lambdas.
     */
    private static long readVar(ByteReader theSolution, int theVar, SolutionIO<?> theIO) {
        try {
            return theIO.getVariableValue(theVar, theSolution);
        }
        catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    /**
     * With exactly one key variable, the hash is Longs.hashCode of that long, which folds the
     * upper half into the lower half; for example 0x0000000100000002 gives 1 ^ 2 = 3. With any
     * other count of keys, the supplied multi-variable hasher is returned.
     */
    private static Hasher singleVarCheck(int[] theKeyVars, SolutionIO<?> theIO, Hasher theMultiVarHasher) {
        if (theKeyVars.length == 1) {
            final int var = theKeyVars[0];
            return theReader -> Longs.hashCode(readVar(theReader, var, theIO));
        }
        return theMultiVarHasher;
    }

    /**
     * Jenkins hash over the high and low halves of each key variable.
     */
    private static Hasher multiKeyJenkins(int[] theKeyVars, SolutionIO<?> theIO) {
        return theReader -> {
            int aHash = 0;
            for (int aVarName : theKeyVars) {
                long aVar = readVar(theReader, aVarName, theIO);
                // Each long feeds two rounds, first its upper 32 bits and then its lower 32 bits.
                // For example 0x0000000500000003 gives k = 5 and then k = 3. Because of this, the
                // order of theKeyVars changes the hash.
                int k = (int) (aVar >> 32);
                aHash = HashUtils.jenkinsRound(aHash, k);
                k = (int) (aVar);
                aHash = HashUtils.jenkinsRound(aHash, k);
            }
            return HashUtils.jenkinsFinal(aHash);
        };
    }

    /**
     * Uses the same two-halves Jenkins mixing as multiKeyJenkins, but over every variable the
     * SolutionIO visits. It starts from 0, and jenkinsFinal is passed in as the finalizer.
     */
    private static int allKeysJenkins(ByteReader theReader, SolutionIO<?> theIO) {
        try {
            return theIO.hashCode(theReader, 0, (acc, var) -> {
                int k = (int) (var >> 32);
                int aHash = HashUtils.jenkinsRound(acc, k);
                k = (int) (var);
                return HashUtils.jenkinsRound(aHash, k);
            }, HashUtils::jenkinsFinal);
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    /**
     * Murmur2-style 32 bit hash over the high and low halves of each key variable.
     */
    private static Hasher multiKeyMurmur32(int[] theKeyVars, SolutionIO<?> theIO) {
        return theReader -> {
            // These are the fixed seed, multiplier and shift of the Murmur2 scheme. The starting
            // length counts 8 bytes per key, so 3 keys give 24.
            final long seed = 0x9747b28c;
            final int m = 0x5bd1e995;
            final int r = 24;
            int aLength = theKeyVars.length << 3;

            int h = (int) (seed ^ (aLength * m));

            for (int aVar : theKeyVars) {
                long aNextValue = readVar(theReader, aVar, theIO);
                int k = (int) (aNextValue >> 32);
                h = HashUtils.murmurRound(m, r, h, k);
                k = (int) aNextValue;
                h = HashUtils.murmurRound(m, r, h, k);
            }

            // Murmur2 final mixing: an xor-shift by 13, a multiply, then an xor-shift by 15, so
            // that small input differences spread over all 32 bits.
            h ^= h >>> 13;
            h *= m;
            h ^= h >>> 15;

            return h;
        };
    }

    private static int allKeysMurmur32(ByteReader theSolutionData, SolutionIO<?> theIO) {
        final long seed = 0x9747b28c;
        final int m = 0x5bd1e995;
        final int r = 24;

        try {
            // The seed is mixed with the reader's byte length rather than with a per-key count.
            // The three-argument hashCode is called, so no finalizer is passed here.
            return theIO.hashCode(theSolutionData, (int) (seed ^ theSolutionData.length() * m), (acc, var) -> {
                int k = (int) (var >> 32);
                int h = HashUtils.murmurRound(m, r, acc, k);
                k = (int) (var);
                return HashUtils.murmurRound(m, r, h, k);
            });
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    /**
     * Whole-solution order and equality are delegated to SolutionIO.compare. Both hashers are
     * created once per comparator and reused on every call.
     */
    public static Comparator allVars(final SolutionIO<?> theIO) {
        return new Comparator() {
            private final Hasher mHasher = theReader -> allKeysMurmur32(theReader, theIO);
            private final Hasher mPartitionHasher = theReader -> allKeysJenkins(theReader, theIO);
            @Override
            public int compare(TapeElementInput theLeft, TapeElementInput theRight) {
                try {
                    return theIO.compare(theLeft, theRight);
                } catch (IOException theE) {
                    throw Utilities.rethrow(theE);
                }
            }

            @Override
            public Hasher getHasher() {
                return mHasher;
            }

            @Override
            public Hasher getPartitionHasher() {
                return mPartitionHasher;
            }
        };
    }

    public static Comparator multiKey(final int[] theKeyVars, final SolutionIO<?> theIO) {
        // With no key variables, every pair compares equal, and constant hashers put all solutions
        // into one group and one partition.
        if (theKeyVars.length == 0) {
            return allEqual();
        }
        return new Comparator() {
            private final Hasher mHasher = singleVarCheck(theKeyVars, theIO, multiKeyMurmur32(theKeyVars, theIO));
            private final Hasher mPartitionHasher = multiKeyJenkins(theKeyVars, theIO);
            @Override
            public int compare(TapeElementInput theLeft, TapeElementInput theRight) {
                int aResult = 0;
                for (int aKey : theKeyVars) {
                    // Compares the raw stored longs at each key's offset, in key order, and stops
                    // at the first difference. This orders by the stored long, not by any value it
                    // maps to.
                    long aOffset = theIO.getLongIndex(aKey);
                    aResult = Longs.compare(readLong(theLeft, aOffset), readLong(theRight, aOffset));
                    if (aResult != 0) {
                        break;
                    }
                }
                return aResult;
            }

            @Override
            public Hasher getHasher() {
                return mHasher;
            }

            @Override
            public Hasher getPartitionHasher() {
                return mPartitionHasher;
            }
        };
    }

    /**
     * Both hashes are constants, 1 and 2, so hashing and partitioning never separate any elements.
     */
    private static Comparator allEqual() {
        return new Comparator() {
            private final Hasher mHasher = theReader -> 1;
            private final Hasher mPartitionHasher = theReader -> 2;
            @Override
            public int compare(TapeElementInput theLeft, TapeElementInput theRight) {
                return 0;
            }

            @Override
            public Hasher getHasher() {
                return mHasher;
            }

            @Override
            public Hasher getPartitionHasher() {
                return mPartitionHasher;
            }
        };
    }

     /**
      * Reads one type byte from each input and then compares what follows, advancing both inputs.
      * When the two sides fall into different categories, the result returns at once and no
      * payload is read.
      */
     private static ValueOrError.Int compareValues(TapeElementInput theLeftElementInput,
                                            TapeElementInput theRightElementInput) {
        byte aLeftType = theLeftElementInput.readByte();
        byte aRightType = theRightElementInput.readByte();

        // BNodes sort before the URIs, which sort before the literals

        // blank nodes sort before URIs and literals; BNodes sort lexicographically
        boolean aIsLeftBNode = aLeftType == 1;
        boolean aIsRightBNode = aRightType == 1;

        if (aIsLeftBNode && aIsRightBNode) {
            return BytewiseStringUtils.lexicographicCompare(theLeftElementInput, theRightElementInput);
        }

        if (aIsLeftBNode) {
            return ValueOrError.MinusOne;
        }

        if(aIsRightBNode) {
            return ValueOrError.One;
        }

        // URIs sort before literals; order lexicographically
        boolean aIsLeftURI = aLeftType == 0;
        boolean aIsRightURI = aRightType == 0;

        if (aIsLeftURI && aIsRightURI) {
            return BytewiseStringUtils.lexicographicCompare(theLeftElementInput, theRightElementInput);
        }
        else if (aIsLeftURI) {
            return ValueOrError.MinusOne;
        }
        else if (aIsRightURI) {
            return ValueOrError.One;
        }

        // custom compare of all other datatypes

        boolean aIsLeftStatement = ValueSerializer.isStatementType(aLeftType);
        boolean aIsRightStatement = ValueSerializer.isStatementType(aRightType);

        // if both values are statements, then we compare the statements
        //
        // Statements are compared as first subject, then predicate, then object.
        // Statements sort before literals.
        if (aIsLeftStatement && aIsRightStatement) {
            return compareStatements(theLeftElementInput, theRightElementInput, aLeftType, aRightType);
        }
        else if (aIsLeftStatement) {
            return ValueOrError.MinusOne;
        }
        else if (aIsRightStatement) {
            return ValueOrError.One;
        }

        return ByteWisedLiteralComparator.EXTENDED.compare(theLeftElementInput, theRightElementInput, aLeftType, aRightType);
    }

    /**
     * Each recursive compareValues call consumes one nested typed value from both inputs, so the
     * three calls walk the statement's parts in turn. The first error or non-zero result is
     * returned unchanged, and the inputs are left wherever that call stopped.
     */
    private static ValueOrError.Int compareStatements(TapeElementInput theLeftElementInput,
                                               TapeElementInput theRightElementInput, byte aLeftType, byte aRightType) {
        ValueOrError.Int cmp = compareValues(theLeftElementInput, theRightElementInput);
        if (!cmp.isError() && cmp.intValue() == 0) {
            cmp = compareValues(theLeftElementInput, theRightElementInput);
            if (!cmp.isError() && cmp.intValue() == 0) {
                cmp = compareValues(theLeftElementInput, theRightElementInput);
                if (!cmp.isError() && cmp.intValue() == 0) {
                    // for equal statements, if both have contexts compare the contexts,
                    // if neither has a context treat as equal
                    // otherwise compare which one has the context
                    if (aLeftType == 32 && aRightType == 32) {
                        return compareValues(theLeftElementInput, theRightElementInput);
                    }
                    else if (aLeftType == 32) {
                        return ValueOrError.One;
                    }
                    else if (aRightType == 32) {
                        return ValueOrError.MinusOne;
                    }

                    return ValueOrError.Zero;
                }
                else {
                    return cmp;
                }
            }
            else {
                return cmp;
            }
        }
        else {
            return cmp;
        }
    }

    /**
     * Orders tape elements by a trailing section holding one entry per ordered variable. Each
     * entry is an 8-byte long, a 4-byte length and then that many inline bytes, and the section
     * starts after theSolutionSize bytes plus 8 more. The two readers are created once and reused
     * by every call, so the returned comparator carries reader state from one call to the next.
     */
    static Comparator byVariableComparator(int theNumberOfOrderedVars, boolean[] theAscending, int theSolutionSize, MappingDictionary theMappings) {

        InlinedSolutionByteReader aLeftByteReader = new InlinedSolutionByteReader();
        InlinedSolutionByteReader aRightByteReader = new InlinedSolutionByteReader();
        ValueComparator aValueComparator = ValueComparator.EXTENDED;

                        return (theLeft, theRight) -> {
                try {
                    aLeftByteReader.setInput(theLeft);
                    aRightByteReader.setInput(theRight);
                    // Jumps over the fixed-size solution block plus 8 bytes. For example, a
                    // solution size of 24 starts the sort entries 32 bytes past the element's
                    // position.
                    aLeftByteReader.setPosition(aLeftByteReader.getPosition() + theSolutionSize + 8);
                    aRightByteReader.setPosition(aRightByteReader.getPosition() + theSolutionSize + 8);

                    for (int i = 0; i < theNumberOfOrderedVars; i++) {
                        boolean aAsc = theAscending[i];

                        long aLeftSolutionLongValue = aLeftByteReader.readLong();
                        long aRightSolutionLongValue = aRightByteReader.readLong();

                        // Equal longs count as equal values. On the last ordered variable this
                        // ends the comparison with 0; on earlier ones, the length is read and the
                        // inline bytes are skipped so the next entry lines up.
                        if (aLeftSolutionLongValue == aRightSolutionLongValue) {
                            if ((theNumberOfOrderedVars - 1) == i) {
                                return 0;
                            }

                            // skip x bytes forward where x is the length - to skip value that is the same
                            int aLeftLength = aLeftByteReader.readInt();
                            int aRightLength = aRightByteReader.readInt();
                            long aLeftPosition = aLeftByteReader.getPosition();
                            long aRightPosition = aRightByteReader.getPosition();

                            if (aLeftLength > 0) {
                                aLeftByteReader.setPosition(aLeftPosition + aLeftLength);
                            }

                            if (aRightLength > 0) {
                                aRightByteReader.setPosition(aRightPosition + aRightLength);
                            }
                        }
                        else {
                            int aLeftLength = aLeftByteReader.readInt();
                            int aRightLength = aRightByteReader.readInt();

                            long aLeftPosition = aLeftByteReader.getPosition();
                            long aRightPosition = aRightByteReader.getPosition();

                            // when both are empty just skip
                            if ((aLeftLength == 0) && (aRightLength == 0)){
                                continue;
                            }
                                // The empty solution should always appear above the actual solution
                            else if ((aLeftLength == 0) && (aRightLength > 0)) {
                                // A zero length on one side only puts that side first when
                                // ascending and last when descending. For example, an ascending
                                // sort with an empty left side returns -1.
                                return aAsc ? -1 : 1;
                            }
                            else if ((aRightLength == 0) && (aLeftLength > 0)) {
                                return aAsc ? 1 : -1;
                            }
                            else if (aLeftLength == Utilities.DUMMY_INDEX || aRightLength == Utilities.DUMMY_INDEX) {
                                // when they are not inlined - just use values
                                Value aLeftValue = theMappings.getValue(aLeftSolutionLongValue);
                                Value aRightValue = theMappings.getValue(aRightSolutionLongValue);

                                if (aLeftLength > 0) {
                                    aLeftByteReader.setPosition(aLeftPosition + aLeftLength);
                                }

                                if (aRightLength > 0) {
                                    aRightByteReader.setPosition(aRightPosition + aRightLength);
                                }

                                ValueOrError.Int aResult = aValueComparator.compare(aLeftValue, aRightValue);
                                if (aResult.intValue() != 0) {
                                    return handleComparisonResult(aAsc, aResult);
                                }
                            }
                            else {
                                // Otherwise the inline bytes hold typed values that compareValues
                                // compares. Both readers are then set to the end of their entries,
                                // because compareValues may stop anywhere inside them.
                                ValueOrError.Int aResult = compareValues(aLeftByteReader, aRightByteReader);
                                if (aResult.intValue() != 0) {
                                    return handleComparisonResult(aAsc, aResult);
                                }
                                aLeftByteReader.setPosition(aLeftPosition + aLeftLength);
                                aRightByteReader.setPosition(aRightPosition + aRightLength);
                            }
                        }
                    }

                    return 0;
                } catch (IOException theEx) {
                    throw Utilities.rethrow(theEx);
                }
        };
    }

    /**
     * Flips the sign for descending order, so 3 becomes -3.
     */
    private static int handleComparisonResult(boolean aAsc, ValueOrError.Int aResult) {
        int aIntResult = aResult.intValue();

        if (!aAsc)
            aIntResult = -aIntResult;

        return aIntResult;
    }

    /**
     * Compares inlined long values of the same type; values of differing or non-comparable types compare as equal.
     */
    public static LongComparator byVariable(boolean theSingleVarAsc, Comparator theComparator) {

        // Chooses the inliner that matches the platform byte order, so the type and payload are
        // read from the long in that order.
        LongInliner aLongInliner = ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN ? new BigEndianLongInliner() : new LittleEndianLongInliner();

        return new LongComparator() {

            private int compareInlined(long theLeft, long theRight, byte aTypeInt) {
                boolean aIsBNode = aTypeInt == 1;
                if (aIsBNode)
                    return BytewiseStringUtils.lexicographicCompare(aLongInliner, theLeft, theRight);

                // Type 6 and all types above 7 compare lexicographically as byte strings, the same
                // way as type 1.
                boolean aIsString = aTypeInt > 7 || aTypeInt == 6;
                if (aIsString)
                    return BytewiseStringUtils.lexicographicCompare(aLongInliner, theLeft, theRight);

                if (aTypeInt == 2)
                    return Boolean.compare(aLongInliner.readBoolean(theLeft), aLongInliner.readBoolean(theRight));

                if (aTypeInt == 3)
                    return Integer.compare(aLongInliner.readInt(theLeft), aLongInliner.readInt(theRight));

                if (aTypeInt == 4)
                    return Long.compare(aLongInliner.readLong(theLeft), aLongInliner.readLong(theRight));

                if (aTypeInt == 5)
                    return Float.compare(aLongInliner.readFloat(theLeft), aLongInliner.readFloat(theRight));

                return 0;
            }

            @Override
            public int compare(long theLeft, long theRight) {
                // if the types are different, then we cannot compare the values
                // so the compare is neutral

                if (theLeft == theRight)
                    return 0;

                byte aLeftType = aLongInliner.readType(theLeft);
                byte aRightType = aLongInliner.readType(theRight);

                // Type 7 on either side makes the comparison neutral.
                if ((aLeftType == 7) || (aRightType == 7)) {
                    return 0;
                }

                if (aLeftType != aRightType) {
                    return 0;
                }

                // compareInlined returns 0 for types it does not handle. handleCompareResult
                // negates any non-zero result when theSingleVarAsc is false.
                int aResult = compareInlined(theLeft, theRight, aLeftType);
                return handleCompareResult(aResult);
            }

            private int handleCompareResult(int theResult) {
                if (theResult != 0) {
                    int aIntResult = theResult;

                    if (!theSingleVarAsc)
                        aIntResult = -aIntResult;

                    return aIntResult;
                }
                return 0;
            }

            // Reports that elements are compared through their inlined longs. The tape-input
            // overload below delegates to the supplied comparator without changing its result.
            @Override
            public boolean isInlined() {
                return true;
            }

            @Override
            public int compare(TapeElementInput theLeftTapeElementInput, TapeElementInput theRightTapeElementInput) {
                return theComparator.compare(theLeftTapeElementInput, theRightTapeElementInput);
            }
        };
    }
}
