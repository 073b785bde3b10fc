/*
 * Collects static helpers for object and long arrays, mostly sorted and partly filled, where a
 * size argument says how many leading slots are in use. Searches follow the Arrays.binarySearch
 * convention of index or -(insertion point) - 1, and the normalize methods map that to a position.
 * insert, delete and removeDuplicates shift elements and keep unused trailing slots null, and
 * insert may return a larger copy that the caller must keep.
 */
package com.selrobex.common.primitives;

import java.util.Arrays;
import java.util.Comparator;
import java.util.NoSuchElementException;
import java.util.Objects;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.PeekingIterator;
import shadow.com.google.common.google.common.collect.UnmodifiableIterator;

/**
 * Operations on arrays, mostly sorted ones. The searches return, as {@link Arrays#binarySearch}, the index of the
 * element found or {@code -(insertion point) - 1}; {@link #normalizeAfter(int)} and {@link #normalizeBefore(int)}
 * turn such a result into a position.
 */
public final class ArrayUtil {

    /**
     * Throwing from the private constructor stops instantiation even through reflection.
     */
    private ArrayUtil() {
        throw new AssertionError();
    }

    /**
     * Returns a new array of the given length whose runtime type is {@code Object[]}.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] newArray(final int theSize) {
        // The array is really Object[], so storing it in a variable of a concrete array type such
        // as String[] fails with ClassCastException at the caller.
        return (T[]) new Object[theSize];
    }

    public static <T> PeekingIterator<T> iterator(final T[] theArray) {
        return iterator(theArray, 0, theArray.length);
    }

    /**
     * Returns an iterator over the elements of the array from {@code theBegin} (inclusive) to {@code theEnd}
     * (exclusive).
     */
    public static <T> PeekingIterator<T> iterator(final T[] theArray, final int theBegin, final int theEnd) {
        // Requires 0 <= theBegin <= theEnd <= length, else IndexOutOfBoundsException; equal bounds
        // give an empty iterator.
        Preconditions.checkPositionIndexes(theBegin, theEnd, theArray.length);
        return new ArrayPeekingIterator<>(theArray, theBegin, theEnd);
    }

    /**
     * Reads the given array directly, so writes to it during iteration are seen. remove is
     * unsupported, as for any UnmodifiableIterator.
     */
    private static final class ArrayPeekingIterator<T> extends UnmodifiableIterator<T> implements PeekingIterator<T> {
        private final T[] mArray;

        private final int mEnd;

        private int mPos;

        ArrayPeekingIterator(final T[] theArray, final int theBegin, final int theEnd) {
            mArray = theArray;
            mPos = theBegin;
            mEnd = theEnd;
        }

        @Override
        public boolean hasNext() {
            return mPos < mEnd;
        }

        @Override
        public T peek() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            return mArray[mPos];
        }

