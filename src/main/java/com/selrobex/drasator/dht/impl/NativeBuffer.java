/*
 * Wraps one direct ByteBuffer and exposes only absolute reads and writes, so the buffer's own
 * position is never relied on. Bulk copies go through duplicates, and the subclass fixes the byte
 * order at construction.
 */
package com.selrobex.drasator.dht.impl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A buffer of a fixed size in native (off-heap) memory holding one page of a hash table, with numbers in a given byte
 * order.
 */
public abstract class NativeBuffer {

	/**
	 * Not final, so that dispose can drop it.
	 */
	private ByteBuffer mBuffer;

	protected NativeBuffer(final int theSize, final ByteOrder theOrder) {
		// A new direct buffer starts with every byte at 0.
		mBuffer = ByteBuffer.allocateDirect(theSize).order(theOrder);
	}

	public int capacity() {
		return mBuffer.capacity();
	}

	public byte get(final int thePosition) {
		return mBuffer.get(thePosition);
	}

	public void put(final int thePosition, final byte theValue) {
		mBuffer.put(thePosition, theValue);
	}

	public short getShort(final int thePosition) {
		return mBuffer.getShort(thePosition);
	}

	public void putShort(final int thePosition, final short theValue) {
		mBuffer.putShort(thePosition, theValue);
	}

	public int getInt(final int thePosition) {
		return mBuffer.getInt(thePosition);
	}

	public void putInt(final int thePosition, final int theValue) {
		mBuffer.putInt(thePosition, theValue);
	}

	/**
	 * Copy bytes of the buffer into the array
	 */
	public void get(final int thePosition, final byte[] theArray, final int theOffset, final int theLength) {
		// A duplicate shares the bytes but has its own position, so this copy leaves mBuffer's
		// position and limit unchanged.
		final ByteBuffer aView = mBuffer.duplicate();
		aView.position(thePosition);
		aView.get(theArray, theOffset, theLength);
	}

	/**
	 * Copy bytes of the array into the buffer
	 */
	public void put(final int thePosition, final byte[] theArray, final int theOffset, final int theLength) {
		final ByteBuffer aView = mBuffer.duplicate();
		aView.position(thePosition);
		aView.put(theArray, theOffset, theLength);
	}

	/**
	 * Move bytes within the buffer; the ranges may overlap
	 */
	public void move(final int theFrom, final int theTo, final int theLength) {
		// The whole range is copied out before any of it is written back, so moving 20 bytes from
		// 30 to 20 reads bytes 30 to 49 before it overwrites bytes 20 to 39.
		final byte[] aBytes = new byte[theLength];
		get(theFrom, aBytes, 0, theLength);
		put(theTo, aBytes, 0, theLength);
	}

	/**
	 * @return a view of the whole buffer for reading or writing it at once, positioned at 0
	 */
	public ByteBuffer asByteBuffer() {
		final ByteBuffer aView = mBuffer.duplicate();
		// clear resets the position to 0 and the limit to the capacity, on the view only.
		aView.clear();
		return aView;
	}

	/**
	 * Set all the bytes to 0
	 */
	public void clear() {
		for (int i = 0; i < mBuffer.capacity(); i++) {
			mBuffer.put(i, (byte) 0);
		}
	}

	/**
	 * Release the buffer; it must not be used afterwards
	 */
	public void dispose() {
		// After this, any call on the buffer throws a NullPointerException.
		mBuffer = null;
	}
}
