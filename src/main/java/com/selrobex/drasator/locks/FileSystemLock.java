package com.selrobex.drasator.locks;

import java.nio.file.Path;

/**
 * A lock held on a file, which keeps other processes from using the same directory.
 */
interface FileSystemLock {

	/**
	 * @return the name of the lock file
	 */
	String lockName();

	/**
	 * @return the path of the lock file
	 */
	Path lockPath();

	/**
	 * Take the lock.
	 *
	 * @throws DrasatorLockObtainException if another process holds it
	 */
	void tryLock() throws DrasatorLockObtainException;

	/**
	 * Release the lock if it is held.
	 */
	void unlock();
}
