/*
 * Fixes a page buffer's multi-byte numbers to little-endian order, least significant byte first.
 */
package com.selrobex.drasator.dht.impl;

import java.nio.ByteOrder;

/**
 * A {@link NativeBuffer} with numbers in little-endian byte order.
 */
final class NativeLittleEndianBuffer extends NativeBuffer {

	NativeLittleEndianBuffer(final int theSize) {
		super(theSize, ByteOrder.LITTLE_ENDIAN);
	}
}
