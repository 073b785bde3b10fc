/*
 * Appends encoded values to a file during bulk load without locking on the write path. Each writer
 * reserves space in the current in-memory segment by atomically advancing its offset, then copies
 * its bytes in; the one thread whose reservation crosses the segment end waits for all earlier
 * copies, writes the segment to the channel at its base offset, and a fresh segment is installed
 * at the next base offset. Segment buffers are recycled through a small pool. The first 256 bytes
 * hold a header that persist rewrites after flushing the current segment.
 */
package com.selrobex.drasator.dht.dictionary;

import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Memory;
import com.selrobex.common.io.ByteOutput;
import com.selrobex.common.nio.ByteBuffers;
import com.selrobex.common.nio.Channels2;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.metadata.Metadata;
import com.drasator.stark.Value;

import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import shadow.com.google.common.google.common.math.IntMath;
import shadow.com.google.common.google.common.util.concurrent.Uninterruptibles;

public class BulkLoadValueFile extends AbstractValueFile {

  private static final int POOL_SIZE = 4;

  private final int segmentSize;
  private volatile Segment currentSegment;
  /**
   * Base offset of the installed segment; the compareAndSet on it in write lets one thread replace
   * an overflowed segment.
   */
  private AtomicLong baseOffset = new AtomicLong(0);
  private BlockingQueue<Segment> segmentsPool = new ArrayBlockingQueue<>(POOL_SIZE);
  /**
   * Sum of the allocated sizes of segments already written to the channel.
   */
  private LongAdder usedLength = new LongAdder();

  BulkLoadValueFile(MappingDictionary theDictionary, Path file, Metadata options) throws IOException {
    super(theDictionary, file, options);
    this.segmentSize = options.get(SEGMENT_SIZE);
    // The first segment starts at offset 256, leaving room for the header, and its buffer grows on
    // demand.
    this.currentSegment = new GrowingSegment(segmentSize);
    for (int i = 0; i < POOL_SIZE - 1; i++) {
      // Spare segments have no buffer; copy allocates one when a spare is first used.
      segmentsPool.add(new Segment(0, segmentSize, 0, null));
    }
    writeHeader();
  }

  /**
   * The fields take 50 bytes, inside the 256 bytes reserved at the file start.
   */
  private void writeHeader() throws IOException {
    ByteOutput bf = new ByteOutput(256);
    bf.writeInt(1418588567);
    bf.writeInt(POOL_SIZE);
    bf.writeLong(size.longValue());
    bf.writeLong(currentSegment.nextOffset());
    bf.writeLong(segmentSize);
    bf.writeLong(usedLength.longValue());

    bf.writeInt(-1); // mappings

    bf.writeBoolean(mValueIO.isCompressURIs());
    bf.writeBoolean(mValueIO.isCompressLiteralTypes());
    bf.writeInt(mValueIO.getCompressLiteralThreshold());
    Channels2.writeFullyAtPosition(channel, ByteBuffers.wrap(bf.data, ByteOrder.BIG_ENDIAN), 0);
  }

  @Override
  public boolean contains(long offset, ByteOutput bytes) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public Value read(long offset) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public long write(ByteOutput bytes, long requestedOffset) throws IOException {
    assert requestedOffset == -3;
    final int length = bytes.length;
    long offset = -1;
    Segment segment = null;

    while (offset < 0) {
      segment = currentSegment;
      offset = segment.allocate(length);
      if (offset < 0) {
        // OVERFLOWED goes to exactly one thread per segment, the one whose reservation crosses the
        // end; later callers see ALREADY_OVERFLOWED and only try to move on.
        final boolean writeSegment = offset == Segment.OVERFLOWED;
        if (writeSegment) {
          // putCount reaches maxOffset once every reservation below the boundary has finished its
          // copy, so the segment is not written with gaps.
          while (!segment.isComplete()) {
            Thread.yield();
          }
          segment.write(channel);
          usedLength.add(segment.allocatedSize());
        }

        long newBaseOffset = segment.baseOffset() + segmentSize;
        // Only one thread wins; losers loop and retry on whatever currentSegment is by then.
        if (baseOffset.compareAndSet(segment.baseOffset(), newBaseOffset)) {
          if (!writeSegment) {
            // A winner that did not flush the old segment takes a spare, blocking while the pool
            // is empty; the flushing thread reuses its own buffer.
            segment = Uninterruptibles.takeUninterruptibly(segmentsPool);
          }

          // The new segment's offsets start at 0, so the first allocation lands exactly at the new
          // base, e.g. 1048576 after base 0 with 1 MiB segments.
          segment = segment.copy(newBaseOffset);
          offset = segment.allocate(length);
          assert offset == segment.baseOffset();
          currentSegment = segment;
        } else if (writeSegment){
          // The flushing thread lost the race, so its segment and buffer go back to the pool.
          segmentsPool.add(segment);
        }
      }
    }
    size.increment();

    return segment.put(offset, bytes.data, length);
  }

  @Override
  public long length() {
    return currentSegment != null ? currentSegment.nextOffset() : 0;
  }

  /**
   * The current segment's part includes, for the first segment, the 256 header bytes.
   */
  @Override
  public long usedLength() {
    return usedLength.longValue() + currentSegment.allocatedSize();
  }

