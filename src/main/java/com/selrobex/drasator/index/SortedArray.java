/*
 * Keeps elements in an array ordered by the inherited comparator, where only the first mSize slots
 * belong to the collection and the array may have spare capacity. Lookups binary-search that used
 * range through ArrayUtil. The updater from sortedUpdater searches, applies the update function,
 * then replaces, deletes or inserts in place so order holds, and reports each change to the
 * listener. ArraySkippingIterator reads mData directly over a start-to-end window, so changing the
 * array while one is open changes what it returns. When a file and compressor are attached,
 * persist writes a variable-length count and then the compressed elements, and the IOFile build
 * reads that same layout back.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.base.Options;
import com.selrobex.common.collect.BidirectionalIterator;
import com.selrobex.common.collect.PeekingSkippingIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.io.Directory;
import com.selrobex.common.io.IOFile;
import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;
import com.selrobex.drasator.index.memory.MemExternalSorter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.IntFunction;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.UnmodifiableIterator;
import shadow.com.google.common.google.common.io.Closeables;

/**
 * An array kept in sorted order. NOTE: not thread-safe.
 *
 */
public final class SortedArray<T> extends AbstractIndexedCollection<T> implements IndexedCollection<T>, Disposable, AutoCloseable {

    /**
     * Backing store; slots from mSize up to its length are not part of the collection.
     */
    private T[] mData;

    /**
     * Number of used slots; every search, copy and iterator is bounded by it rather than by
     * mData.length.
     */
    private int mSize;

    /**
     * Target file for persist; null means the array is memory-only, which is what isPersistable
     * reports.
     */
    private IOFile mFile;

    /**
     * Compressor used both for writing in persist and for reading in the IOFile build; always set
     * together with mFile.
     */
    private SortedDataCompressor<T> mCompression;

    public static <T> SortedArray<T> build(T[] data, Comparator<T> comparator) {
        return new SortedArray<>(data, comparator);
    }

    public static <T> SortedArray<T> build(T[] data, int size, Comparator<T> comparator) {
        return new SortedArray<>(data, size, comparator);
    }

    public static <T> SortedArray<T> build(IOFile theFile, SortedDataCompressor<T>  theCompression, Comparator<T> theComparator) throws IOException {
        final T[] aData;
        // An empty file yields an empty array. Otherwise the layout is a variable-length element
        // count followed by the compressed elements, which are read one at a time up to that
        // count.
        if (theFile.length() != 0) {
            final int size = (int) theFile.readVLong();
            final Iterator<T> iterator = theCompression.decompressLazy(theFile);
            aData = ArrayUtil.newArray(size);
            for (int i = 0; i < size; i++) {
                aData[i] = iterator.next();
            }
        } else {
            aData = ArrayUtil.newArray(0);
        }
        // The file is kept open and attached, so a later persist rewrites it.
        final SortedArray<T> aResult = new SortedArray<>(aData, theComparator);
        aResult.makePersistable(theFile, theCompression);
        return aResult;
    }

    public static <T> SortedArray<T> build(Collection<T> theCollection, Comparator<T> theComparator) {
        // The collection is copied into an array of its exact size and sorted once, so the input
        // may come in any order.
        final T[] aData = ArrayUtil.newArray(theCollection.size());

        theCollection.toArray(aData);

        ArrayUtil.sort(aData, theComparator);
        return build(aData, theComparator);
    }

    private SortedArray(T[] data, Comparator<T> comparator) {
        this(data, data.length, comparator);
    }

    private SortedArray(T[] data, int size, Comparator<T> comparator) {
        super(comparator);
        assert data != null;
        mData = data;
        mSize = size;
    }

    public SortedArray<T> merge(SortedArray<T> array, IntFunction<T[]> allocator) {
        // The sum is taken as a long so that two large sizes cannot overflow int before the check;
        // for example, sizes of 3 and 4 allocate a new array of length 7.
        long size = mSize + array.size();
        Preconditions.checkArgument(size <= Integer.MAX_VALUE, "Cannot deal with arrays larger than " + Integer.MAX_VALUE);
        final T[] newData = allocator.apply((int) (mSize + array.size()));
        // The count that ArrayUtil.merge returns becomes the new size, not the allocated length.
        size = ArrayUtil.merge(mData, mSize, array.mData, array.mSize, newData, mComparator);
        return new SortedArray<>(newData, (int) size, mComparator);
    }

    public void insertAt(int pos, T theElement) {
        // The returned array replaces mData because the insert may need room beyond the current
        // capacity; the caller must choose pos so that order is kept.
        mData = ArrayUtil.insert(mData, mSize, pos, theElement);
        mSize++;
    }

