/*
 * Collects everything a BPlusTreeImpl needs through chained setters, then builds either an empty
 * tree or one over keys already stored. The compressor must be set before either page-based keys
 * overload, because both wrap the pages in a PagedKeysIO that uses it. buildNew and build require
 * a comparator and a compressor but do not check the page manager or the KeysIO. Each built tree
 * gets its own tree page cache, created with the metric registry if one was given.
 */
package com.selrobex.drasator.index.disk.btree;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageManager;
import com.selrobex.drasator.index.disk.btree.impl.ArrayKeys;
import com.selrobex.drasator.index.disk.btree.impl.ArrayTreePage;
import com.selrobex.drasator.index.disk.btree.impl.BPlusTreeImpl;
import com.selrobex.drasator.index.disk.btree.impl.PagedKeysIO;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;

import java.io.IOException;
import java.util.Comparator;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.inject.google.inject.Inject;

public final class BPlusTreeFactory<T> {

	private final TreePage.Factory mTreePageFactory;
	private final Keys.Factory mKeysFactory;
	private PageManager mPageManager;
	private KeysIO<T> mKeysIO;
	/**
	 * Null until set; the builds reject a missing compressor or comparator with an
	 * IllegalStateException.
	 */
	private SortedDataCompressor<T> mCompressor = null;
	private Comparator<T> mComparator = null;
    private MetricRegistry mMetricRegistry = null;

	@Inject
	BPlusTreeFactory(final Keys.Factory theKeysFactory,
	                 final TreePage.Factory theTreePageFactory) {
		mKeysFactory = theKeysFactory;
		mTreePageFactory = theTreePageFactory;
	}

	/**
	 * Uses the array-based keys and tree page implementations.
	 */
	public static <T> BPlusTreeFactory<T> factory() {
		return new BPlusTreeFactory<>(new ArrayKeys.Factory(),
		                              new ArrayTreePage.Factory());
	}

	public static <T> BPlusTreeFactory<T> factory(final SortedDataCompressor<T> theCompressor, final Comparator<T> theComparator) {
		return new BPlusTreeFactory<T>(new ArrayKeys.Factory(),
		                              new ArrayTreePage.Factory()).compressor(theCompressor).comparator(theComparator);
	}

	public static <T> BPlusTreeFactory<T> factory(final Keys.Factory theKeysFactory,
	                                              final TreePage.Factory theTreePageFactory) {
		return new BPlusTreeFactory<>(theKeysFactory,
		                              theTreePageFactory);
	}

	public BPlusTreeFactory<T> metrics(final MetricRegistry theMetricRegistry) {
		mMetricRegistry = theMetricRegistry;
		return this;
	}

	public BPlusTreeFactory<T> compressor(SortedDataCompressor<T> theCompressor) {
		// Rejects null with a NullPointerException at once, rather than failing later at build
		// time.
		Preconditions.checkNotNull(theCompressor, "Cannot provide a null data compressor");
		mCompressor = theCompressor;
		return this;
	}

	public BPlusTreeFactory<T> comparator(Comparator<T> theComparator) {
		Preconditions.checkNotNull(theComparator, "Cannot provide a null comparator");
		mComparator = theComparator;
		return this;
	}

	public BPlusTreeFactory<T> pages(final PageManager thePageManager) {
		mPageManager = thePageManager;
		return this;
	}

	public BPlusTreeFactory<T> keys(final KeysIO<T> theKeysIO) {
		mKeysIO = theKeysIO;
		return this;
	}

	public BPlusTreeFactory<T> keys(final Page theKeyPage, final Page thePosPage) {
		Preconditions.checkNotNull(mCompressor, "Compressor has not been defined");
		return keys(new PagedKeysIO<>(theKeyPage, thePosPage, mCompressor));
	}

	public BPlusTreeFactory<T> keys(final PageManager thePageManager, final long theKeyPage, final long thePosPage) throws IOException {
		Preconditions.checkNotNull(mCompressor, "Compressor has not been defined");
		// Both pages are fetched from the given manager and passed to the page-based overload.
		return keys(thePageManager.getPage(theKeyPage, true), thePageManager.getPage(thePosPage, true));
	}

	public BPlusTree<T> buildNew() {
		Preconditions.checkState(mComparator != null, "BPlusTree requires a comparator.");
		Preconditions.checkState(mCompressor != null, "BPlusTree requires a sorted data compressor");
		// createEmpty does no reading, so unlike build this method declares no IOException.
		return build(mKeysFactory.createEmpty(mKeysIO, mComparator));
	}

	public BPlusTree<T> build() throws IOException {
		Preconditions.checkState(mComparator != null, "BPlusTree requires a comparator.");
		Preconditions.checkState(mCompressor != null, "BPlusTree requires a sorted data compressor");
		// Reads the stored keys through the KeysIO, so an I/O failure surfaces here.
		return build(mKeysFactory.create(mKeysIO, mComparator));
	}

	private BPlusTree<T> build(Keys<T> aKeys) {
		// A new TreePageCache is made on every call, so trees built from one factory do not share
		// cached pages.
		return new BPlusTreeImpl<>(mPageManager, aKeys, mTreePageFactory, mKeysFactory, mCompressor, mComparator, TreePageCache.newCache(mMetricRegistry));
	}
}
