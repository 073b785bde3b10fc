package com.selrobex.drasator.plan.eval.vector;

import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Value;

import java.util.Arrays;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.LongConsumer;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * A batch of solutions, with a configurable number of (fixed) variables. For each variable that is part of this batch
 * there is a corresponding column, holding the ID for the value. It is important to note that this class conflates two
 * concepts:
 * <ul>
 * <li>A batch of solutions, i.e. some vectors that together capture some resulting solutions (maybe more, maybe less)</li>
 * <li>A set of operations to transform these batches, i.e. select, remove</li>
 * </ul>
 *
 */
public final class SolutionBatch {

    /**
     * The maximum batch size
     */
    public static final short MAX_BATCH_SIZE = 512;

    /**
     * Shared all-zero column handed out for variables the batch does not have. 0 is what the rest
     * of the class reads as no value (see compatibleWith and Row.getValue).
     */
    private static final long[] EMPTY_ANY_ARRAY = new long[MAX_BATCH_SIZE];
    /**
     * Shared identity selection 0..511, used whenever the selection has not been mutated. It is
     * copied into fresh selections and returned directly by getROSelection.
     */
    private static final short[] ID_SELECTION_ARRAY = new short[MAX_BATCH_SIZE];
    static {
        for (short i = 0; i < ID_SELECTION_ARRAY.length; i++) {
            ID_SELECTION_ARRAY[i] = i;
        }
    }

    /**
     * The batch size. All columns in the batch share the same size
     */
    private final short mBatchSize;

    /**
     * The variables we represent as columns
     */
    private final int[] mVariables;

    /**
     * A conversion table from 'global' var names to the column indexes
     */
    private short[] mConversionTable;

    /**
     * The 'columns', e.g. each variable represents one column
     */
    private final long[][] mColumns;

    /**
     * The selection that filters valid rows
     */
    private final short[] mSelection;

    /**
     * The length of the selection
     */
    private short mSelectionLength;

    /**
     * Flag that indicates if we actually went through the trouble creating a selection,
     * Whenever the selection is out of order (e.g. selection[i] > selection[i+1]) we need
     * to use it, otherwise we can just rely on the natural order of the data.
     */
    private boolean mSelectionMutated = false;

    private final boolean mShallowCopy;

    public SolutionBatch(Set<Integer> theVariables, short theBatchSize) {
        // Sizes are limited to powers of two up to MAX_BATCH_SIZE (512), so every row index fits
        // in a short.
        assert theBatchSize < Short.MAX_VALUE : "Must fit into 2 byte index";
        assert theBatchSize <= MAX_BATCH_SIZE : "Must not exceed max batch size";
        assert Utilities.isPositivePowerOfTwo(theBatchSize) : "needs to be a power of 2";

        mBatchSize = theBatchSize;
        mColumns = new long[theVariables.size()][mBatchSize];
        mVariables = new int[theVariables.size()];
        mSelection = new short[mBatchSize];
        // A new batch starts with all mBatchSize rows selected in identity order.
        mSelectionLength = mBatchSize;
        mShallowCopy = false;
        initConversionTable(theVariables);
        initSelection();
    }

    private SolutionBatch(SolutionBatch original) {
        mBatchSize = original.mBatchSize;

        // Columns, variable slots and the conversion table are shared with the original, so set,
        // setColumn, addVariable and initialize act on both batches. Only the selection below is
        // private to each. When addVariable or initialize has to grow the table, it assigns the
        // new array to just one of the two.
        mColumns = original.mColumns;
        mVariables = original.mVariables;
        mConversionTable = original.mConversionTable;

        mSelection = new short[mBatchSize];
        mSelectionLength = original.mSelectionLength;
        mSelectionMutated = original.mSelectionMutated;

        mShallowCopy = true;

        // the selection is only copied if mutated, otherwise the identity selection is used
        if (mSelectionMutated) {
            System.arraycopy(original.mSelection, 0, mSelection, 0, mSelection.length);
        } else {
            // Resetting to identity keeps the rule that an unmutated selection holds 0, 1, 2, ...
            // in order.
            System.arraycopy(ID_SELECTION_ARRAY, 0, mSelection, 0, mSelection.length);
        }
    }

