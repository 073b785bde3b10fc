/*
 * Builds lean solutions and describes their layout. Each factory holds an array of variable ids,
 * where position i names the variable whose value lives in register i, and a conversion table that
 * maps each variable id back to its register. Variable 0 is reserved for multiplicity.
 * getSolutionIO presents a solution as a flat run of 8-byte values in register order. Each
 * SolutionIO shares one flyweight reader and one mutable solution, so later getReader and
 * getElement calls reuse and overwrite what earlier calls returned. Reads go through the reader
 * and its access strategy, which turn byte positions into register indexes and then into variable
 * ids.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.memory.accessor.impl.SystemMemoryAccessor;
import com.selrobex.memory.accessor.impl.byteaccessors.ByteArrayAccessor;
import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.plan.eval.operator.LeanSolution;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionExtender;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionJoiner;
import com.selrobex.drasator.plan.eval.operator.mmcollections.SolutionIO;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;
import java.util.function.IntUnaryOperator;
import java.util.stream.IntStream;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Sets;
import shadow.com.google.common.google.common.primitives.Longs;

/**
 * A factory for memory-efficient solutions
 */
public class LeanSolutionFactory implements SolutionFactory<LeanSolution> {

    /**
     * An empty factory has no registers and no table, so this solution returns 0 from get for any
     * non-negative id and 1 from getMultiplicity.
     */
    public static final LeanSolution EMPTY_SOLUTION = new LeanSolutionFactory().newSolution();

    /**
     * Reserved variable id for multiplicity; a factory that stores it maps this id to register 0
     * in its conversion table.
     */
    public static final int MULT_VAR = 0;

    /**
     * Position i holds the id of the variable whose value lives in register i; when multiplicity
     * is stored, entry 0 is MULT_VAR.
     */
    private final int[] mVariables;

    /**
     * Indexed by variable id, up to the largest id held; each entry is that variable's register
     * index, or -1 for ids the factory does not hold.
     */
    private final int[] mConversionTable;

    /**
     * With mult the extra slot keeps its default value 0 (MULT_VAR), which the constructor's
     * assert keeps out of vars, and sorting moves it to the front when every other id is positive;
     * e.g. {5, 3} with mult gives [0, 3, 5].
     */
    private static int[] initVariables(Set<Integer> vars, boolean mult) {
        final int[] arr;
        int i;
        if (mult) {
            arr = new int[vars.size() + 1];
            i = 1;
        } else {
            arr = new int[vars.size()];
            i = 0;
        }
        for (final int v : vars) {
            arr[i++] = v;
        }
        Arrays.sort(arr);
        return arr;
    }

    /**
     * Example: [0, 3, 5] gives a table of length 6, [0, -1, -1, 1, -1, 2]; an empty input gives an
     * empty table because maxVar stays -1.
     */
    private static int[] initConversionTable(int[] vars) {
        int maxVar = -1;
        for (int theVar : vars) {
            maxVar = Math.max(maxVar, theVar);
        }
        final int[] conversion = new int[vars.length != 0 ? maxVar + 1 : 0];
        Arrays.fill(conversion, -1);
        int index = 0;
        for (int var : vars) {
            conversion[var] = index++;
        }
        return conversion;
    }

    /**
     * Keeps both arrays exactly as given, without rebuilding the table from the variables.
     */
    private LeanSolutionFactory(int[] vars, int[] conversion) {
        mVariables = vars;
        mConversionTable = conversion;
    }

    public LeanSolutionFactory() {
        mVariables = new int[0];
        mConversionTable = new int[0];
    }

    /**
     * Variables 1..theSize map to registers 0..theSize-1, and table entry 0 is -1, so there is no
     * multiplicity; e.g. theSize 3 gives vars [1, 2, 3] and table [-1, 0, 1, 2].
     */
    public LeanSolutionFactory(int theSize) {
        if (theSize == 0) {
            mVariables = new int[0];
            mConversionTable = new int[0];
        } else {
            mVariables = IntStream.range(1, theSize + 1).toArray();
            mConversionTable = new int[mVariables.length + 1];
            mConversionTable[MULT_VAR] = -1;
            for (int i = 1; i < mConversionTable.length; i++) {
                mConversionTable[i] = i - 1;
            }
        }
    }

