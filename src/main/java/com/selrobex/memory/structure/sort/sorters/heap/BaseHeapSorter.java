/*
 * Drives the merge through assemble. The first call after resetTo rewinds the input and builds the
 * heap from every input that has an element. Each step emits the top's element and records that
 * input as pending. The next step, in this call or the next one, advances that input and restores
 * the heap before emitting again. Subclasses supply compare0 and emitInput and read mInput and
 * mOutput.
 */
package com.selrobex.memory.structure.sort.sorters.heap;

import com.selrobex.memory.structure.OutputCollector;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.iterator.MultiInputIterator;
import com.selrobex.memory.structure.sort.sorters.Sorter;

/**
 * A k-way merge of sorted inputs through a binary heap of input ids. The heap's top is the input
 * whose current element comes first; ties go to the lower input id, so equal elements keep the
 * order of the inputs. An emitted element stays valid until the next call: its input moves on only
 * when the merge continues.
 *
 * @param <I> the input iterator type
 * @param <O> the output collector type
 */
public abstract class BaseHeapSorter<I extends MultiInputIterator, O extends OutputCollector> implements Sorter<I, O> {

    /**
     * Which of two inputs comes first: LEFT the first argument, RIGHT the second.
     */
    public enum IndexDirection {
        LEFT,
        RIGHT
    }

    protected final SortOrder mDirection;
    protected I mInput;
    protected O mOutput;
    /**
     * Elements per assemble call; Long.MAX_VALUE means no limit.
     */
    private long mChunkSize = Long.MAX_VALUE;
    /**
     * Input ids in heap order in the first mHeapSize slots; the array only grows and is reused
     * across merges.
     */
    private int[] mHeap = new int[0];
    private int mHeapSize;
    private boolean mStarted;
    /**
     * The input whose element was emitted last and not yet advanced, or -1 when there is none.
     */
    private int mPendingInputId = -1;

    protected BaseHeapSorter(SortOrder theDirection) {
        // A null direction falls back to ascending.
        mDirection = theDirection == null ? SortOrder.ASC : theDirection;
    }

    /**
     * @return the natural order of the current elements of two inputs, negative if the left one
     * comes first in ascending order
     */
    protected abstract int compare0(int theLeftInputId, int theRightInputId);

    /**
     * Emits the current element of the input.
     */
    protected abstract void emitInput(int theInputId);

    /**
     * @return the order of the current elements of two inputs in the sorter's direction
     */
    protected int compare(int theLeftInputId, int theRightInputId) {
        final int aResult = compare0(theLeftInputId, theRightInputId);
        // DESC flips the natural order; a tie stays 0 and is settled by input id in
        // getIndexDirection.
        return mDirection == SortOrder.DESC ? -aResult : aResult;
    }

    protected IndexDirection handleDirection(long theResult) {
        // Zero gives RIGHT, so the first argument goes first only on a strictly negative result.
        return theResult < 0 ? IndexDirection.LEFT : IndexDirection.RIGHT;
    }

    protected IndexDirection getIndexDirection(int theNextInputId, int theHeapInputId) {
        final int aResult = compare(theNextInputId, theHeapInputId);
        if (aResult != 0) {
            return handleDirection(aResult);
        }
        // Equal elements are ordered by input id, which the direction never flips. Example: inputs
        // 0 and 2 both at 5 give Integer.compare(0, 2) = -1, so input 0 goes first in ascending
        // and descending merges alike.
        return handleDirection(Integer.compare(theNextInputId, theHeapInputId));
    }