    /**
     * (Re-)initialize the batch for new set of variables.
     *
     * @param theVariables the var set
     */
    void initialize(Set<Integer> theVariables) {
        initConversionTable(theVariables);
        // Identity is restored only when needed, since an unmutated selection already holds it.
        // Column contents are not cleared.
        if (mSelectionMutated) {
            initSelection();
        }
        mSelectionLength = mBatchSize;
    }

    private void initConversionTable(Set<Integer> theVariables) {
        int aMaxVar = -1;
        int varCount = 0;
        for (int theVar : theVariables) {
            mVariables[varCount++] = theVar;
            aMaxVar = Math.max(aMaxVar, theVar);
        }
        // Variables occupy a sorted prefix. Trailing slots hold -1 and mark free columns that
        // addVariable can claim; getVariables, equals and the Row views stop at the first of them.
        // The set must not hold more variables than there are columns.
        Arrays.sort(mVariables, 0, varCount);
        Arrays.fill(mVariables, varCount, mVariables.length, -1);

        // The table is indexed by variable and sized maxVar + 1: for {3, 7} it has 8 entries, with
        // 3 -> 0, 7 -> 1 and -1 elsewhere. It only ever grows, so reuse after a larger set keeps
        // the bigger array, and the -1 fill clears stale mappings. With an empty set and no
        // previous table it has length 0.
        if (mConversionTable == null || mConversionTable.length <= aMaxVar) {
            mConversionTable = new short[1 + aMaxVar];
        }
        Arrays.fill(mConversionTable, (short) -1);

        for (int j = 0; j < varCount; j++) {
            assert mVariables[j] >= 0;
            mConversionTable[mVariables[j]] = (short) j;
        }
    }

    /**
     * Add another variable to the batch. WARNING This will modify the batch in-place which might conflict with
     * shallow-copies. use with care!
     *
     * @return whether a free column was available for the new variable
     */
    public boolean addVariable(int variable, boolean clear) {
        short col_idx = -1;
        for (short i = 0; i < mVariables.length; i++) {
            if (mVariables[i] < 0) {
                col_idx = i;
                break;
            }
        }
        if (col_idx < 0) {
            return false;
        }
        // The new variable takes the first free slot, so mVariables may no longer be sorted
        // afterwards. Without clear, the column keeps whatever values were left from earlier use.
        mVariables[col_idx] = variable;
        if (mConversionTable.length <= variable) {
            int oldLength = mConversionTable.length;
            mConversionTable = Arrays.copyOf(mConversionTable, 1 + variable);
            Arrays.fill(mConversionTable, oldLength, mConversionTable.length, (short) -1);
        }
        mConversionTable[variable] = col_idx;
        if (clear) {
            Arrays.fill(mColumns[col_idx], 0L);
        }
        return true;
    }

    /**
     * The number of 'free' variable slots
     *
     * @return
     */
    public int freeVectorSlots() {
        int ret = 0;
        for (int var : mVariables) {
            if (var < 0) {
                ret += 1;
            }
        }
        return ret;
    }

    /**
     * Initialize the selection, after this all rows are enabled
     */
    public void initSelection() {
        System.arraycopy(ID_SELECTION_ARRAY, 0, mSelection, 0, mSelection.length);
        mSelectionMutated = false;
    }

    /**
     * The batch size
     *
     * @return
     */
    public short batchSize() {
        return mBatchSize;
    }

    public short size() {
        return mSelectionLength;
    }

    /**
     * Was the selection mutated
     *
     * @return
     */
    public boolean isSelectionMutated() {
        return mSelectionMutated;
    }

    /**
     * Was this batch generated via shallow copy
     *
     * @return
     */
    public boolean isShallowCopy() {
        return mShallowCopy;
    }

