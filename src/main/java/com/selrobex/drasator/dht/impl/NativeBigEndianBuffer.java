/*
 * Fixes the byte order of a page buffer's multi-byte numbers to big-endian, most significant byte
 * first.
 */
package com.selrobex.drasator.dht.impl;

import java.nio.ByteOrder;

/**
 * A {@link NativeBuffer} with numbers in big-endian byte order.
 */
final class NativeBigEndianBuffer extends NativeBuffer {

	NativeBigEndianBuffer(final int theSize) {
		super(theSize, ByteOrder.BIG_ENDIAN);
	}
}
