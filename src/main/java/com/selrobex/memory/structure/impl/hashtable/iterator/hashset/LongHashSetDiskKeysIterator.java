/*
 * Streams long keys back from a spilled file. The first hasNext0 call opens the reader over the
 * partitions area's current data. Each later call reads one long until fewer than Long.BYTES
 * remain, and then the reader is closed. next0 only returns the value that the preceding hasNext0
 * read, so the two calls must alternate, and reset0 or close0 closes the reader and re-arms the
 * lazy open.
 */
package com.selrobex.memory.structure.impl.hashtable.iterator.hashset;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.structure.BaseLongTapeIterator;
import com.selrobex.memory.structure.impl.hashtable.PartitionsArea;
import com.selrobex.memory.util.SpillingUtil;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

public final class LongHashSetDiskKeysIterator
    extends BaseLongTapeIterator {
  private final FileReader mFileReader;
  private final PartitionsArea mPartitionsArea;
  /**
   * False until the first hasNext0 call opens the reader, and set back to false by reset0, so the
   * next pass reopens it.
   */
  private boolean isActive;
  private long mLongValue;

  public LongHashSetDiskKeysIterator(final PartitionsArea thePartitionsArea, final FileReader theFileReader) {
    mFileReader = theFileReader;
    mPartitionsArea = thePartitionsArea;
  }

  @Override
  protected boolean hasNext0() {

    if (!isActive) {
      isActive = true;
      SpillingUtil.openDiskReader(mFileReader, mPartitionsArea.get());
    }

    // Running out of whole longs ends the iteration and releases the reader at once, without
    // waiting for close0.
    if (!mFileReader.checkAvailable(Long.BYTES)) {
      AutoCloser.close(mFileReader);
      return false;
    }

    try {
      mLongValue = mFileReader.readLong();
    }
    catch (IOException theE) {
      throw Utilities.rethrow(theE);
    }
    return true;
  }

  @Override
  protected long next0() {
    return mLongValue;
  }

  @Override
  protected void reset0() {
    isActive = false;
    AutoCloser.close(mFileReader);
  }

  @Override
  protected void close0() {
    reset0();
  }
}
