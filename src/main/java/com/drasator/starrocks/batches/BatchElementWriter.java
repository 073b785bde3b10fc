/*
 * Lets a caller build a batch record in place instead of handing over finished arrays; a false
 * start means the record was not written.
 */
package com.drasator.starrocks.batches;

/**
 * Writes one key-value record into a write batch in place: {@link #startBufferWriting(int, int)}
 * reserves the room for a key and a value of the given sizes, then the key and the value are written
 * through the writers returned by {@link #startKeyWriting()} and {@link #startValueWriting()}, and
 * {@link #stopBufferWriting()} ends the record.
 */
public interface BatchElementWriter {

	/**
	 * @return false if the batch has no room for the record, even after writing out what it holds
	 */
	boolean startBufferWriting(int theKeySizeInBytes, int theValueSizeInBytes);

	/**
	 * Used only between a successful startBufferWriting and stopBufferWriting.
	 */
	BatchByteWriter startKeyWriting();

	BatchByteWriter startValueWriting();

	void stopBufferWriting();
}