        @Override
        public T next() {
            // Going through peek makes an exhausted iterator throw NoSuchElementException before
            // mPos moves.
            final T aResult = peek();
            mPos++;
            return aResult;
        }
    }

    /**
     * Turns a search result into the position where the element is or would be inserted.
     */
    public static int normalizeAfter(final int thePos) {
        // A result of -3 means insertion point 2: -(-3) - 1 = 2.
        return thePos < 0 ? -thePos - 1 : thePos;
    }

    /**
     * Turns a search result into the position of the element, or of the last element before the insertion point
     * (-1 if there is none).
     */
    public static int normalizeBefore(final int thePos) {
        // A result of -3 gives -(-3) - 2 = 1, the slot before insertion point 2; -1 gives -1,
        // since nothing precedes position 0.
        return thePos < 0 ? -thePos - 2 : thePos;
    }

    /**
     * Binary search of the sorted range {@code [theBegin, theEnd)}.
     */
    public static <T> int search(final T[] theArray, final T theElement, final int theBegin, final int theEnd,
                                 final Comparator<? super T> theComparator) {
        // Among equal elements any one may be found, and an unsorted range gives an undefined
        // result.
        return Arrays.binarySearch(theArray, theBegin, theEnd, theElement, theComparator);
    }

    /**
     * Binary search of the sorted range {@code [theBegin, theEnd)} that, among several equal elements, finds the first
     * one: equality is only checked once the range is narrowed to one element.
     */
    public static <T> int deferredEqualityBinarySearch(final T[] theArray, final T theElement, final int theBegin,
                                                       final int theEnd, final Comparator<? super T> theComparator) {
        // The loop keeps every element before aLow smaller than theElement and every element from
        // aHigh on not smaller, so it ends on the first element that is not smaller. In [1, 3, 3,
        // 3, 5], searching 3 narrows to aLow = 1 and returns 1; searching 4 ends at aLow = 4,
        // where 5 differs, and returns -5.
        int aLow = theBegin;
        int aHigh = theEnd;
        while (aLow < aHigh) {
            // The unsigned shift keeps the midpoint right even when aLow + aHigh overflows int.
            final int aMid = (aLow + aHigh) >>> 1;
            if (theComparator.compare(theArray[aMid], theElement) < 0) {
                aLow = aMid + 1;
            }
            else {
                aHigh = aMid;
            }
        }
        // The aLow < theEnd test avoids reading past the range when every element is smaller.
        return aLow < theEnd && theComparator.compare(theArray[aLow], theElement) == 0 ? aLow : -aLow - 1;
    }

    /**
     * Returns the position of the first element of the sorted range {@code [theBegin, theEnd)} that is not smaller
     * than the given one, {@code theEnd} if there is none.
     */
    public static <T> int searchAfter(final T[] theArray, final T theElement, final int theBegin, final int theEnd,
                                      final Comparator<? super T> theComparator) {
        final int aPos = deferredEqualityBinarySearch(theArray, theElement, theBegin, theEnd, theComparator);
        return normalizeAfter(aPos);
    }

    /**
     * Returns the position of the last element of the sorted range {@code [theBegin, theEnd)} that is not greater than
     * the given one, {@code theBegin} if there is none.
     */
    public static <T> int searchBefore(final T[] theArray, final T theElement, final int theBegin, final int theEnd,
                                       final Comparator<? super T> theComparator) {
        // Unlike searchAfter, this lands on the last of several equal elements: in [1, 3, 3, 5],
        // searching 3 stops at aLow = 3 and returns 2. When every element is greater, or the range
        // is empty, theBegin comes back anyway, so callers must compare the element found.
        int aLow = theBegin;
        int aHigh = theEnd;
        // finds the first element greater than the given one
        while (aLow < aHigh) {
            final int aMid = (aLow + aHigh) >>> 1;
            if (theComparator.compare(theArray[aMid], theElement) <= 0) {
                aLow = aMid + 1;
            }
            else {
                aHigh = aMid;
            }
        }
        return Math.max(theBegin, aLow - 1);
    }

    /**
     * Returns the index of the element in the first {@code theLength} elements of the array, compared with
     * {@link Object#equals}, or -1.
     */
    public static <S> int sequentialSearch(final S[] theArray, final int theLength, final S theElement) {
        // Objects.equals lets a null theElement match the first null slot.
        for (int i = 0; i < theLength; i++) {
            if (Objects.equals(theArray[i], theElement)) {
                return i;
            }
        }
        return -1;
    }

    public static <S> int sequentialSearch(final S[] theArray, final S theElement) {
        return sequentialSearch(theArray, theArray.length, theElement);
    }

    public static <T> void sort(final T[] theArray, final Comparator<? super T> theComparator) {
        Arrays.sort(theArray, theComparator);
    }

    public static <T> void sort(final T[] theArray, final int theBegin, final int theEnd, final Comparator<? super T> theComparator) {
        Arrays.sort(theArray, theBegin, theEnd, theComparator);
    }

    /**
     * Equal neighbours are allowed, and empty or one-element arrays count as sorted.
     */
    public static boolean isSorted(final long[] theArray) {
        for (int i = 1; i < theArray.length; i++) {
            if (theArray[i - 1] > theArray[i]) {
                return false;
            }
        }
        return true;
    }

    public static long[] copyOf(final long[] theArray, final int theLength) {
        return Arrays.copyOf(theArray, theLength);
    }

    public static <T> T[] copyOf(final T[] theArray, final int theLength) {
        return Arrays.copyOf(theArray, theLength);
    }

    /**
     * Returns a copy of the array about half as large again (at least one more slot).
     */
    public static <T> T[] increaseSize(final T[] theArray) {
        // Lengths 0, 1 and 10 grow to 1, 2 and 15; the + 1 term matters only while length >> 1 is
        // 0.
        return Arrays.copyOf(theArray, Math.max(theArray.length + 1, theArray.length + (theArray.length >> 1)));
    }

    /**
     * Returns the array if it has at least the given length, else a copy of it with exactly that length.
     */
    public static <T> T[] ensureSize(final T[] theArray, final int theSize) {
        // Returns the same array when it is large enough, so callers must use the result rather
        // than the argument.
        return theArray.length >= theSize ? theArray : Arrays.copyOf(theArray, theSize);
    }

    /**
     * Inserts the element at the given position of the first {@code theSize} elements, shifting the rest right.
     *
     * @return the array, or a larger copy if it was full
     */
    public static <T> T[] insert(final T[] theArray, final int theSize, final int thePos, final T theElement) {
        // thePos may equal theSize, which appends. The array grows only when every slot is used,
        // so a length-3 array holding 3 elements comes back as a new array of length 4.
        Preconditions.checkPositionIndex(thePos, theSize);
        final T[] aArray = theSize < theArray.length ? theArray : increaseSize(theArray);
        // Shifts the theSize - thePos elements from thePos one slot right, into the free slot at
        // theSize.
        System.arraycopy(aArray, thePos, aArray, thePos + 1, theSize - thePos);
        aArray[thePos] = theElement;
        return aArray;
    }

    /**
     * Removes the element at the given position of the first {@code theSize} elements, shifting the rest left.
     */
    public static <T> void delete(final T[] theArray, final int theSize, final int thePos) {
        // thePos must be below theSize, else IndexOutOfBoundsException.
        Preconditions.checkElementIndex(thePos, theSize);
        System.arraycopy(theArray, thePos + 1, theArray, thePos, theSize - thePos - 1);
        // Clears the slot freed by the shift so the array keeps no stale reference past the new
        // size.
        theArray[theSize - 1] = null;
    }

    /**
     * Removes the repeated elements (by {@link Object#equals}) of the sorted first {@code theSize} elements.
     *
     * @return the number of elements left
     */
    public static <T> int removeDuplicates(final T[] theArray, final int theSize) {
        // Only neighbours are compared, so duplicates must be adjacent. [a, a, b, b, c] with size
        // 5 compacts to [a, b, c], nulls slots 3 and 4, and returns 3.
        if (theSize == 0) {
            return 0;
        }
        int aLast = 0;
        for (int i = 1; i < theSize; i++) {
            if (!Objects.equals(theArray[aLast], theArray[i])) {
                theArray[++aLast] = theArray[i];
            }
        }
        Arrays.fill(theArray, aLast + 1, theSize, null);
        return aLast + 1;
    }

    /**
     * Merges the sorted first elements of two arrays into the target array; elements of both arrays equal by the
     * comparator are kept once.
     *
     * @return the number of elements written to the target
     */
    public static <T> int merge(final T[] theFirst, final int theFirstSize, final T[] theSecond, final int theSecondSize,
                                final T[] theTarget, final Comparator<? super T> theComparator) {
        // theTarget needs room for theFirstSize + theSecondSize elements. A tie keeps the element
        // of theFirst and drops one of theSecond, so repeats inside one array survive: [1, 2, 2]
        // and [2, 3] give [1, 2, 2, 3] and return 4.
        int i = 0, j = 0, k = 0;
        while (i < theFirstSize && j < theSecondSize) {
            final int aCmp = theComparator.compare(theFirst[i], theSecond[j]);
            if (aCmp < 0) {
                theTarget[k++] = theFirst[i++];
            }
            else if (aCmp > 0) {
                theTarget[k++] = theSecond[j++];
            }
            else {
                theTarget[k++] = theFirst[i++];
                j++;
            }
        }
        while (i < theFirstSize) {
            theTarget[k++] = theFirst[i++];
        }
        while (j < theSecondSize) {
            theTarget[k++] = theSecond[j++];
        }
        return k;
    }

    /**
     * Returns the sorted union of two sorted arrays, each value once.
     */
    public static long[] merge(final long[] theFirst, final long[] theSecond) {
        final long[] aResult = new long[theFirst.length + theSecond.length];
        int i = 0, j = 0, k = 0;
        while (i < theFirst.length || j < theSecond.length) {
            final long aNext;
            // Ties take the first array's value. Duplicates are then dropped against the last
            // value written, including repeats within one array, so [1, 3, 3] and [2, 3] give [1,
            // 2, 3].
            if (j >= theSecond.length || (i < theFirst.length && theFirst[i] <= theSecond[j])) {
                aNext = theFirst[i++];
            }
            else {
                aNext = theSecond[j++];
            }
            if (k == 0 || aResult[k - 1] != aNext) {
                aResult[k++] = aNext;
            }
        }
        // Copies to the exact size only when duplicates were dropped; otherwise the working array
        // is returned.
        return k == aResult.length ? aResult : Arrays.copyOf(aResult, k);
    }
}