    public T[] toArray() {
        T[] aArray = ArrayUtil.newArray(mSize);
        System.arraycopy(mData, 0, aArray, 0, mSize);
        return aArray;
    }

    @Override
    public void clear() {
        // Used slots are set to null so the cleared elements are no longer referenced; the
        // capacity stays as it is.
        Arrays.fill(mData, 0, mSize, null);
        mSize = 0;
    }

    public void deleteAt(int thePosition) {
        // The old size is passed to the delete and only then decremented.
        ArrayUtil.delete(mData, mSize--, thePosition);
    }

    @Override
    public boolean contains(T theElement) {
        // A non-negative search result means a match under the comparator, which need not be the
        // same object.
        return ArrayUtil.search(mData, theElement, 0, mSize, mComparator) >= 0;
    }

    public T first() {
        return mSize == 0 ? null : mData[0];
    }

    public T last() {
        return mSize == 0 ? null : mData[mSize - 1];
    }

    @Override
    public T get(T theElement) {
        int pos = ArrayUtil.search(mData, theElement, 0, mSize, mComparator);
        if (pos >= 0) {
            return mData[pos];
        } else {
            return null;
        }
    }

    /**
     * Replaces the stored element that the comparator calls equal, so order cannot change; when
     * there is no match it returns false and stores nothing.
     */
    public boolean update(T theElement) {
        int pos = ArrayUtil.search(mData, theElement, 0, mSize, mComparator);
        if (pos >= 0) {
            mData[pos] = theElement;
            return true;
        } else {
            return false;
        }
    }

    /**
     * There is no check against mSize, so callers must keep theIndex below size().
     */
    public T getAt(int theIndex) {
        return mData[theIndex];
    }

    /**
     * The caller must keep the comparator order, because nothing re-sorts after this write.
     */
    public void setAt(int theIndex, T theValue) {
        mData[theIndex] = theValue;
    }

    @Override
    public ExternalSorter<T> sorter(Options theOptions) {
        return new MemExternalSorter<>(mComparator);
    }

    @Override
    protected IndexUpdater<T> sortedUpdater(Options theOptions) {
        // The update function comes from the options and decides what to store, given an existing
        // match and the incoming element.
        final IndexUpdateFunction<T> theFunction = IndexUpdateOptions.function(theOptions);
        return new IndexUpdaterBase<T>(theFunction) {
            @Override
            public Result value(T theElement, IndexUpdateFunction<T> theUpdateFunction) throws IndexException {
                Result aStatus = Result.IGNORED;
                int pos = ArrayUtil.search(mData, theElement, 0, SortedArray.this.mSize, mComparator);
                boolean aExists = pos >= 0;
                // The function gets the stored match, or null when there is none, and the incoming
                // element. A null result removes the match, a different object replaces it, the
                // same object leaves the status IGNORED, and a non-null result for an absent key
                // is inserted.
                T theResult = theUpdateFunction.apply(aExists ? mData[pos] : null, theElement);
                if (aExists) {
                    if (theResult != null) {
                        // Replacement is detected by reference, so a result that is the stored
                        // object itself notifies no one and returns IGNORED.
                        if (mData[pos] != theResult) {
                            mListener.removed(theElement);
                            mListener.added(theResult);
                            aStatus = Result.UPDATED;
                        }
                        mData[pos] = theResult;
                    } else {
                        // Removal reports the incoming element, not the stored one, to the
                        // listener.
                        deleteAt(pos);
                        mListener.removed(theElement);
                        aStatus = Result.REMOVED;
                    }
                } else {
                    if (theResult != null) {
                        // normalizeAfter turns the miss result from the search into the slot where
                        // the new element keeps the order.
                        pos = ArrayUtil.normalizeAfter(pos);
                        insertAt(pos, theResult);
                        mListener.added(theResult);
                        aStatus = Result.ADDED;
                    }
                }
                return aStatus;
            }
        };
    }

    @Override
    public ArraySkippingIterator iterator() {
        return new ArraySkippingIterator(0);
    }

    @Override
    public ArraySkippingIterator iterator(T from) {
        return new ArraySkippingIterator(from);
    }

    @Override
    public ArraySkippingIterator iterator(T from, T to) {
        return new ArraySkippingIterator(from, to);
    }

    public ArraySkippingIterator iterator(int from) {
        return new ArraySkippingIterator(from);
    }

    public ArraySkippingIterator iterator(int from, int to) {
        return new ArraySkippingIterator(from, to);
    }

