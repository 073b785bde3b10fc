/*
 * A non-instantiable holder whose factory wraps a file lock on the home's lock file in a
 * KernelLock, which must still be taken with tryLock.
 */
package com.selrobex.drasator.locks;

import java.io.File;

/**
 * Locks shared between processes.
 */
public final class InterProcessLocks {

	/**
	 * The name of the lock file in the home directory
	 */
	public static final String KERNEL_LOCK_NAME = "system.lock";

	/**
	 * Throws even when reached through reflection.
	 */
	private InterProcessLocks() { throw new AssertionError(); }

	/**
	 * The lock of the kernel on a home directory; it is not taken yet.
	 *
	 * @param theHome the home directory
	 * @return the lock
	 */
	public static KernelLock forKernel(final File theHome) {
		return new KernelLock(new LuceneFileSystemLock(theHome.toPath(), KERNEL_LOCK_NAME));
	}
}
