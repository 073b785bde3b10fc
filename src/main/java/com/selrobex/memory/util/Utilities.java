package com.selrobex.memory.util;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.structure.sort.LongComparator;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;

import shadow.com.google.common.google.common.math.LongMath;

/**
 * <p>Title: Utilities</p>
 * <p>Description: Assorted utility methods.</p>
 */
public final class Utilities {
    public static final long KILOBYTE = 1024;

    /**
     * The page size in bytes.
     */
    public static final int PAGE_SIZE_IN_BYTES = 4 * (int) KILOBYTE;

    /**
     * The size of a gigabyte.
     */
    public static final long GIGABYTE = KILOBYTE * KILOBYTE * KILOBYTE;

    /**
     * Useful constants.
     */
    public static final int BYTE_SIZE_IN_BYTES = 1;
    public static final int BOOLEAN_SIZE_IN_BYTES = 1;
    public static final int SHORT_SIZE_IN_BYTES = 2;
    public static final int CHAR_SIZE_IN_BYTES = 2;
    public static final int INT_SIZE_IN_BYTES = 4;
    public static final int BYTE_SIZE_IN_BITS = 8;
    public static final int INT_SIZE_IN_BITS = INT_SIZE_IN_BYTES * BYTE_SIZE_IN_BITS;
    public static final int FLOAT_SIZE_IN_BYTES = 4;
    public static final int LONG_SIZE_IN_BYTES = 8;
    public static final int DOUBLE_SIZE_IN_BYTES = 8;
    public static final int DOUBLE_LONG_SIZE_IN_BYTES = 2 * LONG_SIZE_IN_BYTES;
    public static final int TRIPLE_LONG_SIZE_IN_BYTES = 3 * LONG_SIZE_IN_BYTES;
    public static final int QUAD_LONG_SIZE_IN_BYTES = 4 * LONG_SIZE_IN_BYTES;

    /**
     * These are log2 of sizes in bytes: LONG 3 for 8 bytes, DOUBLE_LONG 4 for 16, QUAD_LONG 5 for
     * 32. Shifting a byte count left by BITS_COUNT_BIT_POSITION gives bits.
     */
    public static final int BITS_COUNT_BIT_POSITION = 3;
    public static final int INT_BIT_POSITION = 2;
    public static final int LONG_BIT_POSITION = 3;
    public static final int CHAR_BIT_POSITION = 1;
    public static final int DOUBLE_LONG_BIT_POSITION = 4;
    public static final int QUAD_LONG_BIT_POSITION = 5;

    public static final int ONE = 1;
    public static final int TWO = 2;
    public static final int ZERO = 0;
    /**
     * Do nothing constructor.
     */
    private Utilities() {}

    /**
     * @param theException the throwable to rethrow.
     * @return if the throwable is unchecked then it is reraised. Otherwise the actual exception is stored in specially
     * prepared runtime exception.
     */
    public static RuntimeException rethrow(Throwable theException) {
        // Nested ExecutionExceptions are peeled off until one has no cause, so the innermost
        // failure is what surfaces.
        Throwable aException = theException;
        // unwrap
        while (aException instanceof ExecutionException && ((ExecutionException) aException).getCause() != null) {
            aException = ((ExecutionException) aException).getCause();
        }

        // just reraise if possible
        if (aException instanceof RuntimeException) {
            // This method never returns normally. The return type lets callers write "throw
            // rethrow(e)" so the compiler sees the path ends.
            throw (RuntimeException) aException;
        } else {
            // store real exception inside
            throw new RuntimeException(aException);
        }

    }

    public static int DUMMY_INDEX = -1;
    public static long PRE_MIN_LONG_VALUE = Long.MIN_VALUE + 1;

    /**
     * @param theArraySize the required array size.
     * @param theArray     current array.
     * @return a reference to the same array reinitialised to all nulls if the current array is big enough to hold
     * theArraySize elements and a reference to a new array otherwise.
     */
    public static MemoryBlock[] ensureArray(int theArraySize, MemoryBlock[] theArray) {
        // The returned array can be longer than theArraySize. The whole array is cleared, not just
        // the first theArraySize entries.
        MemoryBlock[] aArray = theArray != null && theArray.length >= theArraySize ? theArray : new MemoryBlock[theArraySize];
        Arrays.fill(aArray, null);
        return aArray;
    }

