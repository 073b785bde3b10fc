/*
 * Takes the kernel lock on a temporary home and checks that the lock file appears. A second lock
 * object on the same home is refused with DrasatorLockObtainException while the first lock is
 * held. Once the first lock is released, the second can take it.
 */
package com.selrobex.drasator.locks;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class InterProcessLocksTest {

	@TempDir
	Path mHome;

	@Test
	public void onlyOneKernelLocksAHome() throws Exception {
		// Creating the lock object does not take the lock; only tryLock does.
		final KernelLock aLock = InterProcessLocks.forKernel(mHome.toFile());
		assertFalse(aLock.isLocked());
		aLock.tryLock();
		assertTrue(aLock.isLocked());
		assertTrue(Files.exists(mHome.resolve(InterProcessLocks.KERNEL_LOCK_NAME)));

		// a second kernel on the same home is refused while the lock is held
		final KernelLock aSecond = InterProcessLocks.forKernel(mHome.toFile());
		// The refusal is an exception, not a false return, and it leaves the second lock object
		// unlocked.
		assertThrows(DrasatorLockObtainException.class, aSecond::tryLock);
		assertFalse(aSecond.isLocked());

		// and gets it once the first releases it
		aLock.unlock();
		assertFalse(aLock.isLocked());
		aSecond.tryLock();
		assertTrue(aSecond.isLocked());
		aSecond.unlock();
	}
}