  @Override
  public synchronized void persist() throws IOException {
    // The first segment's buffer covers file offset 0, so the header is written afterwards to
    // overwrite those bytes.
    currentSegment.write(channel);
    writeHeader();
  }

  @Override
  public void close() throws IOException {
    super.close();
    currentSegment = null;
    segmentsPool.clear();
  }

  @Override
  public CloseableIterator<ObjectLongCursor<Value>> iterator() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("[");
    sb.append("Allocated=").append(Memory.readable(usedLength())).append(",");
    sb.append("Unused=").append(Memory.readable((length() - usedLength()))).append(",");
    sb.append(currentSegment);
    sb.append("]");
    return sb.toString();
  }

  private static class Segment {
    private static final AtomicIntegerFieldUpdater<Segment> OFFSET_UPDATER = AtomicIntegerFieldUpdater.newUpdater(Segment.class, "offset");
    private static final AtomicIntegerFieldUpdater<Segment> PUT_UPDATER = AtomicIntegerFieldUpdater.newUpdater(Segment.class, "putCount");
    private static final long OVERFLOWED = -1;
    private static final long ALREADY_OVERFLOWED = -2;

    protected final int segmentSize;
    protected final long baseOffset;
    protected byte[] buffer;

    /**
     * Next free position relative to baseOffset; it can run past segmentSize once the segment has
     * overflowed.
     */
    private volatile int offset;
    /**
     * Bytes copied in so far; it starts at the initial offset so it can be compared with
     * maxOffset.
     */
    private volatile int putCount;
    /**
     * Stays -1 until an allocation overflows, then holds the end of the last allocation that fit.
     */
    private volatile int maxOffset = -1;

    private Segment(long baseOffset, int segmentSize, int offset, byte[] buffer) {
      this.segmentSize = segmentSize;
      this.baseOffset = baseOffset;
      this.buffer = buffer;
      this.offset = offset;
      this.putCount = offset;
    }

    protected Segment copy(long baseOffset) {
      return new Segment(baseOffset, segmentSize, 0, buffer != null ? buffer : new byte[segmentSize]);
    }

    private long baseOffset() {
      return baseOffset;
    }

    private long nextOffset() {
      return baseOffset + offset;
    }

    private int allocatedSize() {
      return maxOffset != -1 ? maxOffset : offset;
    }

    /**
     * Example with segmentSize 1000 and offset 990: a request for 20 gets 990, crosses the end,
     * sets maxOffset to 990 and returns OVERFLOWED; the next request gets 1010 and returns
     * ALREADY_OVERFLOWED.
     */
    private long allocate(int length) {
      assert length > 0;
      if (offset > segmentSize) {
        return ALREADY_OVERFLOWED;
      }

      int segmentOffset = OFFSET_UPDATER.getAndAdd(this, length);
      if (segmentOffset + length > segmentSize) {
        if (segmentOffset <= segmentSize) {
          maxOffset = segmentOffset;
          return OVERFLOWED;
        } else {
          return ALREADY_OVERFLOWED;
        }
      }
      return baseOffset + segmentOffset;
    }

    protected long put(long offset, byte[] bytes, int length) {
      int segmentOffset = (int) (offset - baseOffset);
      System.arraycopy(bytes, 0, buffer, segmentOffset, length);
      PUT_UPDATER.addAndGet(this, length);
      return baseOffset + segmentOffset;
    }

    private boolean isComplete() {
      return putCount == maxOffset;
    }

    private void write(FileChannel channel) throws IOException {
      int allocatedSize = allocatedSize();
      // Example: 1000 bytes allocated in a 1024-byte buffer writes 1001 bytes, the last one zero.
      if (allocatedSize < buffer.length) {
        // terminate the written data with a zero byte
        buffer[allocatedSize++] = 0;
      }
      Channels2.writeFullyAtPosition(channel, ByteBuffers.wrap(buffer, 0, allocatedSize, ByteOrder.BIG_ENDIAN), baseOffset);
    }

    @Override
    public String toString() {
      return String.format("Segment(%d offset=%d put=%s size=%d)",
                           baseOffset / segmentSize, offset, putCount, segmentSize);
    }
  }

  private static class GrowingSegment extends Segment {

    private GrowingSegment(int segmentSize) {
      super(0, segmentSize, 256, new byte[256]);
    }

    @Override
    protected Segment copy(long baseOffset) {
      return new Segment(baseOffset, segmentSize, 0,  buffer.length == segmentSize ? buffer : new byte[segmentSize]);
    }

    /**
     * Synchronized so that replacing the buffer cannot interleave with another thread's copy.
     * Growth rounds up to a power of two capped at segmentSize, e.g. a put ending at 266 grows the
     * 256-byte buffer to 512.
     */
    protected synchronized long put(long offset, byte[] bytes, int length) {
      int capacityNeeded = (int) offset + length;
      if (capacityNeeded > buffer.length) {
        int newCapacity = Math.min(segmentSize, IntMath.ceilingPowerOfTwo(capacityNeeded));
        buffer = Arrays.copyOf(buffer, newCapacity);
      }
      return super.put(offset, bytes, length);
    }
  }
}