    @Override
    public List<SkippingIterator<T>> iterators(int theCount) {
        Preconditions.checkArgument(theCount > 0, "Iterator count should be a positive number: %s", theCount);
        // Splits the used range into theCount windows of mSize / theCount slots, and the last
        // window takes the remainder: 10 elements in 3 windows give [0,3), [3,6) and [6,10). With
        // more iterators than elements, every window but the last is empty.
        final int aBlockSize = mSize / theCount;
        final List<SkippingIterator<T>> aResult = Lists.newArrayListWithExpectedSize(theCount);
        for (int i = 0; i < theCount; i++) {
            final int aStart = i * aBlockSize;
            final int aEnd = (i == theCount - 1) ? mSize : aStart + aBlockSize;
            aResult.add(iterator(aStart, aEnd));
        }
        return aResult;
    }

    @Override
    public SortedArray<T> copy() {
        // Only the used slots are copied, and the copy gets the same file and compressor, so
        // persisting either one writes that same file.
        final SortedArray<T> aCopy = new SortedArray<>(ArrayUtil.copyOf(mData, mSize), mComparator);
        if (isPersistable()) {
            aCopy.makePersistable(mFile, mCompression);
        }
        return aCopy;
    }


    public SortedArray<T> sort(Comparator<T> theComparator) {
        // Returns a new array ordered by theComparator; this array and its comparator are left as
        // they are.
        final T[] aData = ArrayUtil.copyOf(mData, mSize);
        ArrayUtil.sort(aData, 0, mSize, theComparator);
        return new SortedArray<>(aData, mSize, theComparator);
    }

    @Override
    public long size() {
        return mSize;
    }

    public int sizeAsInt() {
        return mSize;
    }

    /**
     * Length of the backing array, which can exceed size().
     */
    public int getCapacity() { return mData.length; }

    public List<T[]> split(int theSplitCount) {
        // theSplitCount must be between 1 and mSize. This array keeps the first ceil(mSize /
        // theSplitCount) elements and returns the rest as copied chunks of that size, with the
        // last chunk taking the remainder: 10 elements split 3 ways keeps 4 and returns [4,8) and
        // [8,10). A count of 1 keeps everything and returns one empty array.
        if(theSplitCount < 1 || theSplitCount > mSize) {
            throw new IllegalArgumentException("Invalid split count: " + theSplitCount);
        }

        final List<T[]> aResult = Lists.newArrayListWithExpectedSize(theSplitCount - 1);
        final int aNewSize = (int)Math.ceil((double)mSize / theSplitCount);

        int aStart = aNewSize;
        int aEnd = aStart + aNewSize;
        while (aEnd < mSize) {
            aResult.add(Arrays.copyOfRange(mData, aStart, aEnd));
            aStart = aEnd;
            aEnd += aNewSize;
        }
        aResult.add(Arrays.copyOfRange(mData, aStart, mSize));

        // Lowering mSize drops the copied tail from this array without reallocating it.
        mSize = aNewSize;

        return aResult;
    }

    public int search(T theElem) {
        return ArrayUtil.search(mData, theElem, 0, mSize, mComparator);
    }

    /**
     * searchAfter and searchBefore search only the used range; the element-based iterator
     * constructors use searchAfter to place their bounds.
     */
    public int searchAfter(T theElem) {
        return ArrayUtil.searchAfter(mData, theElem, 0, mSize, mComparator);
    }

    public int searchBefore(T theElem) {
        return ArrayUtil.searchBefore(mData, theElem, 0, mSize, mComparator);
    }

    public int searchBefore(T theElem, int theStart, int theEnd) {
        return ArrayUtil.searchBefore(mData, theElem, theStart, theEnd, mComparator);
    }

    /**
     * Only records the file and the compressor; nothing is written until persist.
     */
    public void makePersistable(IOFile theFile, SortedDataCompressor<T> theCompression) {
        assert theFile != null && theCompression != null;
        this.mFile = theFile;
        this.mCompression = theCompression;
    }

    public boolean isPersistable() {
        return this.mFile != null;
    }

