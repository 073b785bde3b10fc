/*
 * Adds explicit big-endian and little-endian puts on top of MemoryBuffer, each in a relative form
 * at the current position and an absolute form at an address. The factory builds the storage
 * through MemoryBuffer.createMemoryBuffer and wraps it in the implementation that matches the
 * platform byte order. DUMMY is a shared instance whose writes do nothing and whose reads return
 * 0.
 */
package com.drasator.starrocks.batches.buffer.endianness;

import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.drasator.starrocks.batches.buffer.DummyMemoryBuffer;
import com.drasator.starrocks.batches.buffer.MemoryBuffer;

/**
 * High-level interface for both {@link #putShortBigEndian(short) big endian} and
 * {@link #putShortLittleEndian(short) little endian} memory buffering.
 */
public interface EndiannessMemoryBuffer extends MemoryBuffer {

  static EndiannessMemoryBuffer createNativeWriteBatch(int theRequestedCapacity) {


    MemoryBuffer aTargetMemoryBuffer = MemoryBuffer.createMemoryBuffer(theRequestedCapacity);
    // ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN picks the wrapper, so the native-order puts on the
    // returned buffer match the platform running the code.
    return ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN ? new BigEndianNativeMemoryBuffer(aTargetMemoryBuffer) :
            new LittleEndianNativeMemoryBuffer(aTargetMemoryBuffer);
  }

  // Big Endian Methods
  void putShortBigEndian(short theValue);

  void putIntBigEndian(int theValue);

  void putFloatBigEndian(float theValue);

  void putLongBigEndian(long theValue);

  void putDoubleBigEndian(double theValue);

  void putCharBigEndian(char theValue);

  void putShortBigEndian(int theAddress, short theValue);

  void putIntBigEndian(int theAddress, int theValue);

  void putFloatBigEndian(int theAddress, float theValue);

  void putLongBigEndian(int theAddress, long theValue);

  void putDoubleBigEndian(int theAddress, double theValue);

  void putCharBigEndian(int theAddress, char theValue);

  // Little Endian Methods

  void putShortLittleEndian(short theValue);

  void putIntLittleEndian(int theValue);

  void putFloatLittleEndian(float theValue);

  void putLongLittleEndian(long theValue);

  void putDoubleLittleEndian(double theValue);

  void putCharLittleEndian(char theValue);

  void putShortLittleEndian(int theAddress, short theValue);

  void putIntLittleEndian(int theAddress, int theValue);

  void putFloatLittleEndian(int theAddress, float theValue);

  void putLongLittleEndian(int theAddress, long theValue);

  void putDoubleLittleEndian(int theAddress, double theValue);

  void putCharLittleEndian(int theAddress, char theValue);

	/**
	 * DummyMemoryBuffer holds no state, ignores every write and reads back 0, so one shared
	 * instance serves all callers.
	 */
	static final EndiannessMemoryBuffer DUMMY = new DummyMemoryBuffer();
}