    /**
     * Truncate the selection, e.g. limit the selection to the enabled rows.
     *
     * @param row the start position
     */
    public void select(short row) {
        // Keeps positions row..size()-1, e.g. size 10 and row 4 leave 6 rows.
        Preconditions.checkArgument(row >= 0, "Position needs to be >= 0");
        Preconditions.checkArgument(row <= mSelectionLength, "Length needs to be < data length");
        select(row, (short) (mSelectionLength - row));
    }

    /**
     * Set a new selection
     *
     * @param row the start position
     * @param len the length
     */
    public void select(int row, int len) {
        assert row < Short.MAX_VALUE && len < Short.MAX_VALUE;
        select((short) row, (short) len);
    }

    public void select(short row, short len) {
        Preconditions.checkArgument(row >= 0 && row < mBatchSize, "Position needs to be >= 0");
        Preconditions.checkArgument(len > 0 && len <= mBatchSize, "Length needs to be < batch size");
        Preconditions.checkArgument(len + row <= mSelectionLength, "Length needs to be <= data length");

        // nothing to do?
        if (len == mSelectionLength) {
            return;
        }

        // Keeping the head (row 0) only shortens the selection; the entries stay 0, 1, 2, ..., so
        // the flag is left alone. Shifting by row breaks the identity order: with length 10,
        // select(3, 4) leaves positions 0..3 pointing at rows 3..6.
        if (row != 0) {
            System.arraycopy(mSelection, row, mSelection, 0, len);
            mSelectionMutated = true;
        }
        mSelectionLength = len;
    }

    /**
     * Exclude a single row from the selection. Will result in all trailing rows shifting one position. This is expensive.
     *
     * @param row
     */
    void remove(short row) {
        Preconditions.checkArgument(row >= 0, "Position needs to be >= 0");
        Preconditions.checkArgument(row <= mSelectionLength, "Length needs to be < data length");
        mSelectionLength -= 1;
        // Dropping the last selected row needs no shift and keeps the identity order. Any other
        // row shifts the tail left and makes the selection non-identity. The freed slot is set to
        // -1.
        if (row < mSelectionLength) {
            System.arraycopy(mSelection, row + 1, mSelection, row, mSelectionLength - row);
            mSelection[mSelectionLength] = -1;
            mSelectionMutated = true;
        }
    }

    /**
     * Get the (maybe dummy) selection array
     *
     * @return the selection array
     */
    public short[] getROSelection() {
        assert mSelectionLength <= mSelection.length;
        if (!mSelectionMutated) {
            // Unmutated selections are answered with the shared identity array of MAX_BATCH_SIZE
            // entries. Callers must not write to it, and only the first size() entries are
            // meaningful.
            return ID_SELECTION_ARRAY;
        } else {
            return mSelection;
        }
    }

    /**
     * Get the 'real' selection array.
     *
     * @return the selection
     */
    public short[] getRWSelection() {
        assert mSelectionLength <= mSelection.length;
        // The flag is set before handing out the array because the caller may reorder or rewrite
        // it. After that, the identity shortcut used in other methods would read the wrong rows.
        mSelectionMutated = true;
        return mSelection;
    }

    /**
     * If this batch has the variable
     *
     * @param var
     * @return
     */
    public boolean hasColumn(int var) {
        return var < mConversionTable.length && mConversionTable[var] >= 0;
    }

    /**
     * Get a read only column
     *
     * @param variable
     * @return
     */
    public @Nonnull
    long[] getROColumn(int variable) {
        if (variable >= mConversionTable.length) {
            // Absent variables get the shared all-zero array of MAX_BATCH_SIZE entries; it must
            // never be written to.
            return EMPTY_ANY_ARRAY;
        }
        int column_idx = mConversionTable[variable];
        if (column_idx < 0) {
            return EMPTY_ANY_ARRAY;
        }
        return mColumns[column_idx];
    }

