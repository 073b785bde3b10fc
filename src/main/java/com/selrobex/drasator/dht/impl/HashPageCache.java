package com.selrobex.drasator.dht.impl;

import com.selrobex.common.base.Disposables;
import com.selrobex.common.base.Numbers;
import com.selrobex.common.base.Streams;

import java.util.Iterator;
import java.util.concurrent.atomic.LongAdder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.AbstractIterator;

/**
 * A page cache provides fast access with a limit on the total memory used to manage hash pages.
 */
class HashPageCache implements Iterable<HashPage>, AutoCloseable {
	private static final Logger LOGGER = LoggerFactory.getLogger(HashPageCache.class);

	/**
	 * The host hash table
	 */
	private final PagedDiskHashTable dht;

	/**
	 * The number of active pages being maintained in the cache
	 */
	private final LongAdder pageCount = new LongAdder();

	/**
	 * The limit of active pages to be maintained in the cache
	 */
	private int limit;

	/**
	 * The cached pages, indexed by page address
	 */
	private final HashPage[] pages;

	/**
	 * Signal variable to indicate that cache cleanup is not completed yet
	 */
	private volatile boolean barrier;

	/**
	 * Counters used to monitor the performance of the cache
	 */
	private long statsCleanup;
	private long statsCleanupTime;
	private long statsEvictions;
	private long statsTrials = 0;

	/**
	 * Creates a cache given the parent hash table and the maximum number of pages
	 *
	 * @param dht   the parent {@link PagedDiskHashTable} instance
	 * @param limit an upper limit to maintain in the cache
	 */
	public HashPageCache(final PagedDiskHashTable dht, int limit) {
		this.dht = dht;
		this.limit = limit;
		this.pages = new HashPage[limit];
		Disposables.markCreated(this);
	}

	/**
	 * Current limit set on the cache
	 *
	 * @return the limit of active pages
	 */
	public int limit() {
		return limit;
	}

	/**
	 * Adds the given page to cache.
	 *
	 * @param page a page
	 * @return returns {@code true} if the given page is added to the cache successfully, otherwise {@code false}
	 */
	boolean add(final HashPage page) {
		final int addr = page.address();
		// Pages are stored by address, so only addresses below limit can be cached. Others are
		// refused and not counted.
		if (addr >= limit) {
			return false;
		}
		pages[addr] = page;
		pageCount.increment();
		return true;
	}

	@Override
	public void close() {
		Disposables.markReleased(this);

		// Each cached page heads an overflow chain. The next link is read before dispose so the
		// walk does not touch the page after it is disposed.
		Streams.stream(this).forEach(page -> {
			HashPage curr = page;

			while (curr != null) {
				HashPage overflow = curr.overflow();
				curr.dispose();
				curr = overflow;
			}
		});
	}

	/**
	 * Returns the page at the given address
	 *
	 * @param addr a page address
	 * @return the corresponding hash page
	 */
	HashPage get(final int addr) {
		// Addresses past the array yield null instead of an exception. A negative address still
		// throws.
		if (addr >= pages.length) {
			return null;
		}

		return pages[addr];
	}

	/**
	 * Returns the number of active pages which are being referenced
	 *
	 * @return size of the cache
	 */
	int size() {
		return pageCount.intValue();
	}

	@Override
	public Iterator<HashPage> iterator() {
		return new AbstractIterator<HashPage>() {
			private int pageIdx = 0;

			@Override
			protected HashPage computeNext() {
				// Empty slots are skipped, so pages come out in ascending address order.
				while (pageIdx < pages.length) {
					final HashPage page = pages[pageIdx++];
					if (page != null) {
						return page;
					}
				}

				return endOfData();
			}
		};
	}

	public String debugString() {
		// Every figure is an average per cleanup. With no cleanups yet, the float division gives
		// NaN.
		return String.format("Cache cleanups: %s Time: %3.1f Evictions: %3.1f Trials: %3.1f",
		                     Numbers.readable(statsCleanup),
		                     (float) statsCleanupTime / statsCleanup,
		                     (float) statsEvictions / statsCleanup,
		                     (float) statsTrials / statsCleanup);
	}
}
