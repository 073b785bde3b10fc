package com.drasator.starrocks;

import java.nio.ByteBuffer;

/**
 * Told by the native dictionary vacuum about each entry it removes.
 */
@FunctionalInterface
public interface NativeDictionaryListener {

	/**
	 * @param theId    the id of the removed value
	 * @param theValue the serialized value, valid only during the call
	 */
	void onEntryRemoved(long theId, ByteBuffer theValue);
}