    /**
     * Get an read write column, the variable needs to exist. This will mutate the batch. The call has to ensure all rows
     * are initialized.
     *
     * @param variable
     * @return
     */
    public @Nonnull
    long[] getRWColumn(int variable) {
        return mColumns[mConversionTable[variable]];
    }

    /**
     * Apply to each value for the given column (variable)
     */
    public void forEachRow(int variable, LongConsumer consumer) {
        // An absent variable yields one 0 per selected row.
        long[] column = getROColumn(variable);
        if (isSelectionMutated()) {
            for (short i = 0; i < mSelectionLength; i++) {
                consumer.accept(column[mSelection[i]]);
            }
        } else {
            for (short i = 0; i < mSelectionLength; i++) {
                consumer.accept(column[i]);
            }
        }
    }

    /**
     * Get a value
     *
     * @param variable
     * @param row
     * @return
     */
    public long get(int variable, int row) {
        assert row < Short.MAX_VALUE;
        return get(variable, (short) row);
    }

    public long last(int variable) {
        return get(variable, mSelectionLength - 1);
    }

    public long get(int variable, short row) {
        assert variable >= 0 : "Illegal variable index";
        if (variable >= mConversionTable.length) {
            return 0L;
        }
        int colIdx = mConversionTable[variable];
        if (colIdx < 0) {
            return 0L;
        }
        // A variable that is not a column yields 0 before the row is checked, so absent variables
        // read as 0 for any row.
        assert row >= 0 && row < mSelectionLength : "Row index exceeds valid bounds: " + row;

        // The actual row-index also depends on the selection
        return mColumns[colIdx][mSelection[row]];
    }

    /**
     * Set a value
     *
     * @param variable
     * @param row
     * @param value
     */
    public void set(int variable, short row, long value) {
        int column_idx = mConversionTable[variable];
        if (column_idx < 0) {
            throw new IllegalArgumentException("Unknown variable: " + variable);
        }
        if (row < 0 || row >= mSelectionLength) {
            throw new IllegalArgumentException("Row index exceeds valid bounds: " + row);
        }

        // The actual row-index also depends on the selection
        mColumns[column_idx][mSelection[row]] = value;
    }

    /**
     * The number of allocated columns
     *
     * @return
     */
    public int getColumnCapacity() {
        return mColumns.length;
    }

    /**
     * The set of variables this batch is about. This will allocate a new set every time called
     *
     * @return The variable set
     */
    public Set<Integer> getVariables() {
        ImmutableSet.Builder<Integer> aSet = ImmutableSet.builder();
        for (int var : mVariables) {
            if (var < 0) {
                break;
            }
            aSet.add(var);
        }
        return aSet.build();
    }

    int[] getVarsInternal() {
        return mVariables;
    }

    public void setColumn(int variable, long[] column) {
        mColumns[mConversionTable[variable]] = column;
    }

    public long[][] getColumns() {
        return mColumns;
    }

    /**
     * Get the first index of the selection whose column value is equal or greater than the given key. The position is
     * relative to the current selection size. Will return at most size.
     *
     * @param variable
     * @param from
     * @param key
     * @return the index of the match
     */
    public short seekTo(int variable, short from, long key) {
        return seekTo(variable, from, mSelectionLength, key);
    }

    /**
     * A variation of #seekTo(int, short, long) that takes explicit range. Warning: toRow needs to be valid for the current
     * selection, e.g. <= size()
     *
     * @param variable
     * @param fromRow
     * @param toRow
     * @param key
     * @return the selection index of the match
     */
    public short seekTo(int variable, short fromRow, short toRow, long key) {
        assert (toRow <= mSelectionLength);

        int colIdx = mConversionTable[variable];
        if (colIdx < 0) {
            throw new IllegalArgumentException("Unknown variable: " + variable);
        }

        final long[] vector = mColumns[colIdx];

        // The actual row-index also depends on the selection
        short i;
        if (mSelectionMutated) {
            for (i = fromRow; i < toRow; i++) {
                if (vector[mSelection[i]] >= key) {
                    return i;
                }
            }
        } else {
            for (i = fromRow; i < toRow; i++) {
                if (vector[i] >= key) {
                    return i;
                }
            }
        }
        // Falls through with i == toRow when no row in the range has a value >= key.
        return i;
    }