    public LeanSolutionFactory(Set<Integer> vars){
        this(vars, false);
    }

    public LeanSolutionFactory(Set<Integer> vars, boolean mult) {
        assert !vars.contains(MULT_VAR) : "var(0) is reserved for multiplicity";
        mVariables = initVariables(vars, mult);
        mConversionTable = initConversionTable(mVariables);
    }

    /**
     * Builds the table from the given ids in their given order; copyIfDifferent uses it with a
     * copy of another factory's ids.
     */
    private LeanSolutionFactory(int[] vars) {
        mVariables = vars;
        mConversionTable = initConversionTable(mVariables);
    }

    /**
     * Takes as variables the table indexes with non-negative entries, in index order, and keeps
     * the table as passed; e.g. [0, -1, 1] gives vars [0, 2], so multiplicity is stored.
     */
    @VisibleForTesting
    static LeanSolutionFactory forConversionTable(int[] conversion) {
        return new LeanSolutionFactory(IntStream.range(MULT_VAR, conversion.length)
                                                .filter(i -> conversion[i] >= 0)
                                                .toArray(), conversion);
    }

    /**
     * Only an exact class match returns the same instance; subclasses and other factories are
     * rebuilt from getVariables, and the result stores multiplicity only if those ids include 0.
     */
    public static LeanSolutionFactory copyIfDifferent(SolutionFactory<?> factory) {
        if (factory.getClass().equals(LeanSolutionFactory.class)) {
            return (LeanSolutionFactory) factory;
        }
        final int[] vars = factory.getVariables();
        final int[] copy = Arrays.copyOf(vars, vars.length);
        return new LeanSolutionFactory(copy);
    }

    /**
     * A non-negative table entry for id 0 means a register is set aside for multiplicity; an empty
     * table means none.
     */
    private boolean storesMultiplicity() {
        return mConversionTable.length > 0 && mConversionTable[MULT_VAR] >= 0;
    }

    /**
     * Shifts every variable's register up by one and gives slot 0 to multiplicity: the new vars
     * and conversion entry 0 both keep their default 0. Example: vars [1, 2] with table [-1, 0, 1]
     * become vars [0, 1, 2] with table [0, 1, 2].
     */
    LeanSolutionFactory addMultiplicity() {
        if (storesMultiplicity()) {
            return this;
        }
        final int[] vars = new int[mVariables.length + 1];
        // Taking the max with 1 ensures there is an entry for id 0 even when the table is empty,
        // e.g. an empty factory becomes vars [0] with table [0].
        final int[] conversion = new int[Math.max(mConversionTable.length, MULT_VAR + 1)];
        System.arraycopy(mVariables, 0, vars, 1, mVariables.length);
        for (int var = 1; var < mConversionTable.length; var++) {
            final int local = mConversionTable[var];
            conversion[var] = local >= 0 ? local + 1 : -1;
        }
        return new LeanSolutionFactory(vars, conversion);
    }

    /**
     * Returns the factory's own array; LeanSolutionImpl stores this same array rather than a copy.
     */
    int[] getConversionTable() {
        return mConversionTable;
    }

    /**
     * The multiplicity slot is dropped by copying; without it, the caller receives the same array
     * the factory holds.
     */
    @Override
    public int[] getVariables() {
        if (storesMultiplicity()) {
            return Arrays.copyOfRange(mVariables, 1, mVariables.length);
        } else {
            return mVariables;
        }
    }

    @Override
    public LeanSolutionImpl newSolution() {
        return newSolutionInternal();
    }

    private LeanSolutionImpl newSolutionInternal() {
        Preconditions.checkArgument(mVariables != null, "Should specify variable indexes");
        return new LeanSolutionImpl(this, allocateRegisters());
    }