    /**
     * @param theArraySize    the required array size.
     * @param theArray        current array.
     * @param theDefaultValue the default value to fill the array with.
     * @return a reference to the same array reinitialised to theDefaultValue if the current array is big enough to hold
     * theArraySize elements and a reference to a new array otherwise.
     */
    public static int[] ensureArray(int theArraySize, int[] theArray, int theDefaultValue) {
        // When reused, every slot is reset to theDefaultValue, including slots beyond
        // theArraySize.
        int[] aArray = theArray != null && theArray.length >= theArraySize ? theArray : new int [theArraySize];
        Arrays.fill(aArray, theDefaultValue);
        return aArray;
    }

    /**
     * @param theValue non-zero is true,  zero is false.
     * @return the boolean representation.
     */
    public static boolean toBoolean(byte theValue) {
        return theValue != 0;
    }

    /**
     * @param theValue the boolean value.
     * @return 1 for primitive boolean true, 0 for primitive boolean false.
     */
    public static byte toByte(boolean theValue) {
        return theValue ? (byte) 1 : (byte) 0;
    }

    /**
     * @param theValue the value to test.
     * @return true if theValue is a power of two and greater than zero.
     */
    public static boolean isPositivePowerOfTwo(long theValue) {
        return theValue > ZERO && LongMath.isPowerOfTwo(theValue);
    }

    /**
     * Calculates theA mod theB if theB is a power of two. This is faster than classic mod.
     *
     * @param theA the number to use in modulo operation.
     * @param theB the modulo in form of a power of two.
     * @return theA mod theB
     */
    public static int modPowerOfTwo(int theA, int theB) {
        // theB must be a power of two. Unlike %, the result is never negative: -5 & 7 = 3, while
        // -5 % 8 = -5.
        return theA & (theB - ONE);
    }

    /**
     * Calculates theA mod theB if theB is a power of two. This is faster than classic mod.
     *
     * @param theA the number to use in modulo operation.
     * @param theB the modulo in form of a power of two.
     * @return theA mod theB
     */
    public static long modPowerOfTwo(long theA, int theB) {
        // theB - ONE is widened to long, so the mask keeps only the low bits of theA.
        return theA & (theB - ONE);
    }

    /**
     * Calculates log 2 (a) using the number of leading zeros. Note, the result has lower boundary.
     *
     * @param theValue the value to use in calculation.
     * @return log 2(a) with lower boundary.
     */
    public static int log2(int theValue) {
        // This is floor(log2). For 10 it gives 3, for 1 it gives 0, and for 0 it gives -1.
        return INT_SIZE_IN_BITS - ONE - Integer.numberOfLeadingZeros(theValue);
    }

    /**
     * Calculates log 2(a) using the number of leading zeros. Note, the result has lower boundary.
     *
     * @param theValue the value to use in calculation.
     * @return log 2(a) with lower boundary.
     */
    public static long log2(long theValue) {
        return LONG_SIZE_IN_BYTES * BYTE_SIZE_IN_BITS - ONE - Long.numberOfLeadingZeros(theValue);
    }

    /**
     * @param theValue the value to use in calculation.
     * @return the smallest power of two not less than theValue.
     */
    public static int ceilingNextPowerOfTwo(int theValue) {
        // For 5, numberOfLeadingZeros(4) = 29 and 1 << 3 = 8. For 1 and for 0 the result is 1.
        // Inputs above 2^30 shift by 31 and give a negative int.
        return ONE << INT_SIZE_IN_BITS - Integer.numberOfLeadingZeros(theValue - ONE);
    }

    /**
     * @param theValue the value to use in calculation.
     * @return the smallest power of two not less than theValue.
     */
    public static long ceilingNextPowerOfTwo(long theValue) {
        // For 0 and 1 the result is 1. Inputs above 2^62 give a negative long.
        return ((long) ONE) << LONG_SIZE_IN_BYTES * BYTE_SIZE_IN_BITS - Long.numberOfLeadingZeros(theValue - ONE);
    }

    /**
     * @param theBase          the base.
     * @param thePowerPosition the position of the power of two equal to the power degree.
     * @return power equal to theBase * 2 ^ thePowerPosition.
     */
    public static long multiplyLongPowerOfTwoAsLong(long theBase, int thePowerPosition) {
        return theBase << thePowerPosition;
    }