    /**
     * Return the index for a given value of the variable. If the value does not exist, the bitwise complement of the
     * insertion point is returned, e.g. multiply by -1 then add -1 to find the insertion point.
     * <p>
     * The batch must be sorted by variable. Warning: This method will not perform proper duplicate elimination.
     * Therefore, there will some rows with the same value. The returned index is not necessarily the first element to
     * contain this value.
     *
     * @param variable the name of the sort variable. To find proper index, this needs to be a sorted column
     * @param fromRow  inclusive
     * @param toRow    exclusive
     * @param key      the value to lookup
     * @return the index
     */
    public int binarySearch(int variable, short fromRow, short toRow, long key) {
        int colIdx = mConversionTable[variable];
        if (colIdx < 0) {
            throw new IllegalArgumentException("Unknown variable: " + variable);
        }
        final long[] vector = mColumns[colIdx];

        assert ((fromRow >= 0) && (toRow <= mSelectionLength));
        int low = fromRow;

        int high = toRow - 1;

        while (low <= high) {
            assert vector[mSelection[low]] <= vector[mSelection[high]] : "Binary search invariant broken";

            // Positions are selection positions, and mSelection maps them to column rows even when
            // unmutated.
            int mid = (low + high) >>> 1;
            long midVal = vector[mSelection[mid]];

            if (midVal < key) {
                low = mid + 1;
            } else if (midVal <= key) {
                return mid;
            } else {
                high = mid - 1;
            }
        }
        // Not found: returns -(insertionPoint + 1), e.g. -4 when the key belongs at position 3.
        // The position is in selection coordinates.
        return -(low + 1);  // key not found.
    }

    /**
     * Copy values from the given batch into this batch.
     *
     * @param source
     * @param srcIdx the start position in source
     * @param dstIdx the start position in this batch
     * @param len    number of values to transfer
     */
    public void copyFrom(SolutionBatch source, short srcIdx, short dstIdx, short len) {
        for (int var : mVariables) {
            if (var >= 0) {
                copyFrom(source, var, var, srcIdx, dstIdx, len);
            }
        }
    }

    /**
     * Copy values from the given batch variable into this batch variable.
     *
     * @param source
     * @param srcVar the source variable to
     * @param dstVar the destination variable
     * @param srcRow the start position in source, will use source selection
     * @param dstRow the start position in this batch, will use this batch selection
     * @param len    number of values to transfer
     */
    public void copyFrom(SolutionBatch source, int srcVar, int dstVar, short srcRow, short dstRow, short len) {

        long[] dstCol = getRWColumn(dstVar);

        if (!source.hasColumn(srcVar)) {
            if (!mSelectionMutated) {
                Arrays.fill(dstCol, dstRow, dstRow + len, 0L);
            } else {
                for (short i = 0; i < len; i++) {
                    dstCol[mSelection[dstRow + i]] = 0L;
                }
            }
        } else {
            short[] sel = source.getROSelection();
            long[] srcCol = source.getROColumn(srcVar);

            // Optimize pure copy operations
            if (!mSelectionMutated && !source.isSelectionMutated()) {
                // Both selections are identity, so selection positions equal physical positions
                // and a block copy suffices.
                System.arraycopy(srcCol, srcRow, dstCol, dstRow, len);
            } else {
                for (short i = 0; i < len; i++) {
                    // Each side is translated through its own selection: position dstRow + i in
                    // this batch, srcRow + i in the source.
                    dstCol[mSelection[dstRow + i]] = srcCol[sel[i + srcRow]];
                }
            }
        }
    }