    /**
     * One zeroed long per entry of mVariables, the multiplicity slot included; LeanSolutionImpl
     * reads a zero multiplicity as 1 and zero variable values as unbound.
     */
    long[] allocateRegisters() {
        return new long[mVariables.length];
    }

    /**
     * Both overloads build fresh factories from their arguments alone, independent of this
     * factory's variables.
     */
    @Override
    public LeanSolutionFactory variables(Set<Integer> vars, boolean multiplicity) {
        return new LeanSolutionFactory(vars, multiplicity);
    }

    @Override
    public LeanSolutionFactory variables(int theVarNumber) {
        return new LeanSolutionFactory(theVarNumber);
    }

    @Override
    public SolutionJoiner createSolutionJoiner(Set<Integer> theLeftVars, Set<Integer> theRightVars) {
        // The joined factory covers the union of both sides and stores no multiplicity, whatever
        // this factory does.
        final LeanSolutionFactory aJoinedFactory = new LeanSolutionFactory(Sets.union(theLeftVars, theRightVars));
        return new LeanSolutionJoiner(theLeftVars, theRightVars, aJoinedFactory);
    }

    @Override
    public SolutionExtender createSolutionExtender(Set<Integer> theVars) {
        // Tells the extender whether solutions from this factory carry a multiplicity register.
        return new LeanSolutionExtender(theVars, storesMultiplicity());
    }