    /**
     * Generic multiplication of long base and long power positions.
     *
     * @param theBase          the base.
     * @param thePowerPosition the position of the power of two equal to the power degree.
     * @return power equal to theBase * 2 ^ thePowerPosition.
     */
    public static long multiplyLongPowerOfTwoAsLong(long theBase, long thePowerPosition) {
        // The int cast is harmless for a long shift, because Java uses only the low 6 bits of the
        // distance.
        return theBase << (int) thePowerPosition;
    }

    /**
     * Generic multiplication of char base and long power positions.
     *
     * @param theBase          the base.
     * @param thePowerPosition the position of the power of two equal to the power degree.
     * @return power equal to theBase * 2 ^ thePowerPosition.
     */
    public static char multiplyCharPowerOfTwoAsChar(char theBase, long thePowerPosition) {
        // The result is truncated to the low 16 bits of the shifted char.
        return (char) (theBase << (int) thePowerPosition);
    }

    /**
     * @param theBase          the base.
     * @param thePowerPosition the position of the power of two equal to the power degree.
     * @return power equal to theBase * 2 ^ thePowerPosition. This method guarantees no integer overflow.
     */
    public static long multiplyIntPowerOfTwoAsLong(int theBase, int thePowerPosition) {
        // The base is widened before the shift, so 1 shifted by 40 gives 2^40 rather than wrapping
        // at 32 bits.
        return ((long) theBase) << thePowerPosition;
    }

    /**
     * @param theBase          the base.
     * @param thePowerPosition the position of the power of two equal to the power degree.
     * @return power equal to theBase * 2 ^ thePowerPosition.
     */
    public static int multiplyIntPowerOfTwoAsInt(int theBase, int thePowerPosition) {
        return theBase << thePowerPosition;
    }

    /**
     * @param theBase          the base.
     * @param thePowerPosition the position of the power of two equal to the divider degree.
     * @return division equal to theBase / 2 ^ thePowerPosition.
     */
    public static byte divideLongPowerOfTwoAsByte(long theBase, int thePowerPosition) {
        // Only the low 8 bits of the shifted value are kept.
        return (byte) (theBase >> thePowerPosition);
    }

    /**
     * @param theBase          the base.
     * @param thePowerPosition the position of the power of two equal to the divider degree.
     * @return division equal to theBase / 2 ^ thePowerPosition.
     */
    public static int divideIntPowerOfTwoAsInt(int theBase, int thePowerPosition) {
        // Arithmetic shift rounds towards negative infinity: -5 >> 1 = -3, while -5 / 2 = -2.
        return (theBase >> thePowerPosition);
    }

    /**
     * @param theBase          the base.
     * @param thePowerPosition the position of the power of two equal to the divider degree.
     * @return division equal to theBase / 2 ^ thePowerPosition.
     */
    public static int divideLongPowerOfTwoAsInt(long theBase, int thePowerPosition) {
        return (int) (theBase >> thePowerPosition);
    }

    /**
     * @param theBase          the base.
     * @param thePowerPosition the position of the power of two equal to the divider degree.
     * @return division equal to theBase / 2 ^ thePowerPosition.
     */
    public static long divideLongPowerOfTwoAsLong(long theBase, int thePowerPosition) {
        return (theBase >> thePowerPosition);
    }

    /**
     * @param theBase          the base.
     * @param thePowerPosition the mask, a power of two minus one.
     * @return mask equal to theBase & thePowerPosition (modulo operation)
     */
    public static int maskIntPowerOfTwoAsInt(int theBase, int thePowerPosition) {
        return theBase & thePowerPosition;
    }

    /**
     * @param theBase          the base.
     * @param thePowerPosition the mask, a power of two minus one.
     * @return mask equal to theBase & thePowerPosition (modulo operation)
     */
    public static int maskLongPowerOfTwoAsInt(long theBase, int thePowerPosition) {
        // The int mask is sign-extended to long, so it must be non-negative to mask just the low
        // bits.
        return (int) (theBase & thePowerPosition);
    }

    /**
     * @param theBase          the base.
     * @param thePowerPosition the mask.
     * @return mask equal to theBase & thePowerPosition
     */
    public static long maskLongPowerOfTwoAsLong(long theBase, long thePowerPosition) {
        return theBase & thePowerPosition;
    }

