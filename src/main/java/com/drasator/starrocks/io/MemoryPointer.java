package com.drasator.starrocks.io;

import com.selrobex.common.base.Disposable;

/**
 * A Memory Pointer, meant to function like a {@link java.nio.ByteBuffer}, but is backed
 * by some internal memory implementation.
 */
public interface MemoryPointer extends Disposable {
  int allocateCapacity(int size);

  /**
   * IllegalStateException is declared so an implementation can reject a put it has no room for.
   */
  void putLong(long toSink) throws IllegalStateException;

  long readLong();

  int readInt();

  void advance(int distanceBytes);

  boolean available();

  boolean available(int needed);

  void empty();

  void clear();

  int capacity();

  int remaining();

  void mark();

  void resetToMark();

  void rewind();
}
