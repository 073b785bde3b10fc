/*
 * Persists the key state of a B+ tree in two pages and reads it back. write compresses the start
 * keys into memory while counting them, then writes the two tree counts, the key count, the byte
 * length and the key bytes to the key page, and the page ids to the position page. read reverses
 * this and checks that the counts agree. Both methods are synchronized on the instance.
 */
package com.selrobex.drasator.index.disk.btree.impl;

import java.io.IOException;

import com.carrotsearch.hppc.LongArrayList;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageByteWriter;
import com.selrobex.common.io.mem.MemoryByteReader;
import com.selrobex.common.io.mem.MemoryByteWriter;
import com.selrobex.common.primitives.LongIterator;
import com.selrobex.drasator.index.disk.btree.KeysIO;
import com.selrobex.drasator.index.disk.btree.KeysInfo;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;

import shadow.com.google.common.google.common.collect.Iterators;
import shadow.com.google.common.google.common.primitives.Ints;

/**
 * Keeps the keys of a B+ tree in two pages: the start keys, compressed, with the counts of the tree in one, the ids of
 * the pages in the other.
 */
public final class PagedKeysIO<K> implements KeysIO<K> {

	private final Page mKeyPage;

	private final Page mPositionPage;

	private final SortedDataCompressor<K> mCompressor;

	public PagedKeysIO(final Page theKeyPage, final Page thePositionPage, final SortedDataCompressor<K> theCompressor) {
		mKeyPage = theKeyPage;
		mPositionPage = thePositionPage;
		mCompressor = theCompressor;
	}

	/**
	 * The key page holds the number of elements and of their bytes, the number of keys, the length of the compressed
	 * keys and the keys; the position page the number of pages and their ids.
	 */
	@Override
	public synchronized void write(final KeysInfo<K> theKeys) throws IOException {
		// The keys are compressed into memory first because their compressed length has to be
		// written ahead of them.
		final MemoryByteWriter aKeys = new MemoryByteWriter(1024);
		int aKeyCount = 0;
		// With no keys the compressor is not called, so aKeyCount stays 0 and a length of zero is
		// written.
		if (theKeys.getKeys().hasNext()) {
			final CountingIterator<K> aCounting = new CountingIterator<>(theKeys.getKeys());
			mCompressor.compress(Iterators.peekingIterator(aCounting), aKeys);
			// The count is read after compress returns, because each next call that the peeking
			// iterator makes on aCounting adds one.
			aKeyCount = aCounting.mCount;
		}

		final PageByteWriter aKeyWriter = mKeyPage.write();
		aKeyWriter.writeLong(theKeys.getObjectCount());
		aKeyWriter.writeLong(theKeys.getByteCount());
		aKeyWriter.writeInt(aKeyCount);
		// checkedCast throws if the compressed keys exceed the int range, rather than writing a
		// wrapped length.
		aKeyWriter.writeInt(Ints.checkedCast(aKeys.getPosition()));
		aKeyWriter.write(aKeys.getArray(), 0, Ints.checkedCast(aKeys.getPosition()));
		aKeyWriter.flush();

		// The page ids are collected first because their number is written ahead of them.
		final LongArrayList aPages = new LongArrayList();
		final LongIterator aPageIterator = theKeys.getPages();
		while (aPageIterator.hasNext()) {
			aPages.add(aPageIterator.next());
		}

		final PageByteWriter aPositionWriter = mPositionPage.write();
		aPositionWriter.writeInt(aPages.size());
		for (int i = 0; i < aPages.size(); i++) {
			aPositionWriter.writeLong(aPages.get(i));
		}
		aPositionWriter.flush();
	}

	@Override
	public synchronized KeysInfo<K> read() throws IOException {
		final ByteReader aKeyReader = mKeyPage.read();
		// An empty key page means nothing was persisted: empty keys are returned and the position
		// page is not read.
		if (aKeyReader.length() == 0) {
			return new ArrayKeysInfo<>();
		}

		final long aObjectCount = aKeyReader.readLong();
		final long aByteCount = aKeyReader.readLong();
		final int aKeyCount = aKeyReader.readInt();
		final byte[] aKeyBytes = new byte[aKeyReader.readInt()];
		aKeyReader.read(aKeyBytes);

		// When the stored key count is 0, the compressor decompresses an empty reader instead of
		// the stored bytes.
		final K[] aKeys = aKeyCount == 0 ? mCompressor.decompress(new MemoryByteReader(new byte[0]))
		                                 : mCompressor.decompress(new MemoryByteReader(aKeyBytes));

		final ByteReader aPositionReader = mPositionPage.read();
		final long[] aPages = new long[aPositionReader.readInt()];
		for (int i = 0; i < aPages.length; i++) {
			aPages[i] = aPositionReader.readLong();
		}

		// Rejects the stored state when the decompressed key count differs from the recorded one
		// or there are fewer page ids than keys. Extra page ids are accepted; for example, 3 keys
		// with 2 page ids fails.
		if (aKeys.length != aKeyCount || aPages.length < aKeyCount) {
			throw new IOException("Corrupted keys: " + aKeyCount + " keys, " + aKeys.length + " read, " + aPages.length + " pages");
		}

		return new ArrayKeysInfo<>(aKeys, aPages, aKeyCount, aObjectCount, aByteCount);
	}

	/**
	 * Counts the keys handed to the compressor
	 */
	private static final class CountingIterator<K> implements java.util.Iterator<K> {

		private final java.util.Iterator<K> mDelegate;

		/**
		 * Only next adds to this count, so calls to hasNext do not change it.
		 */
		private int mCount;

		private CountingIterator(final java.util.Iterator<K> theDelegate) {
			mDelegate = theDelegate;
		}

		@Override
		public boolean hasNext() {
			return mDelegate.hasNext();
		}

		@Override
		public K next() {
			mCount++;
			return mDelegate.next();
		}
	}
}