    /**
     * @param theBase          the base.
     * @param thePowerPosition the mask.
     * @return mask equal to theBase & thePowerPosition
     */
    public static char maskCharPowerOfTwoAsChar(char theBase, long thePowerPosition) {
        // Only the low 16 bits of the long mask are used.
        return (char) (theBase & (char) (int) thePowerPosition);
    }

    /**
     * @param theBase          the base.
     * @param thePowerPosition the position of the power of two equal to the power degree.
     * @return power equal to theBase * 2 ^ thePowerPosition.
     */
    public static long multiplyBytePowerOfTwoAsLong(byte theBase, int thePowerPosition) {
        return ((long) theBase) << thePowerPosition;
    }

    /**
     * Calculates the address based on base index, offset and bit position.
     *
     * @param theIndex       the index.
     * @param theOffset      the offset.
     * @param theBitPosition the bit position of index.
     * @return expression theIndex << bitPosition + offset.
     */
    public static long calculateAddress(int theIndex, int theOffset, int theBitPosition) {
        // The index is widened before shifting, so large indices do not overflow int. Index 3 with
        // bit position 3 and offset 16 gives 40.
        return ((long) theIndex << theBitPosition) + theOffset;
    }

    /**
     * Reads theLength bytes from the resource into the long array, starting at byte offset theDstOffset of the array.
     *
     * @return the number of bytes read.
     */
    public static <R> long readFromResource(ByteAccessor<R> theStrategy, R theResource, long theSourceOffset, long[] theDestinationArray, long theDstOffset, long theLength, boolean theBigEndian) {
        long aLength = theLength;

        // A zero length returns before the array is indexed at all, so an empty or null array is
        // fine in that case only.
        if (aLength == ZERO) {
            return ZERO;
        }

        long aSourceAddress = theSourceOffset; // we set the first byte as offset
        // theDstOffset counts bytes across the array. For theDstOffset 13, the element index is 1
        // and the byte offset within it is 5, so the first merge takes min(3, theLength) bytes.
        int aLastIndex = (int) (theDstOffset >> LONG_BIT_POSITION);
        int aLastOffset = (int) Utilities.modPowerOfTwo(theDstOffset, LONG_SIZE_IN_BYTES);

        // A destination that starts mid-element needs its first element merged: masked, then OR-ed
        // with the bytes read, instead of overwritten.
        if (aLastOffset > ZERO) { // merging first chunk
            int aRemainingBytes = (int) Math.min(LONG_SIZE_IN_BYTES - aLastOffset, theLength);
            // each byte read replaces byte aLastOffset + i of the element, in the element's byte order
            for (int i = 0; i < aRemainingBytes; i++) {
                final int aShift = (theBigEndian ? LONG_SIZE_IN_BYTES - 1 - aLastOffset - i : aLastOffset + i) << BITS_COUNT_BIT_POSITION;
                theDestinationArray[aLastIndex] = theDestinationArray[aLastIndex] & ~(0xFFL << aShift)
                                                  | (theStrategy.getByte(theResource, aSourceAddress + i) & 0xFFL) << aShift;
            }
            aLastIndex++;

            aSourceAddress += aRemainingBytes;
            aLength -= aRemainingBytes;

            // The whole request fitted into the first partial element, so there are no full longs
            // or tail left.
            if (aLength == ZERO) {
                return theLength;
            }
        }

        // copying all full longs
        long aLongCount = aLength >> LONG_BIT_POSITION;
        int aRemainingBytes = (int) Utilities.modPowerOfTwo(aLength, LONG_SIZE_IN_BYTES);

        for (int i = 0; i < aLongCount; ) {
            theDestinationArray[aLastIndex] = ByteOrderUtil.readLong(theStrategy, theResource, aSourceAddress, theBigEndian);

            aSourceAddress += LONG_SIZE_IN_BYTES;
            aLastIndex++;

            i++;
        }

        if (aRemainingBytes != ZERO) {
            // merge remaining part: the bytes read replace the leading bytes of the element
            for (int i = 0; i < aRemainingBytes; i++) {
                final int aShift = (theBigEndian ? LONG_SIZE_IN_BYTES - 1 - i : i) << BITS_COUNT_BIT_POSITION;
                theDestinationArray[aLastIndex] = theDestinationArray[aLastIndex] & ~(0xFFL << aShift)
                                                  | (theStrategy.getByte(theResource, aSourceAddress + i) & 0xFFL) << aShift;
            }
        }

        return theLength;
    }