    @Override
    public SolutionIO<Solution> getSolutionIO() {
        // The reader and mutable solution created here are shared by every call on the returned
        // SolutionIO, so a caller must finish with one reader or element before requesting the
        // next.
        final FlyweightSolutionReader aReader = new FlyweightSolutionReader();
        final LeanSolutionImpl aMutableSolution = newSolutionInternal();
        // byte offset of each variable's register within the serialized solution
        final int[] aVariableOffsets = new int[mConversionTable.length];
        for (int i = 0; i < mConversionTable.length; i++) {
            // Shifting by 3 multiplies by 8 to turn a register index into a byte offset; e.g.
            // register 2 becomes 16, while absent ids get -8.
            aVariableOffsets[i] = mConversionTable[i] << 3;
        }

        return new SolutionIO<Solution>() {
            @Override
            public int byteSize() {
                // Eight bytes per register, multiplicity slot included; e.g. three registers give
                // 24.
                return Utilities.multiplyIntPowerOfTwoAsInt(mVariables.length, 3);
            }

            @Override
            public SolutionByteAccessor getSolutionLongAndByteAccessor() {
                return aReader.mStrategy;
            }

            @Override
            public int getLongIndex(int theAttributeIndex) {
                // Despite the method name, the value is a byte offset, looked up by variable id.
                return aVariableOffsets[theAttributeIndex];
            }

            @Override
            public void readFrom(ByteWriter theTargetWriter, Solution theSourceSolution) throws IOException {
                // Walking mVariables writes values in register order, because variable
                // mVariables[i] lives in register i; the bytes therefore match the layout that
                // writeTo copies back in bulk. For a lean source that stores multiplicity, var 0
                // writes its raw multiplicity register.
                for (int var : mVariables) {
                    theTargetWriter.writeLong(theSourceSolution.get(var));
                }
            }

            @Override
            public ByteReader getReader(Solution theElement) {
                assert theElement instanceof LeanSolutionImpl;
                // Points the shared reader at this solution and rewinds it to position 0.
                aReader.setSolution((LeanSolutionImpl) theElement);
                return aReader;
            }

            @Override
            public LeanSolution getElement(ByteReader theBinaryData) {
                try {
                    // Refills the shared solution in place; earlier results from getElement change
                    // along with it.
                    writeTo(theBinaryData, aMutableSolution);
                } catch (IOException theE) {
                    throw Utilities.rethrow(theE);
                }
                return aMutableSolution;
            }

            @Override
            public void writeTo(ByteReader theBinaryData, Solution theTarget) throws IOException {
                assert theTarget instanceof LeanSolutionImpl;
                final LeanSolutionImpl aSolution = (LeanSolutionImpl) theTarget;
                // Copies every register in one bulk read; with the flyweight reader this needs an
                // 8-aligned position, and byteSize is always a multiple of 8.
                theBinaryData.readBuffer(aSolution.getRegisters(), 0, byteSize());
            }

            @Override
            public long getVariableValue(int theVarName, ByteReader theSolutionReader) throws IOException {
                // Seeks to an absolute offset, not one relative to the current position, so the
                // solution must start at position 0 of this reader; the reader is left just past
                // the long it read.
                theSolutionReader.setPosition(aVariableOffsets[theVarName]);
                return theSolutionReader.readLong();
            }

            @Override
            public void writeTo(ByteReader theBinaryData, Solution theTarget, int[] theVars) throws IOException {
                assert theTarget instanceof LeanSolutionImpl;
                final LeanSolutionImpl aSolution = (LeanSolutionImpl) theTarget;
                // Offsets are taken from the position at entry, so the solution may start anywhere
                // in a larger stream; afterwards the reader sits after the last variable read, not
                // at the end of the solution.
                final long aPosition = theBinaryData.getPosition();
                for (final int aVar : theVars) {
                    theBinaryData.setPosition(aPosition + aVariableOffsets[aVar]);
                    final long aValue = theBinaryData.readLong();
                    aSolution.set(aVar, aValue);
                }
            }

            @Override
            public int compare(ByteReader theLeftData, ByteReader theRightData) throws IOException {
                if (LeanSolutionFactory.this.mVariables.length == 0) {
                    return 0;
                }
                // Compares register by register as signed longs, and the first difference decides;
                // both readers advance from their current positions, and an early return leaves
                // them partway through the solution.
                for (int i = 0; i < LeanSolutionFactory.this.mVariables.length; i++) {
                    final int cmp = Longs.compare(theLeftData.readLong(), theRightData.readLong());
                    if (cmp != 0) {
                        return cmp;
                    }
                }
                return 0;
            }

            @Override
            public int hashCode(ByteReader theData, int theBase, HashCombinator theCombinator, IntUnaryOperator theFinalizer) throws IOException {
                int aResult = theBase;
                // Folds every register, multiplicity slot included, into theBase in order; the
                // finalizer is applied only when one is given.
                for (int i = 0; i < LeanSolutionFactory.this.mVariables.length; i++) {
                    final long aVar = theData.readLong();
                    aResult = theCombinator.apply(aResult, aVar);
                }
                return theFinalizer != null ? theFinalizer.applyAsInt(aResult) : aResult;
            }
        };
    }

    /**
     * Lets byte-level helpers read a Solution as if it were serialized: a register position maps
     * to a variable id through mVariables, then to a value through solution.get; putByte is
     * unsupported, so the view is read-only.
     */
    private final class LeanSolutionAccessStrategy implements SolutionIO.SolutionByteAccessor {

        static final int longMask = 0x07;

        @Override
        public long getLong(Solution solution, int varIndex) {
            // varIndex is a register position, not a variable id; because the value is fetched by
            // id, any Solution holding the same ids can be read.
            if (varIndex < mVariables.length) {
                return solution.get(mVariables[varIndex]);
            }
            throw new IllegalArgumentException("Offset is out of range");
        }

        long getLongAt(Solution solution, long offset) {
            // Shifting right by 3 drops the byte within the long, e.g. offset 20 reads register 2.
            return getLong(solution, (int) (offset >> 3));
        }

        @Override
        public byte getByte(Solution solution, long offset) {
            // Byte 0 is the least significant byte of its register; e.g. offset 13 selects
            // register 1, byte 5 and a shift of 40, so bits 40–47 are returned.
            final int varIndex = (int) (offset >> 3);
            final long value = getLong(solution, varIndex);
            final int bytePosition = (int) (offset & longMask);
            final int bitsPosition = bytePosition << 3;
            return (byte) (value >> bitsPosition);
        }

