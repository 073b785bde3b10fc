/*
 * Runs the one-long search over the spill file itself, by making the file reader the search source
 * in init.
 */
package com.selrobex.memory.structure.search.multiple;

import com.selrobex.memory.file.impl.DefaultFileReader;
import com.selrobex.memory.structure.DataArea;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.util.SpillingUtil;

/**
 * Searches the spill file of an array of elements of one long, through the reader it is read with.
 */
public final class LongDiskBinarySearcher extends LongBinarySearcher {

    private final DefaultFileReader mFileReader;
    private final DataArea mTapeArea;

    public LongDiskBinarySearcher(DefaultFileReader theFileReader, DataArea theTapeArea, SortOrder theDirection) {
        super(theDirection);
        mFileReader = theFileReader;
        mTapeArea = theTapeArea;
    }

    @Override
    public void init(BinaryIndex theBinaryIndex) {
        // The BinaryIndex argument is not used. An already active reader is kept as it is, and
        // only an inactive one is opened over the tape area.
        if (!mFileReader.isActive()) {
            SpillingUtil.openDiskReader(mFileReader, mTapeArea.get());
        }
        mSource = mFileReader;
    }
}