    /**
     * Reads theLength bytes from the resource into the char array, starting at byte offset theDstOffset of the array.
     *
     * @return the number of bytes read.
     */
    public static <R> long readFromResource(ByteAccessor<R> theStrategy, R theResource, long theSourceOffset, char[] theDestinationArray, long theDstOffset, long theLength, boolean theBigEndian) {
        long aLength = theLength;

        if (aLength == ZERO) {
            return ZERO;
        }

        long aSourceAddress = theSourceOffset; // we set the first byte as offset
        // Same layout as the long version with 2-byte elements. For theDstOffset 7, the element
        // index is 3 and the byte offset is 1.
        int aLastIndex = (int) (theDstOffset >> CHAR_BIT_POSITION);
        int aLastOffset = (int) Utilities.modPowerOfTwo(theDstOffset, CHAR_SIZE_IN_BYTES);

        if (aLastOffset > ZERO) { // merging first chunk
            // Char elements are two bytes wide, so the leading merge only happens for an odd
            // theDstOffset and takes exactly one byte.
            int aRemainingBytes = (int) Math.min(CHAR_SIZE_IN_BYTES - aLastOffset, theLength);
            // the byte read replaces the second byte of the element, in the element's byte order
            final int aShift = (theBigEndian ? 0 : 1) << BITS_COUNT_BIT_POSITION;
            theDestinationArray[aLastIndex] = (char) (theDestinationArray[aLastIndex] & ~(0xFF << aShift)
                                                      | (theStrategy.getByte(theResource, aSourceAddress) & 0xFF) << aShift);
            aLastIndex++;

            aSourceAddress += aRemainingBytes;
            aLength -= aRemainingBytes;

            if (aLength == ZERO) {
                return theLength;
            }
        }

        // copying all full chars
        long aLongCount = aLength >> CHAR_BIT_POSITION;
        int aRemainingBytes = (int) Utilities.modPowerOfTwo(aLength, CHAR_SIZE_IN_BYTES);

        for (int i = 0; i < aLongCount; ) {
            theDestinationArray[aLastIndex] = ByteOrderUtil.readChar(theStrategy, theResource, aSourceAddress, theBigEndian);

            aSourceAddress += CHAR_SIZE_IN_BYTES;
            aLastIndex++;

            i++;
        }

        if (aRemainingBytes != ZERO) {
            // merge remaining part
            char aCharMask = (char) ~(char) ((char) (1 << ((long) (CHAR_SIZE_IN_BYTES - aRemainingBytes) << BITS_COUNT_BIT_POSITION)) - 1);

            char aSrcChar = ByteOrderUtil.readChar(theStrategy, theResource, aRemainingBytes, (int) aSourceAddress, theBigEndian); // read from original source
            char aDstChar = (char) (theDestinationArray[aLastIndex] & aCharMask);
            aDstChar |= aSrcChar;

            theDestinationArray[aLastIndex] = aDstChar;
        }

        return theLength;
    }

    /**
     * Reads theLength bytes from the resource into the byte array, starting at index theDstOffset of the array.
     *
     * @return the number of bytes read.
     */
    public static <R> long readFromResource(ByteAccessor<R> theStrategy, R theResource, long theSourceOffset, byte[] theDestinationArray, int theDstOffset, long theLength) {
        if (theLength == ZERO) {
            return ZERO;
        }

        long aSourceAddress = theSourceOffset; // we set the first byte as offset
        int aLastIndex = theDstOffset;

        // One byte per step, with no bounds check. The array must hold theDstOffset + theLength
        // entries.
        for (int i = 0; i < theLength; ) {
            theDestinationArray[aLastIndex] = theStrategy.getByte(theResource, aSourceAddress);

            aSourceAddress += BYTE_SIZE_IN_BYTES;
            aLastIndex++;

            i++;
        }

        return theLength;
    }

