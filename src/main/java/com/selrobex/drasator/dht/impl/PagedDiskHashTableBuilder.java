/*
 * Collects settings for a PagedDiskHashTable through chained setters that each return the builder,
 * rejecting some out-of-range values as soon as they are set. The entry layout must be chosen with
 * exactly one of compactEntry or fixedKeyLength, because each setter rejects the call once the
 * other layout has been set. build() picks a page factory from that choice and passes the whole
 * builder to the table constructor, which reads its fields directly.
 */
package com.selrobex.drasator.dht.impl;

import com.selrobex.drasator.dht.HashFunction;
import com.selrobex.drasator.dht.HashFunctions;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.nio.file.Path;

import static shadow.com.google.common.google.common.base.Preconditions.checkArgument;

/**
 * Builder class to construct a PagedDiskHashTable instance.
 */
public class PagedDiskHashTableBuilder {

	/**
	 * 64 * 1024 = 65536 bytes caps the page size, and 16 times this, 1048576 bytes, caps the
	 * initial table size.
	 */
	public static final int MAX_PAGE_SIZE = 64 * 1024;
	Path file;
	boolean clear = false;
	boolean readOnly = false;
	long initTableSizeInBytes = 64 * 1024;
	long maxCacheSizeInBytes = 16 * 1024 * 1024;
	int pageSizeInBytes = 4096;
	float overflowRatioThreshold = 0.2f;
	float fillRatioThreshold = 0.8f;
	HashFunction hashFunction = HashFunctions.SDBM;
	private boolean compactEntry = false;
	/**
	 * -1 means no fixed key length; fixedKeyLength accepts only positive values, so any value
	 * above zero means that layout was chosen.
	 */
	private short keyLength = -1;
	HashPage.Factory pageFactory;
	boolean persistBeforeClose = true;
	OutputStream progressOutput;
	ByteOrder byteOrder = ByteOrder.nativeOrder();

	public PagedDiskHashTableBuilder(final Path file) {
		this.file = file;
	}

	public PagedDiskHashTableBuilder clear(boolean value) {
		this.clear = value;
		return this;
	}

	public PagedDiskHashTableBuilder initTableSizeInBytes(long initTableSizeInBytes) {
		// For example, 2000000 exceeds 1048576 and is rejected, while 1048576 itself is accepted.
		if (initTableSizeInBytes > MAX_PAGE_SIZE * 16) {
			throw new IllegalArgumentException("Initial table size too large: " + initTableSizeInBytes + " > " + MAX_PAGE_SIZE * 16);
		}

		this.initTableSizeInBytes = initTableSizeInBytes;

		return this;
	}

	public PagedDiskHashTableBuilder maxCacheSizeInBytes(long maxCacheSizeInBytes) {
		this.maxCacheSizeInBytes = maxCacheSizeInBytes;
		return this;
	}

	public PagedDiskHashTableBuilder pageSizeInBytes(int pageSizeInBytes) {
		if (pageSizeInBytes > MAX_PAGE_SIZE) {
			throw new IllegalArgumentException("Page size too large: " + pageSizeInBytes + " > " + MAX_PAGE_SIZE);
		}

		this.pageSizeInBytes = pageSizeInBytes;
		return this;
	}

	public PagedDiskHashTableBuilder hashFunction(HashFunction hashFunction) {
		this.hashFunction = hashFunction;
		return this;
	}

	public PagedDiskHashTableBuilder overflowRatioThreshold(float overflowRatioThreshold) {
		// Both ends are excluded, so 0 and 1 are rejected just like negative values or values
		// above 1.
		checkArgument(overflowRatioThreshold > 0 && overflowRatioThreshold < 1, "Invalid overflow ratio: %s", overflowRatioThreshold);
		this.overflowRatioThreshold = overflowRatioThreshold;
		return this;
	}

	public PagedDiskHashTableBuilder fillRatioThreshold(float fillRatioThreshold) {
		checkArgument(fillRatioThreshold > 0 && fillRatioThreshold < 1, "Invalid fill ratio: %s", fillRatioThreshold);
		this.fillRatioThreshold = fillRatioThreshold;
		return this;
	}

	public PagedDiskHashTableBuilder compactEntry(boolean compactEntry) {
		// This check only sees settings made earlier, so calling fixedKeyLength first makes this
		// call fail, and the reverse order is caught by the check in fixedKeyLength.
		checkArgument(this.keyLength == -1, "Fixed key length cannot be used with compact entries");
		this.compactEntry = compactEntry;
		return this;
	}

	public PagedDiskHashTableBuilder fixedKeyLength(int keyLength) {
		checkArgument(keyLength > 0, "Key length should be positive");
		checkArgument(!compactEntry, "Fixed key length cannot be used with compact entries");
		this.keyLength = (short) keyLength;
		return this;
	}

	public PagedDiskHashTableBuilder persistBeforeClose(boolean persistBeforeClose) {
		this.persistBeforeClose = persistBeforeClose;
		return this;
	}

	public PagedDiskHashTableBuilder progressOutput(OutputStream progressOutput) {
		this.progressOutput = progressOutput;
		return this;
	}

	public PagedDiskHashTableBuilder readOnly(boolean readOnly) {
		this.readOnly = readOnly;
		return this;
	}

	public PagedDiskHashTableBuilder byteOrder(ByteOrder byteOrder) {
		this.byteOrder = byteOrder;
		return this;
	}

	public PagedDiskHashTable build() throws IOException {
		// The fixed key layout is tested first, but the setters never let both layouts be set
		// together.
		if (this.keyLength > 0) {
			pageFactory = new ByteBufferFixedKeyPage.Factory(keyLength);
		} else if (this.compactEntry) {
			pageFactory = ByteBufferCompactPage.FACTORY;
		} else {
			// Reached when neither layout was chosen, so a builder left with its defaults cannot
			// build a table.
			throw new UnsupportedOperationException();
		}

		return new PagedDiskHashTable(this);
	}
}