    /**
     * Copy all values by pos from the given solution, to the new row
     *
     * @param source
     * @param dstRow
     */
    public void copyFrom(Solution source, short dstRow) {
        final int idx = mSelection[dstRow];

        int col = 0;
        // Occupied slots of mVariables form a prefix and slot i is column i, so counting
        // non-negative entries yields the column index.
        for (int var : mVariables) {
            if (var >= 0) {
                mColumns[col++][idx] = source.get(var);
            }
        }
    }

    /**
     * Fill a column with the given constant. Does nothing if 0L is given because it's assumed that all columns are filled
     * with zeroes at allocation
     *
     * @param var
     * @param constant
     */
    public void fillColumn(int var, long constant) {
        long[] outCol = getRWColumn(var);
        if (constant != 0L) {
            if (mSelectionMutated) {
                // With a mutated selection the live rows can sit anywhere in the column, so the
                // whole column is filled. Otherwise they are exactly the first size() slots.
                Arrays.fill(outCol, constant);
            } else {
                Arrays.fill(outCol, 0, mSelectionLength, constant);
            }
        }
    }

    public String stringify(MappingDictionary dict) {
        StringBuilder builder = new StringBuilder();
        for (int var : mVariables) {
            if (var < 0) {
                break;
            }
            builder.append(var).append("\t");
        }
        builder.append(System.lineSeparator());
        builder.append("----");
        builder.append(System.lineSeparator());
        for (short row = 0; row < mSelectionLength; row++) {
            for (int var : mVariables) {
                if (var < 0) {
                    break;
                }
                long id = get(var, row);
                Value v = dict.getValue(id);
                builder.append(id).append(" = ").append(v).append("\t");
            }
            builder.append(System.lineSeparator());
        }
        return builder.toString();
    }