        @Override
        public void putByte(Solution solution, long offset, byte value) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * A ByteReader over one solution's registers that serializes nothing: the position is a byte
     * offset into a virtual layout of 8 bytes per register, and the length is fixed when the
     * reader is built. setSolution must be called before any read.
     */
    public final class FlyweightSolutionReader implements ByteReader {

        final LeanSolutionAccessStrategy mStrategy;

        long mPosition;

        final long mLength;

        LeanSolutionImpl mSolution;

        FlyweightSolutionReader() {
            mStrategy = new LeanSolutionAccessStrategy();
            mPosition = 0;
            mLength = Utilities.multiplyIntPowerOfTwoAsLong(mVariables.length, 3);
            mSolution = null;
        }

        void setSolution(LeanSolutionImpl theSolution) {
            mSolution = theSolution;
            mPosition = 0;
        }

        @Override
        public long length() {
            return mLength;
        }

        @Override
        public long getPosition() {
            return mPosition;
        }

        @Override
        public void setPosition(long thePosition) {
            mPosition = thePosition;
        }

        @Override
        public int read(byte[] theData) {
            return read(theData, 0, theData.length);
        }

        @Override
        public int read(byte[] theData, int offset, int theLength) {
            return writeToResource(ByteArrayAccessor.INSTANCE, theData, offset, theLength);
        }

        @Override
        public int readNative(long address, int theLength) {
            // Fast path for an 8-aligned position and length: whole registers are copied straight
            // to native memory; anything else goes byte by byte through writeToResource. The copy
            // count is capped at the reader's total length.
            if (Utilities.modPowerOfTwo(mPosition, 8) == 0
                && Utilities.modPowerOfTwo(theLength, 8) == 0) {
                final int toCopy = (int) Math.min(theLength, length());
                int aLastIndex = Utilities.divideLongPowerOfTwoAsInt(mPosition, 3);
                for (long offset = address; offset != address + toCopy; offset += 8) {
                    SystemMemoryAccessor.NATIVE_MEMORY.putLong(offset, mStrategy.getLong(mSolution, aLastIndex++));
                }
                mPosition += toCopy;
                return toCopy;
            } else {
                return writeToResource(ByteAccessor.MEMORY_ACCESSOR_BYTE_ACCESSOR,
                                       SystemMemoryAccessor.NATIVE_MEMORY,
                                       address,
                                       theLength);
            }
        }

        @Override
        public long readBuffer(long[] theBuffer, long theOffset, long theLength) {
            // The position, offset and length are all byte counts and must be multiples of 8, so
            // they can be turned into long indexes; e.g. position 8, offset 0 and length 16 copy
            // registers 1 and 2 into buffer slots 0 and 1. Registers are read directly, not
            // through the strategy.
            if (Utilities.modPowerOfTwo(mPosition, 8) == 0
                && Utilities.modPowerOfTwo(theOffset, 8) == 0
                && Utilities.modPowerOfTwo(theLength, 8) == 0) {
                System.arraycopy(mSolution.getRegisters(),
                                 (int) (mPosition >> 3),
                                 theBuffer,
                                 (int) (theOffset >> 3),
                                 (int) (theLength >> 3));
                mPosition += theLength;
                return theLength;
            } else {
                throw new UnsupportedOperationException("unsupported for non aligned longs");
            }
        }

        @Override
        public byte readByte() {
            final byte value = mStrategy.getByte(mSolution, mPosition);
            mPosition += 1;
            return value;
        }

