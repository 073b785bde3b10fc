/*
 * Takes one memory snapshot through native code and checks it against the running process: the
 * page size must equal Unsafe's, and the totals must hold relations that are true of any live
 * process. Exact values are never compared, because they change as the process runs.
 */
package com.drasator.starrocks.metrics;

import com.selrobex.common.unsafe.UnsafeUtil;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The memory snapshot that the native memory monitor takes through the Starrocks library (the stand-in of
 * stubs/starrocks, found on java.library.path as the kernel loads it).
 */
class NativeOSMetricsTest {

	@BeforeAll
	static void loadLibrary() {
		// Runs once before the tests, because getMemorySnapshot is native. System.loadLibrary maps
		// the name to the platform's file name and searches java.library.path.
		System.loadLibrary("Starrocks");
	}

	@Test
	void snapshotDescribesThisProcess() {
		final OSMemory aMemory = NativeOSMetrics.getMemorySnapshot();

		assertEquals(UnsafeUtil.UNSAFE.pageSize(), aMemory.getPageSize());
		assertTrue(aMemory.getTotalSystemMemory() >= aMemory.getAvailableSystemMemory() && aMemory.getAvailableSystemMemory() > 0, aMemory.toString());
		assertTrue(aMemory.getResidentSize() > 0 && aMemory.getVirtualSize() >= aMemory.getResidentSize(), aMemory.toString());
		assertTrue(aMemory.getResidentSizePeak() >= aMemory.getResidentSize() && aMemory.getRegionCount() > 0, aMemory.toString());
	}
}