    /**
     * Generate a copy of this batch where big components (like data, var mappings) share the same reference. Use with
     * care.
     *
     * @return
     */
    public SolutionBatch shallowCopy() {
        return new SolutionBatch(this);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SolutionBatch)) {
            return false;
        }
        SolutionBatch other = (SolutionBatch) obj;
        if (mBatchSize != other.mBatchSize || mSelectionLength != other.mSelectionLength) {
            return false;
        }
        if (!Arrays.equals(mVariables, other.mVariables)) {
            return false;
        }

        // Rows are compared through each batch's own selection, so batches with different physical
        // layouts are equal when their selected rows match. Identical mVariables arrays, including
        // free -1 slots, are required first.
        for (int colIdx = 0; colIdx < mVariables.length; colIdx++) {
            int var = mVariables[colIdx];
            if (var < 0) {
                break;
            }
            assert mConversionTable[var] == colIdx;

            long[] col = mColumns[colIdx];
            long[] otheCol = other.mColumns[other.mConversionTable[var]];

            short[] sel = getROSelection();
            short[] otherSel = other.getROSelection();
            for (int j = 0; j < mSelectionLength; j++) {
                if (col[sel[j]] != otheCol[otherSel[j]]) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Will generate a Solution referencing a selected row within the batch
     *
     * @param row
     * @return
     */
    public Row getRow(short row) {
        return new Row(row);
    }

    /**
     * Will generate a Solution referencing first row within the vector
     *
     * @return
     */
    public Row getRow() {
        return getRow((short) 0);
    }

    /**
     * Will generate a Solution referencing first row within the vector Will also return values from the dictionary
     *
     * @param vars
     * @param theDictionary
     * @return
     */
    public Row getRow(Set<Integer> vars, MappingDictionary theDictionary) {
        return new Row(vars, theDictionary);
    }

    /**
     * A row view into a solution batch
     * <p>
     * This only achieves reasonable performance when using random access
     * </p>
     */
    public final class Row implements Solution {

        /**
         * The actual row position relative to the current selection
         */
        private int mRow;

        /**
         * The actual row index relative to the whole batch (e.g. the multiple of the selection)
         */
        private int mIdx;

        /**
         * Decoded values per column, indexed by selection position (mRow) rather than physical
         * row, because they are built from the selected IDs in order. A null entry means the
         * column was not requested or is not in the batch.
         */
        private final Value[][] mValueColumns;

        private final VariableCursor mCursor = new VariableCursor();

        private Row(short row) {
            setRow(row);
            mValueColumns = null;
        }

        private Row(Set<Integer> valuesToFetch, MappingDictionary theDictionary) {
            setRow((short) 0);
            if (valuesToFetch.isEmpty()) {
                mValueColumns = null;
            } else {
                mValueColumns = new Value[mColumns.length][];
                for (int var : valuesToFetch) {
                    int colIdx = localVar(var);
                    if (colIdx < 0) {
                        continue;
                    }

                    mValueColumns[colIdx] = new Value[mSelectionLength];

                    long[] column = getROColumn(var);
                    // The selected IDs are gathered densely so each column needs a single
                    // dictionary call.
                    long[] denseIds = new long[mSelectionLength];
                    if (!isSelectionMutated()) {
                        for (short i = 0; i < mSelectionLength; i++) {
                            denseIds[i] = column[i];
                        }
                    } else {
                        short[] sel = getROSelection();
                        for (short i = 0; i < mSelectionLength; i++) {
                            denseIds[i] = column[sel[i]];
                        }
                    }
                    theDictionary.getValues(denseIds, mValueColumns[colIdx]);
                }
            }
        }

        public void setRow(short row) {
            mRow = row;
            // The physical index is captured once; later changes to the batch's selection are not
            // reflected until setRow is called again.
            mIdx = mSelection[row];
        }

        public SolutionBatch batch() {
            return SolutionBatch.this;
        }

        public int index() {
            return mIdx;
        }

        @Override
        public void clear() {
            for (long[] cc : mColumns) {
                cc[mIdx] = 0L;
            }
        }

        @Override
        public long get(int theIndex) {
            int colIdx = localVar(theIndex);
            if (colIdx < 0) {
                return 0;
            } else {
                return mColumns[colIdx][mIdx];
            }
        }

        @Override
        public int size() {
            return mColumns.length;
        }

        @Override
        public void set(int theIndex, long theValue) {
            int columnIdx = localVar(theIndex);
            mColumns[columnIdx][mIdx] = theValue;

            if (mValueColumns != null && mValueColumns[columnIdx] != null) {
                // Just remove
                mValueColumns[columnIdx][mRow] = null;
            }
        }

        @Override
        public Solution copy() {
            throw new UnsupportedOperationException("Not implemented");
        }

        @Override
        public int hashCode() {
            int acc = 1;
            for (int i = 0; i < mVariables.length; i++) {
                int var = mVariables[i];
                if (var < 0) {
                    break;
                }
                long element = mColumns[i][mIdx];
                // Same folding as Long.hashCode, combined with the 31 multiplier as in
                // List.hashCode, over the occupied columns in slot order.
                int elementHash = (int) (element ^ (element >>> 32));
                acc = 31 * acc + elementHash;
            }
            return acc;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Row)) {
                return false;
            }
            Row other = (Row) obj;
            // size() is the column count, so rows from batches with different capacities never
            // compare equal. Values are looked up in the other row by variable, so a variable
            // missing there reads as 0.
            if (size() != other.size()) {
                return false;
            }

            for (int i = 0; i < mVariables.length; i++) {
                int var = mVariables[i];
                if (var < 0) {
                    break;
                }
                assert mConversionTable[var] == i;
                if (mColumns[i][mIdx] != other.get(var)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public void setMultiplicity(long theMult) {
            throw new UnsupportedOperationException("Not implemented");
        }

        @Override
        public long getMultiplicity() {
            return 1;
        }

        @Override
        public Solution getNext() {
            throw new UnsupportedOperationException("Not implemented");
        }

        @Override
        public void setNext(Solution theSoln) {
            throw new UnsupportedOperationException("Not implemented");
        }

        @Override
        public boolean compatibleWith(Solution theSolution) {
            for (int i = 0; i < mVariables.length; i++) {
                int var = mVariables[i];
                if (var < 0) {
                    break;
                }
                long value = mColumns[i][mIdx];
                // 0 means unbound and is compatible with anything on either side; only two
                // different non-zero IDs conflict.
                if (value == 0) {
                    continue;
                }

                long other = theSolution.get(var);
                if (other == 0 || other == value) {
                    continue;
                }

                return false;
            }
            return true;
        }

        @Override
        public boolean isEmpty() {
            for (int i = 0; i < mVariables.length && mVariables[i] >= 0; i++) {
                if (mColumns[i][mIdx] != 0) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public void forEach(Consumer<VariableCursor> theConsumer) {
            all(cursor -> { theConsumer.accept(cursor); return true; });
        }

        @Override
        public boolean all(Predicate<VariableCursor> thePredicate) {
            for (int i = 0; i < mVariables.length; i++) {
                int var = mVariables[i];
                if (var < 0) {
                    break;
                }
                mCursor.name = var;
                mCursor.valueID = mColumns[i][mIdx];
                if (mValueColumns != null && mValueColumns[i] != null) {
                    mCursor.value = mValueColumns[i][mRow];
                } else {
                    mCursor.value = null;
                }
                if (!thePredicate.test(mCursor)) {
                    return false;
                }
            }

            return true;
        }

        @Override
        public SolutionFactory<?> getSolutionFactory() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void writeVariable(VariableCursor cursor) {
            // Unlike readVariable, the variable must be a column here; no range or -1 check is
            // done.
            int columnIdx = mConversionTable[cursor.name];
            mColumns[columnIdx][mIdx] = cursor.valueID;
            if (mValueColumns != null && mValueColumns[columnIdx] != null) {
                mValueColumns[columnIdx][mRow] = cursor.value;
            }
        }

        @Override
        public void readVariable(VariableCursor cursor) {
            int column_idx = localVar(cursor.name);
            if (column_idx < 0) {
                return;
            }
            cursor.valueID = mColumns[column_idx][mIdx];
            if (mValueColumns != null && mValueColumns[column_idx] != null) {
                cursor.value = mValueColumns[column_idx][mRow];
            } else {
                cursor.value = null;
            }
        }

        /**
         * Local var conversion
         *
         * @param var
         * @return
         */
        private int localVar(int var) {
            // Negative or out-of-range variables map to -1 instead of throwing.
            return (var >= 0 && var < mConversionTable.length) ? (int) mConversionTable[var] : -1;
        }

        @Override
        public ValueOrError getValue(int theVar, MappingDictionary theDictionary) {
            int colIdx = localVar(theVar);
            if (colIdx < 0) {
                return ValueOrError.Error;
            }

            if (mValueColumns != null && mValueColumns[colIdx] != null) {
                return ValueOrError.General.of(mValueColumns[colIdx][mRow]);
            } else {
                long id = mColumns[colIdx][mIdx];
                // ID 0 is unbound and is reported as an error without a dictionary lookup.
                if (id == 0) {
                    return ValueOrError.Error;
                }
                Value val = theDictionary.getValue(id);
                return (val != null) ? ValueOrError.General.of(val) : ValueOrError.Error;
            }
        }

        @Override
        public String toString() {
            // Rows always have multiplicity 1, see getMultiplicity.
            final StringBuilder aBuilder = new StringBuilder()
                    .append("1")
                    .append(" x ")
                    .append('[');

            int i;
            for (i = 0; i < mVariables.length; i++) {
                int var = mVariables[i];
                if (var < 0) {
                    break;
                }
                if (i > 0) {
                    aBuilder.append(", ");
                }
                aBuilder.append(mColumns[i][mIdx]);
            }
            aBuilder.append(']');

            // Appends each variable -> column mapping after the values.
            for (i = 0; i < mConversionTable.length; i++) {
                if (mConversionTable[i] >= 0) {
                    aBuilder.append(", ");
                    aBuilder.append(i).append(" -> ").append(mConversionTable[i]);
                }
            }

            return aBuilder.toString();
        }
    }

}
