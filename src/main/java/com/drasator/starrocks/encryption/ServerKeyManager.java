/*
 * Holds the native address of a storage kernel, set once at construction and never changed.
 */
package com.drasator.starrocks.encryption;

/**
 * The server key of a storage kernel, by which the native library protects the files it writes.
 */
public final class ServerKeyManager {

	private final long mStarrocksKernelAddress;

	public ServerKeyManager(final long theStarrocksKernelAddress) {
		mStarrocksKernelAddress = theStarrocksKernelAddress;
	}
}
