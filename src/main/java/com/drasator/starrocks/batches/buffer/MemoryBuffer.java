package com.drasator.starrocks.batches.buffer;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.unsafe.UnsafeUtil;
import com.drasator.starrocks.batches.buffer.source.DirectMemoryBuffer;
import com.drasator.starrocks.batches.buffer.source.SystemMemoryBuffer;

/**
 * An interface for managing memory buffers that support various data type writes.
 * This provides a set of methods for storing data in memory of different types such as bytes, shorts,
 * integers, floats, doubles, and booleans. These methods allow both absolute and relative writes to the memory buffer.
 */
public interface MemoryBuffer extends Disposable {

	/**
	 * High bit of a varint byte marks that more bytes follow; 0x80 (128) is also the one-byte
	 * limit.
	 */
	int MASK = 0x80;
	int ONE = 1;
	int TWO = 2;
	int THREE = 3;
	int FOUR = 4;
	int FIVE = 5;
	
	/**
	 * Uses the Unsafe-backed buffer when the JVM exposes it, otherwise the direct-memory buffer.
	 */
	static MemoryBuffer createMemoryBuffer(int theRequestedCapacity) {
	    return UnsafeUtil.UNSAFE_AVAILABLE ? new SystemMemoryBuffer(theRequestedCapacity) : new DirectMemoryBuffer(theRequestedCapacity);
	  }
	
  void putByte(int theAddress, byte theValue);
  void putShort(int theAddress, short theValue);
  void putInt(int theAddress, int theValue);
  void putFloat(int theAddress, float theValue);
  void putLong(int theAddress, long theValue);
  void putDouble(int theAddress, double theValue);
  void putBoolean(int theAddress, boolean theValue);
  void putChar(int theAddress, char theValue);
  byte getByte();
  byte getByte(int theAddress);
  void putByte(byte theValue);
  short getShort();
  void putShort(short theValue);
  void putInt(int theValue);
  void putFloat(float theValue);
  void putLong(long theValue);
  void putDouble(double theValue);
  void putBoolean(boolean theValue);
  void putChar(char theValue);

  void setPosition(int thePosition);
  int getPosition();
  
  default void put(int theAddress, byte[] theData) {
    put(theAddress, theData, 0, theData.length);
  }
  
  void put(int theAddress, byte[] theData, int theOffset, int theLength);
  
  default void put(byte[] theData) {
    // Writes at the current position, then advances it by the array length, so consecutive calls
    // append.
    put(getPosition(), theData, 0, theData.length);
    setPosition(getPosition() + theData.length);
  }
  
  default void put(byte[] theData, int theOffset, int theLength) {
    // Advances by theLength, not the array length; only the given slice counts.
    put(getPosition(), theData, theOffset, theLength);
    setPosition(getPosition() + theLength);
  }
  
  void writeBatch(long theDbHandle, boolean theIsBulkMode, int theWrittenBytes);
  
  /**
   * Writes a variable-size representation of an int to this buffer starting at {@code theAddress} bytes offset.
   * </p>
   * <ul>
   * <li>ints less than {@code 128} are represented using one byte.</li>
   * <li>ints less than {@code 16384} are represented using two bytes.</li>
   * <li>ints less than {@code 2097152} are represented using three bytes.</li>
   * <li>ints less than {@code 268435456} are represented using four bytes.</li>
   * <li>All other ints are represented using five bytes.</li>
   * </ul>
   * <p>
   * Hence, the number of bytes written to this buffer is dependent on the magnitude of {@code theValue}.
   * </p>
   *
   * @param theAddress the absolute offset in bytes from where to start writing to the buffer.
   * @param theValue               the value to write;
   * @return the number of bytes written to this buffer.
   */
  default int putVarInt32(int theAddress, int theValue) {
    int aAddress = theAddress;
    // Little-endian base-128 order: the low 7 bits go first, and every byte except the last
    // carries the 0x80 flag. Example: 300 becomes 0xAC 0x02.
    if (theValue < MASK) {
      putByte(aAddress, (byte) theValue);
      return ONE;
    }
    else if (theValue < MASK << 7) {
      // The byte cast keeps the low 8 bits; the OR sets the flag bit over bit 7 of the value,
      // which the next byte carries instead.
      putByte(aAddress, (byte) (theValue | MASK));
      aAddress++;
      putByte(aAddress, (byte) (theValue >> 7));
      return TWO;
    }
    else if (theValue < MASK << 14) {
      putByte(aAddress, (byte) (theValue | MASK));
      aAddress++;
      putByte(aAddress, (byte) ((theValue >> 7) | MASK));
      aAddress++;
      putByte(aAddress, (byte) (theValue >> 14));
      return THREE;
    }
    else if (theValue < MASK << 21) {
      putByte(aAddress, (byte) (theValue | MASK));
      aAddress++;
      putByte(aAddress, (byte) ((theValue >> 7) | MASK));
      aAddress++;
      putByte(aAddress, (byte) ((theValue >> 14) | MASK));
      aAddress++;
      putByte(aAddress, (byte) (theValue >> 21));
      return FOUR;
    }
    else {
      putByte(aAddress, (byte) (theValue | MASK));
      aAddress++;
      putByte(aAddress, (byte) ((theValue >> 7) | MASK));
      aAddress++;
      putByte(aAddress, (byte) ((theValue >> 14) | MASK));
      aAddress++;
      putByte(aAddress, (byte) ((theValue >> 21) | MASK));
      aAddress++;
      putByte(aAddress, (byte) (theValue >> 28));
      return FIVE;
    }
  }
  
  /**
   * Calculate the number of bytes required to represents the given value as a variable-size int.
   *
   * @param theValue the value to measure;
   * @return the number of bytes required to write {@code theValue}.
   */
  static int requiredSize(int theValue) {
    // Uses the same thresholds as putVarInt32, so the two must change together or reserved space
    // will not match bytes written.
    if (theValue < MASK) {
      return ONE;
    }
    else if (theValue < MASK << 7) {
      return TWO;
    }
    else if (theValue < MASK << 14) {
      return THREE;
    }
    else if (theValue < MASK << 21) {
      return FOUR;
    }
    else {
      return FIVE;
    }
  }
	
  /**
   * Writes a variable-size representation of an int to this buffer starting at its {@code position} bytes offset.
   * </p>
   * <ul>
   * <li>ints less than {@code 128} are represented using one byte.</li>
   * <li>ints less than {@code 16384} are represented using two bytes.</li>
   * <li>ints less than {@code 2097152} are represented using three bytes.</li>
   * <li>ints less than {@code 268435456} are represented using four bytes.</li>
   * <li>All other ints are represented using five bytes.</li>
   * </ul>
   * <p>
   * Hence, the number of bytes written to this buffer is dependent on the magnitude of {@code theValue}.
   * </p>
   * The position pointer is incremented by the number of bytes written.
   *
   * @param theValue the value to write;
   * @return the number of bytes written to this buffer.
   */
  default int putVarInt32(int theValue) {
    // Advances the position by exactly the number of bytes the absolute write reported.
    int aWrittenBytes =  putVarInt32(getPosition(), theValue);
    setPosition(getPosition() + aWrittenBytes);
    return aWrittenBytes;
  }
	
	void clear();
	
	int available();
}
