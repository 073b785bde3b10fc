/*
 * Checks that RocksIOUtils reads a transaction id from the last eight bytes of a key and returns
 * the bytes before them as the prefix. It then captures standard output while the tool's main runs
 * and compares the single line it prints.
 */
package com.selrobex.drasator.index.disk.rocks;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Keys end in the inverted transaction id; the tool's main prints the ids of its two keys.
 */
public class RocksIOUtilsTest {

	@Test
	public void transactionIdsAndPrefix() throws Exception {
		final byte[] aKey = { 1, 2, 3, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xD5 };
		// With an id width of 8, the last eight of the eleven key bytes hold the id, and the three
		// leading bytes remain as the prefix.
		assertEquals(42, RocksIOUtils.readTxnId(aKey, 8));
		assertArrayEquals(new byte[] { 1, 2, 3 }, RocksIOUtils.extractPrefix(aKey, 0, aKey.length, null, 8));

		// The real stream is kept and restored in finally, so a failure inside main does not leave
		// later tests writing into the buffer.
		final PrintStream aOut = System.out;
		final ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(aBytes, true, StandardCharsets.UTF_8));
		try {
			RocksIOUtils.main();
		}
		finally {
			System.setOut(aOut);
		}
		assertEquals("0,3", aBytes.toString(StandardCharsets.UTF_8).trim());
	}
}