        @Override
        public int readInt() {
            // Multi-byte reads go through the strategy at the current position in the system's
            // byte order, then advance the position by the value's width.
            final int value = ByteOrderUtil.readInt(mStrategy, mSolution, mPosition, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
            mPosition += 4;
            return value;
        }

        @Override
        public int readVInt() {
            // No variable-length encoding is used; the V-methods read the same fixed widths as
            // readInt and readLong.
            return readInt();
        }

        @Override
        public long readLong() {
            // Takes the whole register that contains mPosition, ignoring any byte offset inside
            // it; e.g. position 12 returns register 1 and moves the position on to 20.
            final long value = mStrategy.getLongAt(mSolution, mPosition);
            mPosition += 8;
            return value;
        }

        @Override
        public long readVLong() {
            return readLong();
        }

        @Override
        public double readDouble() {
            final double value = ByteOrderUtil.readDouble(mStrategy, mSolution, mPosition, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
            mPosition += 8;
            return value;
        }

        @Override
        public float readFloat() {
            final float value = ByteOrderUtil.readFloat(mStrategy, mSolution, mPosition, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
            mPosition += 4;
            return value;
        }

        @Override
        public short readShort() {
            final short value = ByteOrderUtil.readShort(mStrategy, mSolution, mPosition, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
            mPosition += 2;
            return value;
        }

        @Override
        public String readString() {
            throw new UnsupportedOperationException("");
        }

        /**
         * Copies up to theLength bytes, capped at length(), from the current position into
         * theResource at theOffset, in three phases: the tail of a partly read register, then
         * whole registers, then the head of the last register. Example: position 5 and length 12
         * copy bytes 5–7 of register 0, then all of register 1, then byte 0 of register 2, leaving
         * the position at 17.
         */
        private <R> int writeToResource(ByteAccessor<R> theStrategy, R theResource, long theOffset, int theLength) {
            int aLengthToCopy = (int) Math.min(theLength, length());
            int aLength = aLengthToCopy;
            long aOffset = theOffset;
            if (aLength == 0) {
                return aLength;
            }
            int aLastIndex = Utilities.divideLongPowerOfTwoAsInt(mPosition, 3);

            int aBytesOffset = (int) Utilities.modPowerOfTwo(mPosition, 8);
            // When the position is aligned and theLength is at least 8, this is 8, and the partial
            // first phase is skipped.
            int aRemainingBytesToWrite = Math.min(8 - aBytesOffset, theLength);

            if (aRemainingBytesToWrite < 8) {
                ByteOrderUtil.writeLong(theStrategy,
                                        theResource,
                                        aOffset,
                                        aBytesOffset,
                                        mStrategy.getLong(mSolution, aLastIndex),
                                        aRemainingBytesToWrite,
                                        ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
                aLength -= aRemainingBytesToWrite;
                // The request fit inside the current register, so the copy stops after the partial
                // write.
                if (aLength <= 0) {
                    mPosition += aRemainingBytesToWrite;
                    return aRemainingBytesToWrite;
                }
                ++aLastIndex;
                aOffset += aRemainingBytesToWrite;
            }

            // Dividing by 8 gives the number of whole registers still to copy.
            final int aLongCount = Utilities.divideIntPowerOfTwoAsInt(aLength, 3);
            for (int i = 0; i < aLongCount; i++) {
                ByteOrderUtil.writeLong(theStrategy,
                                        theResource,
                                        aOffset + Utilities.multiplyIntPowerOfTwoAsLong(i, 3),
                                        mStrategy.getLong(mSolution, aLastIndex + i),
                                        ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
            }

            // The remainder modulo 8 gives the bytes to take from the start of the register after
            // the whole ones.
            aRemainingBytesToWrite = Utilities.modPowerOfTwo(aLength, 8);
            if (aRemainingBytesToWrite != 0) {
                ByteOrderUtil.writeLong(theStrategy,
                                        theResource,
                                        aOffset + Utilities.multiplyIntPowerOfTwoAsLong(aLongCount, 3),
                                        0,
                                        mStrategy.getLong(mSolution, aLastIndex + aLongCount),
                                        aRemainingBytesToWrite,
                                        ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
            }
            mPosition += aLengthToCopy;
            return aLengthToCopy;
        }
    }
}