    @Override
    public void persist() throws IndexException {
        // Without an attached file, persist does nothing.
        if (mFile != null) {
            IOFile aTmpFile = null;
            try {
                final Directory aDir = mFile.getDirectory();
                // The new contents go first to a dot-prefixed file in the same directory, so the
                // old file stays intact until the new one is fully written and persisted.
                final String aTmpFileName = "." + mFile.getName();
                aTmpFile = aDir.getFile(aTmpFileName, IOFile.Mode.READ_WRITE);
                aTmpFile.writeVLong(mSize);
                mCompression.compress(iterator(), aTmpFile);
                aTmpFile.persist();
                aTmpFile.close();
                // The old file is closed before it is deleted, and then the temporary file is
                // moved into its name.
                if (mFile.getDirectory().fileExists(mFile.getName())) {
                    mFile.close();
                    mFile.getDirectory().deleteFile(mFile.getName());
                }
                aDir.moveFilePersistently(aTmpFileName, mFile.getName());
            } catch (IOException e) {
                throw new IndexException(e);
            } finally {
                try {
                    // Closeables.close with true swallows the IOException, so the catch below is
                    // not expected to run.
                    Closeables.close(aTmpFile, true);
                } catch (IOException e) {
                    throw new AssertionError("Should not happen", e);
                }
            }
        }
    }

    @Override
    public void dispose() {
        // Same as close, except that an IndexException is swallowed.
        try {
            close();
        } catch (IndexException e) {
            // ignore
        }
    }

    @Override
    public void close() throws IndexException {
        // The parent is closed first, then the file if one is attached; an IOException from the
        // file is rethrown as IndexException.
        super.close();
        if (mFile != null) {
            try {
                mFile.close();
            } catch (IOException e) {
                throw new IndexException(e);
            }
        }
    }

    @Override
    public String toString() {
        return "SortedArray(" + System.identityHashCode(this) + ")";
    }

    /**
     * Cursor over slots mStart up to mEnd of the live mData; each instance is registered with
     * Disposables when created and released by close.
     */
    public final class ArraySkippingIterator
            extends UnmodifiableIterator<T>
            implements PeekingSkippingIterator<T>, SkippingIterator<T>, BidirectionalIterator<T> {

        protected int mStart;
        protected int mEnd;
        protected int mPos = -1;

        private ArraySkippingIterator(T theStartElem, T theEndElem) {
            // A negative start from searchAfter is clamped to 0, and a negative end makes the
            // window run to mSize.
            mStart = Math.max(0, searchAfter(theStartElem));
            mPos = mStart;
            mEnd = searchAfter(theEndElem);
            if (mEnd < 0) {
                mEnd = SortedArray.this.mSize;
            }
            Disposables.markCreated(this);
        }

        private ArraySkippingIterator(T theStartElem) {
            mStart = Math.max(0, searchAfter(theStartElem));
            mPos = mStart;
            mEnd = SortedArray.this.mSize;
            Disposables.markCreated(this);
        }

        private ArraySkippingIterator() {
            this(0);
        }

        private ArraySkippingIterator(int thePos, int theEnd) {
            // Both bounds are clamped to mSize, so values past it give a shortened or empty
            // window.
            mStart = Math.min(thePos, SortedArray.this.mSize);
            mPos = mStart;
            mEnd = Math.min(theEnd, SortedArray.this.mSize);
            Disposables.markCreated(this);
        }

        private ArraySkippingIterator(int thePos) {
            this(thePos, SortedArray.this.mSize);
        }

        @Override
        public void close() throws RuntimeException {
            Disposables.markReleased(this);
        }

        @Override
        public Comparator<T> comparator() {
            return mComparator;
        }

        @Override
        public boolean hasNext() {
            return mPos < mEnd;
        }

        /**
         * Does no bounds check, so callers must call hasNext first.
         */
        @Override
        public T next() {
            return mData[mPos++];
        }

        /**
         * Tests against 0 rather than mStart, so at the start of a window it can return the
         * element just before the window.
         */
        public T beforeNext() {
            return mPos > 0 ? mData[mPos - 1] : null;
        }

        @Override
        public boolean skipTo(T theElement) {
            if (hasNext()) {
                // The search starts at the cursor and stops at mEnd, so skipTo only moves forward
                // within the window.
                mPos = ArrayUtil.searchAfter(mData, theElement, mPos, mEnd, mComparator);
                return hasNext();
            } else {
                return false;
            }
        }

        @Override
        public boolean hasPrevious() {
            return mPos > mStart;
        }

        /**
         * The cursor is decremented first, so after next returns slot k, previous returns slot k
         * again.
         */
        @Override
        public T previous() {
            return mData[--mPos];
        }

        @Override
        public T peek() {
            return mData[mPos];
        }

        @Override
        public long estimatedSize() {
            // Counts the whole window, not only what remains after the cursor.
            return mEnd - mStart;
        }

        @Override
        public void reset() {
            // Rewinds to the start of the window, not to slot 0.
            mPos = mStart;
        }
    }


}
