/*
 * Wraps a file-system lock and tracks whether this object holds it; tryLock and unlock synchronize
 * on the instance, so unlock releases only what tryLock took and a second unlock does nothing.
 */
package com.selrobex.drasator.locks;

import java.nio.file.Path;

/**
 * The lock on a home directory, which keeps two kernels from running on the same home.
 */
public final class KernelLock {

	private final FileSystemLock mLock;

	/**
	 * Volatile so isLocked can read it without taking the monitor.
	 */
	private volatile boolean mLocked = false;

	KernelLock(final FileSystemLock theLock) {
		mLock = theLock;
	}

	/**
	 * Take the lock.
	 *
	 * @throws DrasatorLockObtainException if another kernel holds it
	 */
	public synchronized void tryLock() throws DrasatorLockObtainException {
		mLock.tryLock();
		// Reached only if the inner tryLock did not throw; a failed attempt leaves the flag false.
		mLocked = true;
	}

	/**
	 * @return whether this kernel holds the lock
	 */
	public boolean isLocked() {
		return mLocked;
	}

	/**
	 * Release the lock. Nothing happens if it is not held.
	 */
	public synchronized void unlock() {
		if (mLocked) {
			mLock.unlock();
			mLocked = false;
		}
	}

	/**
	 * @return the path of the lock file
	 */
	public Path getPath() {
		return mLock.lockPath();
	}

	@Override
	public String toString() {
		return "KernelLock(" + mLock.lockPath() + ")";
	}
}
