/*
 * Gives a page buffer the platform's byte order, so the layout of its numbers depends on the
 * machine it runs on.
 */
package com.selrobex.drasator.dht.impl;

import java.nio.ByteOrder;

/**
 * A {@link NativeBuffer} with numbers in the byte order of the platform.
 */
final class NativeSystemBuffer extends NativeBuffer {

	NativeSystemBuffer(final int theSize) {
		super(theSize, ByteOrder.nativeOrder());
	}
}