    @Override
    public void setChunkSize(long theChunkSize) {
        // Zero or a negative size lifts the limit.
        mChunkSize = theChunkSize <= 0 ? Long.MAX_VALUE : theChunkSize;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void resetTo(I theInput, OutputCollector theOutputCollector) {
        mInput = theInput;
        mOutput = (O) theOutputCollector;
        // Clears the merge state without touching the input; start rewinds it on the next
        // assemble.
        mStarted = false;
        mHeapSize = 0;
        mPendingInputId = -1;
    }

    @Override
    public boolean assemble() {
        if (!mStarted) {
            start();
        }
        long aEmitted = 0;
        while (aEmitted < mChunkSize) {
            // The input emitted last is advanced only now, so its element stayed readable until
            // this point.
            if (mPendingInputId >= 0) {
                advanceTop();
            }
            if (mHeapSize == 0) {
                break;
            }
            final int aInputId = mHeap[0];
            emitInput(aInputId);
            mPendingInputId = aInputId;
            aEmitted++;
        }
        // True only when nothing was emitted. Example: with chunk size 2 and three elements, the
        // calls return false, false, then true.
        return aEmitted == 0;
    }

    @Override
    public void assembleAll() {
        // Restores the caller's chunk size even if assemble throws.
        final long aChunkSize = mChunkSize;
        mChunkSize = Long.MAX_VALUE;
        try {
            assemble();
        } finally {
            mChunkSize = aChunkSize;
        }
    }

    /**
     * Merges all of theInput into theOutputCollector.
     */
    @Override
    public void assembleAll(I theInput, O theOutputCollector) {
        resetTo(theInput, theOutputCollector);
        assembleAll();
    }

    @Override
    public void dispose() {
        // Drops the references only; the input and the output are not disposed here.
        mInput = null;
        mOutput = null;
        mHeapSize = 0;
    }

    /**
     * Restarts the inputs and puts each one that has an element in the heap.
     */
    private void start() {
        mStarted = true;
        mInput.reset();
        final int aCount = mInput.getInputsCount();
        // A new array is made only when there are more inputs than slots.
        if (mHeap.length < aCount) {
            mHeap = new int[aCount];
        }
        mHeapSize = 0;
        for (int aInputId = 0; aInputId < aCount; aInputId++) {
            // Inputs with no first element never enter the heap.
            if (mInput.next(aInputId)) {
                mHeap[mHeapSize] = aInputId;
                siftUp(mHeapSize++);
            }
        }
    }

    /**
     * Moves the top input, whose element was emitted, to its next element.
     */
    private void advanceTop() {
        final int aInputId = mPendingInputId;
        mPendingInputId = -1;
        // An exhausted input is replaced at the top by the last entry. Either way the top may now
        // be out of place, so it is sifted down. When the last input runs out the size becomes 0,
        // and siftDown returns at once.
        if (!mInput.next(aInputId)) {
            mHeap[0] = mHeap[--mHeapSize];
        }
        siftDown(0);
    }

    private boolean before(int theLeftInputId, int theRightInputId) {
        return getIndexDirection(theLeftInputId, theRightInputId) == IndexDirection.LEFT;
    }

    private void siftUp(int theIndex) {
        int aIndex = theIndex;
        while (aIndex > 0) {
            // The parent of slot i is (i - 1) / 2: slot 4 has parent 1, and slots 1 and 2 have
            // parent 0.
            final int aParent = (aIndex - 1) >> 1;
            if (!before(mHeap[aIndex], mHeap[aParent])) {
                return;
            }
            swap(aIndex, aParent);
            aIndex = aParent;
        }
    }

    private void siftDown(int theIndex) {
        int aIndex = theIndex;
        while (true) {
            // The children of slot i are 2i + 1 and 2i + 2. With a heap of size 5, slot 1 has
            // children 3 and 4, and slot 2 has none.
            final int aLeft = 2 * aIndex + 1;
            if (aLeft >= mHeapSize) {
                return;
            }
            final int aRight = aLeft + 1;
            // Takes whichever child comes first; the loop stops when that child does not come
            // before its parent.
            final int aChild = aRight < mHeapSize && before(mHeap[aRight], mHeap[aLeft]) ? aRight : aLeft;
            if (!before(mHeap[aChild], mHeap[aIndex])) {
                return;
            }
            swap(aIndex, aChild);
            aIndex = aChild;
        }
    }

    private void swap(int theFirst, int theSecond) {
        final int aInputId = mHeap[theFirst];
        mHeap[theFirst] = mHeap[theSecond];
        mHeap[theSecond] = aInputId;
    }
}
