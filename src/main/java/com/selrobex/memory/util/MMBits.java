/*
 * Charges and refunds direct-memory reservations against the JVM's own accounting by calling the
 * reserveMemory and unreserveMemory methods of java.nio.Bits through reflection. If that class or
 * its methods cannot be found, isAvailable reports false and both public calls do nothing. When
 * tracking is on, each reservation pushes a stack trace and each release pops one. A failed
 * reservation then logs every remaining trace as not released.
 */
package com.selrobex.memory.util;

import com.selrobex.memory.structure.impl.tape.OutOfMemoryException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Deque;

import org.apache.commons.lang3.JavaVersion;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;

public final class MMBits {

	private static final Logger LOGGER = LoggerFactory.getLogger(MMBits.class);

	/**
	 * Resource tracking is on only when the drasator.resources.track property equals "true",
	 * ignoring case. Otherwise ALLOCATIONS is null and is only touched under DEBUG.
	 */
	private static final boolean DEBUG = System.getProperty("drasator.resources.track", "false").equalsIgnoreCase("true");

	/**
	 * Each entry is an Exception kept only for its stack trace and message, with one pushed per
	 * successful reservation.
	 */
	public static final Deque<Exception> ALLOCATIONS = DEBUG ? new ArrayDeque<Exception>() : null;


	private static IBits BITS;

	static {
		// Older runtimes get a fallback that reports unavailable. The public methods check
		// isAvailable first, so they never reach its throwing members.
		if (SystemUtils.isJavaVersionAtLeast(JavaVersion.JAVA_1_7)) {
			BITS = new BitsJDK7Or8();
		} else {
			BITS = new IBits() {
				@Override
				public boolean isAvailable() {
					return false;
				}

				@Override
				public void reserveMemory(long theSize, long theCapacity) {
					throw new UnsupportedOperationException();
				}

				@Override
				public void unreserveMemory(long theSize, long theCapacity) {
					throw new UnsupportedOperationException();
				}

				@Override
				public int pageSize() {
					throw new UnsupportedOperationException();
				}
			};
		}
	}

	/**
	 * The call does nothing when Bits is unavailable, so callers get no accounting and no
	 * exception.
	 */
	public static void reserveMemory(final long theSize) {
		if (BITS.isAvailable()) {
			try {
				BITS.reserveMemory(theSize, theSize);
				if (DEBUG) {
					final Exception stackTrace = new Exception("reserve " + theSize);
					LOGGER.info("reserve", stackTrace);
					ALLOCATIONS.push(stackTrace);
				}
			} catch (OutOfMemoryException t) {
				if (DEBUG) {
					LOGGER.warn("Possible memory leak", t);
					for (Exception e : ALLOCATIONS) {
						LOGGER.warn("not released", e);
					}
				}
				throw t;
			}
		}
	}

	public static void releaseMemory(final long theSize) {
		if (BITS.isAvailable()) {
			if (DEBUG) {
				LOGGER.info("release", new Exception("release " + theSize));
				// The most recent entry is popped whatever its size, so entries line up with
				// releases only by count.
				ALLOCATIONS.pop();
			}
			BITS.unreserveMemory(theSize, theSize);
		}
	}

	public static boolean isAvailable() {
		return BITS.isAvailable();
	}

	private interface IBits {
		boolean isAvailable();

		void reserveMemory(long theSize, long theCapacity);

		void unreserveMemory(long theSize, long theCapacity);

		int pageSize();
	}

	private static class BitsJDK7Or8 implements IBits {
		private static final boolean initialized;
		private static Class<?> BITS;
		private static Method RESERVE_MEMORY;
		private static Method UNRESERVE_MEMORY;
		private static Method PAGE_SIZE;

		static {
			// If any lookup or setAccessible step throws, the failure is logged and initialized
			// stays false. Every method below then fails its state check, apart from isAvailable.
			boolean aInitialized = false;
			try {
				BITS = Class.forName("java.nio.Bits", true, ClassLoader.getSystemClassLoader());
				RESERVE_MEMORY = BITS.getDeclaredMethod("reserveMemory", long.class, int.class);
				RESERVE_MEMORY.setAccessible(true);
				UNRESERVE_MEMORY = BITS.getDeclaredMethod("unreserveMemory", long.class, int.class);
				UNRESERVE_MEMORY.setAccessible(true);
				PAGE_SIZE = BITS.getDeclaredMethod("pageSize");
				PAGE_SIZE.setAccessible(true);
				aInitialized = true;
			} catch (Exception e) {
				LOGGER.warn("java.nio.Bits was not found; direct memory usage might exceed MaxDirectMemoryLimit setting.", e);
			}
			initialized = aInitialized;
		}

		/**
		 * -1 means not yet read. The page size is fetched once by reflection and cached on this
		 * instance.
		 */
		private int mPageSize = -1;

		@Override
		public int pageSize() {
			Preconditions.checkState(initialized);
			if (mPageSize == -1) {
				try {
					mPageSize = ((Number) PAGE_SIZE.invoke(BITS)).intValue();
				} catch (IllegalAccessException | InvocationTargetException e) {
					throw new AssertionError();
				}
			}
			return mPageSize;
		}

		@Override
		public void reserveMemory(long theSize, long theCapacity) {
			Preconditions.checkState(initialized);
			try {
				reserveOrUnreserve(RESERVE_MEMORY, theSize, theCapacity);
			} catch (InvocationTargetException e) {
				// An OutOfMemoryError from Bits becomes OutOfMemoryException, for example "Unable
				// to reserve 1,048,576 bytes, direct memory exhausted". Any other failure becomes
				// AssertionError.
				if (e.getTargetException() instanceof OutOfMemoryError) {
					throw new OutOfMemoryException(String.format("Unable to reserve %,d bytes, direct memory exhausted", theSize));
				}
				throw new AssertionError(e);
			}
		}

		@Override
		public void unreserveMemory(long theSize, long theCapacity) {
			Preconditions.checkState(initialized);
			try {
				reserveOrUnreserve(UNRESERVE_MEMORY, theSize, theCapacity);
			} catch (InvocationTargetException e) {
				throw new AssertionError(e);
			}
		}

		private void reserveOrUnreserve(final Method theMethod, long theSize, long theCapacity) throws InvocationTargetException {
			try {
				// split reservation to blocks of 1G bytes long to avoid "int" overflow
				final long aChunkSizeLimit = 1024 * 1024 * 1024; // 1G
				// Example: size and capacity of 2.5G give two calls of (1G, 1G) and then a final
				// call for the remaining 0.5G. A capacity of zero or less makes no call at all.
				while (theCapacity > 0) {
					final long aChunk = Math.min(theCapacity, aChunkSizeLimit);
					// The last chunk passes the remaining size, which equals the remaining
					// capacity when callers pass equal values, as both public methods do.
					if (theCapacity == aChunk) { // last chunk
						theMethod.invoke(null, theSize, (int) theCapacity);
					} else {
						theMethod.invoke(null, aChunk, (int) aChunk); // we know that this case is safe
					}
					theCapacity -= aChunk;
					theSize -= aChunk;
				}
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}

		@Override
		public boolean isAvailable() {
			return initialized;
		}
	}
}