    public static void resetByteReader(ByteReader theReader) {
        try {
            // An IOException is rethrown unchecked, wrapped as the cause of a RuntimeException.
            theReader.setPosition(0);
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    public static void copyMemory(long theSourcePosition, long theTargetPosition, long theBytesCount, MemoryBlockChain theSourceMemoryBlockChain,
                                  MemoryBlockChain theTargetMemoryBlockChain, int theBlockSizeMask, int theBlockSizeBitPosition, int theBlockSize) {
        if (theBytesCount == 0) {
            return;
        }

        // Different chains cannot overlap, so a plain forward copy is enough and the position
        // checks below are skipped.
        if (theSourceMemoryBlockChain != theTargetMemoryBlockChain) {
            copy(theSourcePosition, theTargetPosition, theBytesCount, theSourceMemoryBlockChain, theTargetMemoryBlockChain, theBlockSizeMask,
                 theBlockSizeBitPosition, theBlockSize);
            return;
        }

        if (theSourcePosition == theTargetPosition) {
            return;
        }

        // Source and target share a chain here, so the direction matters. When the target lies
        // after the source and the ranges overlap, moveRight copies from the high end backwards so
        // that source bytes are read before they are overwritten.
        if (theSourcePosition < theTargetPosition) {
            if (theSourcePosition + theBytesCount <= theTargetPosition) {
                copy(theSourcePosition, theTargetPosition, theBytesCount, theSourceMemoryBlockChain, theTargetMemoryBlockChain, theBlockSizeMask, theBlockSizeBitPosition,
                     theBlockSize);
            } else {
                moveRight(theSourcePosition, theTargetPosition, theBytesCount, theSourceMemoryBlockChain, theTargetMemoryBlockChain, theBlockSizeMask, theBlockSizeBitPosition,
                          theBlockSize);
            }
        } else if (theSourcePosition > theTargetPosition) {
            if (theSourcePosition - theBytesCount >= theTargetPosition) {
                copy(theSourcePosition, theTargetPosition, theBytesCount, theSourceMemoryBlockChain, theTargetMemoryBlockChain, theBlockSizeMask, theBlockSizeBitPosition,
                     theBlockSize);
            } else {
                moveLeft(theSourcePosition, theTargetPosition, theBytesCount, theSourceMemoryBlockChain, theTargetMemoryBlockChain, theBlockSizeMask, theBlockSizeBitPosition,
                         theBlockSize);
            }
        }
    }

    /**
     * Forward block-by-block copy. theBlockSizeMask must be theBlockSize - 1, and
     * theBlockSizeBitPosition must be log2(theBlockSize), or index and offset will disagree with
     * theBlockSize.
     */
    private static void copy(long theSourcePosition, long theTargetPosition, long theBytesCount, MemoryBlockChain theSourceMemoryBlockChain,
                             MemoryBlockChain theTargetMemoryBlockChain, int theBlockSizeMask, int theBlockSizeBitPosition, int theBlockSize) {
        int aSourceBlockOffset = Utilities.getOffset(theSourcePosition, theBlockSizeMask);
        int aSourceBlockIndex = Utilities.getIndex(theSourcePosition, theBlockSizeBitPosition);

        int aTargetBlockOffset = Utilities.getOffset(theTargetPosition, theBlockSizeMask);
        int aTargetBlockIndex = Utilities.getIndex(theTargetPosition, theBlockSizeBitPosition);

        long aRemainingBytes = theBytesCount;

        while (aRemainingBytes > 0) {
            MemoryBlock aSourceMemoryBlock = theSourceMemoryBlockChain.get(aSourceBlockIndex);
            MemoryBlock aTargetMemoryBlock = theTargetMemoryBlockChain.get(aTargetBlockIndex);

            // Each step stops at whichever block boundary comes first, in the source or the
            // target. With block size 4096, source offset 4000 and target offset 100, the first
            // step copies 96 bytes and the source then moves on to its next block.
            int aBytesToCopy = (int) Math.min(Math.min(theBlockSize - aSourceBlockOffset, theBlockSize - aTargetBlockOffset), aRemainingBytes);

            aTargetMemoryBlock.copyFromMemoryBlock(aSourceMemoryBlock, aSourceBlockOffset, aTargetBlockOffset, aBytesToCopy);

            aSourceBlockOffset += aBytesToCopy;

            // aBytesToCopy never exceeds theBlockSize minus the offset, so the offset reaches at
            // most theBlockSize and a single subtraction resets it to zero.
            if (aSourceBlockOffset >= theBlockSize) {
                aSourceBlockIndex++;
                aSourceBlockOffset -= theBlockSize;
            }

            aTargetBlockOffset += aBytesToCopy;

            if (aTargetBlockOffset >= theBlockSize) {
                aTargetBlockIndex++;
                aTargetBlockOffset -= theBlockSize;
            }

            aRemainingBytes -= aBytesToCopy;
        }
    }

    private static void moveRight(long theSourcePosition, long theTargetPosition, long theBytesCount, MemoryBlockChain theSourceMemoryBlockChain,
                                  MemoryBlockChain theTargetMemoryBlockChain, int theBlockSizeMask, int theBlockSizeBitPosition, int theBlockSize) {
        // These are the last byte of each range, inclusive. The walk goes from these positions
        // down towards the range starts.
        long theRightSourcePosition = theSourcePosition + theBytesCount - 1;
        long theRightTargetPosition = theTargetPosition + theBytesCount - 1;
        long aRemainingBytes = theBytesCount;

        while (aRemainingBytes > 0) {
            int aRightSourceBlockOffset = Utilities.getOffset(theRightSourcePosition, theBlockSizeMask);
            int aRightTargetBlockOffset = Utilities.getOffset(theRightTargetPosition, theBlockSizeMask);

            // Each chunk ends at the current right position and must stay inside one source block
            // and one target block. Offset + 1 is the number of bytes from the block start up to
            // and including that position.
            int aBytesToCopy = (int) Math.min(Math.min(aRightSourceBlockOffset + 1, aRightTargetBlockOffset + 1), aRemainingBytes);

            long aSourcePosition = theRightSourcePosition - aBytesToCopy + 1;
            long aTargetPosition = theRightTargetPosition - aBytesToCopy + 1;

            copy(aSourcePosition, aTargetPosition, aBytesToCopy, theSourceMemoryBlockChain, theTargetMemoryBlockChain, theBlockSizeMask, theBlockSizeBitPosition,
                 theBlockSize);

            aRemainingBytes -= aBytesToCopy;

            theRightSourcePosition -= aBytesToCopy;
            theRightTargetPosition -= aBytesToCopy;
        }
    }

    private static void moveLeft(long theSourcePosition, long theTargetPosition, long theBytesCount, MemoryBlockChain theSourceMemoryBlockChain,
                                 MemoryBlockChain theTargetMemoryBlockChain, int theBlockSizeMask, int theBlockSizeBitPosition, int theBlockSize) {
        // Every chunk's target is its source minus aDelta, so the fixed distance between the two
        // ranges is preserved.
        long aDelta = theSourcePosition - theTargetPosition;

        long aCopiedBytes = 0;
        long aRemainingBytes = theBytesCount;

        while (aCopiedBytes < theBytesCount) {
            long aSourcePosition = theSourcePosition + aCopiedBytes;

            int aSourceBlockOffset = Utilities.getOffset(theSourcePosition, theBlockSizeMask);

            long aBytesToCopy = Math.min(aRemainingBytes, theBlockSize - aSourceBlockOffset);

            copy(aSourcePosition, aSourcePosition - aDelta, aBytesToCopy, theSourceMemoryBlockChain, theTargetMemoryBlockChain, theBlockSizeMask,
                 theBlockSizeBitPosition, theBlockSize);

            aCopiedBytes += aBytesToCopy;
            aRemainingBytes -= aBytesToCopy;
        }
    }

    /**
     * With mask 4095, position 10000 maps to offset 1808 within its block.
     */
    public static int getOffset(long theSourcePosition, int theBlockSizeMask) {
        return maskLongPowerOfTwoAsInt(theSourcePosition, theBlockSizeMask);
    }

    /**
     * With a block size of 4096 (bit position 12, mask 4095), position 10000 maps to block 2.
     */
    public static int getIndex(long theSourcePosition, int theBlockSizeBitPosition) {
        return divideLongPowerOfTwoAsInt(theSourcePosition, theBlockSizeBitPosition);
    }

    public static LongComparator getComparator(LongComparator theComparator) {
        // A null comparator falls back to ascending numeric order of the longs.
        return theComparator == null ? Long::compare : theComparator;
    }
}
