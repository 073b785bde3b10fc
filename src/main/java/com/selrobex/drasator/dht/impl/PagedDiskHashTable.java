/*
 * Stores byte-array keys and values in fixed-size pages on disk using linear hashing. A key's hash
 * is masked by the current AddressSpace to pick a bucket page. Buckets grow one page at a time by
 * splitting, and full pages chain to overflow pages that have negative addresses. Each operation
 * locks the bucket address through getPageForKey, works on the page taken from the HashPageCache
 * or read from disk, and must finish with unlockPage. unlockPage writes back and pools uncached
 * pages, and it may start a split once the overflow or fill ratio passes its threshold. persist
 * writes a fixed header, the dirty pages and a footer, and reopening reads them back in that
 * order.
 */
package com.selrobex.drasator.dht.impl;

import com.carrotsearch.hppc.IntArrayList;
import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Bool;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Memory;
import com.selrobex.common.base.Numbers;
import com.selrobex.common.base.Pair;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.base.ReportInterval;
import com.selrobex.common.memory.MemoryInfo;
import com.selrobex.common.nio.ByteBuffers;
import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.common.primitives.Serializers;
import com.selrobex.common.unsafe.UnsafeUtil;
import com.selrobex.common.util.concurrent.locks.MultiLock;
import com.selrobex.common.util.concurrent.locks.PreciseMultiLock;
import com.selrobex.drasator.dht.DiskHashTable;
import com.selrobex.drasator.dht.EntryCursor;
import com.selrobex.drasator.dht.EntryUpdater;
import com.selrobex.drasator.dht.HashFunction;
import com.selrobex.drasator.dht.HashUtil;

import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.IntFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Stopwatch;
import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.Iterators;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Queues;
import shadow.com.google.common.google.common.collect.UnmodifiableIterator;
import shadow.com.google.common.google.common.math.IntMath;
import shadow.com.google.common.google.common.primitives.Shorts;

/**
 * <p>A persistent, page-based hash-table. As an implementation of a disk-based hash-table, this class requires a certain amount
 * of memory be available for caching pages.</p>
 */
public class PagedDiskHashTable implements DiskHashTable, HashFunction, Flushable {

	public static final Logger LOGGER = LoggerFactory.getLogger(PagedDiskHashTable.class);

	/**
	 * Magic number for data files
	 */
	private static final int MAGIC = 0xADA14CED;
	/**
	 * Format version written to the header. Files with a higher version are rejected on read.
	 * Version 3 adds the overflow count to the header and stores unwritten bucket pages in the
	 * footer as a list of page numbers.
	 */
	private static final int VERSION = 3;

	/**
	 * Size of the file header in bytes
	 */
	private static final int HEADER_SIZE = 256;

	/**
	 * Name of the database
	 */
	protected final String name;

	/**
	 * The random access file for the bucket file content
	 */
	protected final RandomAccessFile file;

	/**
	 * The overflow file
	 */
	protected final RandomAccessFile overflowFile;

	/**
	 * Factory for hash pages
	 */
	private HashPage.Factory pageFactory;

	/**
	 * The number of file bytes per page
	 */
	protected int pageSize;

	/**
	 * Estimated memory used by one page. Actual memory usage is implementation specific but is at least pageSize
	 */
	protected int pageSizeInHeap;

	/**
	 * Num bits required to address bytes within a page
	 */
	private int pageSizeBits;

	/**
	 * Replaced as a whole by splitLastPage and never mutated, so a reader always sees a matching
	 * maxPage and mask triple; volatile lets getPageForKey notice a split made while it waited for
	 * a lock.
	 */
	private volatile AddressSpace addressSpace;

	/**
	 * Splits start when overflow pages per bucket page exceed this; it also reserves part of the
	 * buffer budget for overflow pages in init.
	 */
	private float overflowRatioThreshold;

	/**
	 * Splits also start when stored entry bytes divided by total bucket-page bytes exceed this.
	 */
	private float fillRatioThreshold;

	/**
	 * Number of live entries, adjusted only in putIntoPage and removeFromPage, and persisted in
	 * the header.
	 */
	private LongAdder entryCount;

	/**
	 * Sum of the entryLength of all live entries, which drives fillRatio.
	 */
	private LongAdder byteCount;

	/**
	 * Checked against the entry count after each put to decide when logStats runs.
	 */
	private final ReportInterval reportInterval = new ReportInterval((long) 9e6);

	/**
	 * The pages which are cached
	 */
	private HashPageCache pageCache;

	/**
	 * Pool of inactive pages that can be reused if possible
	 */
	private PagePool inactivePages;

	/**
	 * Number of overflow pages in use
	 */
	private final LongAdder overflowCount = new LongAdder();

	/**
	 * Whether page i written to disk
	 */
	private boolean[] initialPagesOnDisk;

	/**
	 * Logical page numbers currently being accessed
	 */
	private MultiLock lockedPages = new PreciseMultiLock();

	/**
	 * Next available overflow page for assignment
	 */
	private final AtomicInteger maxOverflowPage = new AtomicInteger();

	/**
	 * List of free overflow pages
	 */
	private ConcurrentLinkedQueue<Integer> freeOverflowPages;

	/**
	 * Mirrors the size of freeOverflowPages for statistics, since counting the queue itself would
	 * walk it.
	 */
	private LongAdder freeOverflowPageCount = new LongAdder();

	/**
	 * Buffer pool
	 */
	protected NativeBufferAllocator buffers;

	/**
	 * Byte order of buffers
	 */
	protected final ByteOrder byteOrder;

	/**
	 * Produces the raw hash; the address space then reduces it to a bucket address.
	 */
	private HashFunction hashFunction;

	/**
	 * When set, close calls persist before releasing the files.
	 */
	private boolean persistBeforeClose;

	/**
	 * Held for the whole of persist; splitLastPage only tryLocks it, so no split runs while pages,
	 * header and footer are being written.
	 */
	private Lock persistLock = new ReentrantLock();

	/**
	 * Overwritten from the page factory in the constructor.
	 */
	protected int keyLength = -1;

	private HashPageIO pageIO;

	/**
	 * One reusable Updater per thread, so a thread can hold only one lockForUpdate session at a
	 * time.
	 */
	private final ThreadLocal<Updater> updater = new ThreadLocal<Updater>() {
		@Override
		protected Updater initialValue() {
			return new Updater();
		}
	};
	/**
	 * Destination for the persist progress monitor.
	 */
	private OutputStream progressOutput;

	/**
	 * Plain counters updated without synchronization and used only for logging.
	 */
	private long statCacheHits;

	private long statCacheMisses;

	private long statPageReads;

	private long statPageWrites;

	private long statPageCreated;

	private long statPageDisposed;

	private long statPageActivated;

	private long statPageInactivated;

	/**
	 * Opens or creates the bucket file and a sibling file with the ".ext" suffix, then either
	 * builds a fresh table or loads one from the header and footer. Read-only builders open both
	 * files in "r" mode.
	 */
	PagedDiskHashTable(PagedDiskHashTableBuilder theBuilder) throws IOException {


		// The native page buffers depend on Unsafe, so construction fails early without it.
		if (!UnsafeUtil.UNSAFE_AVAILABLE) {
			throw new IllegalStateException("Unsafe is not available");
		}


		// The table name is taken from the directory that holds the data file, not from the file
		// itself.
		name = theBuilder.file.getParent().getFileName().toString();
		String mode = theBuilder.readOnly ? "r" : "rw";
		file = new RandomAccessFile(theBuilder.file.toFile(), mode);

		overflowFile = new RandomAccessFile(theBuilder.file + ".ext", mode);

		keyLength = theBuilder.pageFactory.keyLength();
		byteOrder = theBuilder.byteOrder;

		// An empty file, or a builder asking to clear, starts a new table and ignores existing
		// content.
		if ((file.length() <= 0) || theBuilder.clear) {
			create(theBuilder);
		}
		else {
			read(theBuilder);
		}
	}

	/**
	 * Sets up an empty table: counters at zero, page size and initial bucket count derived from
	 * the builder, and no bucket page marked as written.
	 */
	private void create(PagedDiskHashTableBuilder theBuilder) throws IOException {

		entryCount = new LongAdder();
		byteCount = new LongAdder();

		// The size is rounded up to a power of two so addresses can be turned into offsets by
		// shifting. For example, 5000 becomes 8192. Anything above 16384 rounds to at least 32768,
		// which does not fit in a short, so checkedCast throws.
		pageSize = Shorts.checkedCast(IntMath.ceilingPowerOfTwo(theBuilder.pageSizeInBytes));

		// The header is written into the slot before bucket page 0, so a page must be at least as
		// large as the header.
		if (pageSize < 256) {
			throw new IllegalArgumentException("Page size should be greater than 256 bytes: " + pageSize);
		}

		// For example, 1 MB with 4096-byte pages gives 256 buckets, and 1.5 MB gives 384, which
		// rounds up to 512. A table size smaller than one page yields 0, which ceilingPowerOfTwo
		// rejects.
		int initialPageCount = IntMath.ceilingPowerOfTwo((int) (theBuilder.initTableSizeInBytes / pageSize));
		freeOverflowPages = new ConcurrentLinkedQueue<>();
		overflowRatioThreshold = theBuilder.overflowRatioThreshold;

		addressSpace = new AddressSpace(initialPageCount);
		// All false at first: none of these buckets exist on disk yet, so getPage will not read
		// them.
		initialPagesOnDisk = new boolean[initialPageCount];
		init(theBuilder);
	}

	/**
	 * Walks bucket pages in ascending address order and yields only those that are on disk or
	 * cached. The page about to be returned is prefetched and locked one step ahead, and each
	 * returned page stays locked until the next call to next or the final hasNext, so up to two
	 * bucket locks are held at once.
	 */
	public Iterator<HashPage> pageIterator() {

		return new UnmodifiableIterator<HashPage>() {

			HashPage page = null;

			HashPage returned = null;

			{
				// Locks and loads the first page as soon as the iterator is created.
				fetch(0);
			}

			void fetch(int theStart) {

				page = null;
				// Each candidate address is locked before inspection. The lock is kept only if a
				// page is found; otherwise it is released in the finally block and the scan moves
				// on.
				for (int i = theStart; i <= addressSpace.maxPage && page == null; ++i) {
					lockedPages.lock(i);
					try {
						// Pages neither on disk nor cached hold nothing, so they are skipped
						// rather than created.
						page = isPageOnDisk(i) ? getPage(i) : (pageCache == null ? null : pageCache.get(i));
					}
					catch (Exception e) {
						throw new RuntimeException(e);
					}
					finally {
						if (page == null) {
							lockedPages.unlock(i);
						}
					}
				}
			}

			// Hands the previously returned page back through unlockPage without a split check, so
			// an uncached page is written and pooled before its lock is dropped.
			void release() {
				if (returned != null) {
					try {
						unlockPage(returned, false);
					}
					catch (IOException e) {
						throw new RuntimeException(e);
					}
					finally {
						returned = null;
					}
				}
			}

			@Override
			public boolean hasNext() {
				// At the end of iteration, the last returned page is released here, because no
				// further next call will release it.
				if (page == null) {
					release();
				}
				return page != null;
			}

			@Override
			public HashPage next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				release();
				returned = page;
				// Prefetches the following address while the returned page is still locked.
				fetch(page.address() + 1);
				return returned;
			}
		};
	}

	/**
	 * Bucket pages beyond the tracked array were added by splits after the array was built, so
	 * they count as on disk. Those inside it rely on the flag, and anything past maxPage does not
	 * exist. For example, with an array of length 6 and maxPage 9, page 7 counts as on disk and
	 * page 10 does not.
	 */
	private boolean isPageOnDisk(int theAddress) {
		return (theAddress <= addressSpace.maxPage) && ((theAddress >= initialPagesOnDisk.length) || initialPagesOnDisk[theAddress]);
	}

	@Override
	public CloseableIterator<EntryCursor> iterator() {
		// Flattens each yielded page's own entry iteration; page locks are released as the page
		// iterator advances.
		return CloseableIterator.toCloseable(Iterators.concat(Iterators.transform(pageIterator(), Iterable::iterator)));
	}

	/**
	 * The header read leaves the file pointer at the footer, which readFooter then consumes, so
	 * the order of these calls matters.
	 */
	private void read(PagedDiskHashTableBuilder theBuilder) throws IOException {
		int version = readHeader();
		readFooter(version);
		init(theBuilder);
	}

	/**
	 * Reads the 256-byte big-endian header in the same field order writeHeader uses. It then
	 * restores the page size, counters, address space and overflow allocation state, and seeks to
	 * the footer position it stores.
	 */
	private int readHeader() throws IOException {

		byte[] headerData = new byte[HEADER_SIZE];

		file.seek(0);
		int bytesRead = file.read(headerData);
		if (bytesRead != HEADER_SIZE) {
			throw new IOException("Cannot read header: " + bytesRead + " != " + HEADER_SIZE);
		}

		ByteBuffer bf = ByteBuffers.wrap(headerData, ByteOrder.BIG_ENDIAN);

		int magic = bf.getInt(); // 4
		if (magic != MAGIC) {
			throw new IOException("Invalid data file, magic number does not match: " + magic);
		}

		int version = bf.getInt(); // 4
		// Older versions are accepted and handled field by field; only versions newer than this
		// code can write are refused.
		if (version > VERSION) {
			throw new IOException("Invalid data file, unsupported version: " + version);
		}

		pageSize = bf.getInt(); // 4
		// Recomputed here because pageSize is known only after the read; init computes it again
		// from the same value.
		pageSizeBits = HashUtil.log2(pageSize);
		int maxPage = bf.getInt(); // 4
		entryCount = new LongAdder();
		entryCount.add(bf.getLong()); // 8
		byteCount = new LongAdder();
		byteCount.add(bf.getLong()); // 8
		overflowRatioThreshold = bf.getFloat(); // 4
		int lowMask = bf.getInt(); // 4
		int highMask = bf.getInt(); // 4

		// Stored as low then high on disk, while the constructor takes high before low.
		addressSpace = new AddressSpace(maxPage, highMask, lowMask);

		maxOverflowPage.set(bf.getInt()); // 4

		// Version 2 files have no overflow count, so the count restarts at zero for them.
		if (version >= 3) {
			overflowCount.add(bf.getInt()); // 4
		}

		// The last header field gives where the footer begins, just after the last bucket page.
		long footerPosition = bf.getLong(); // 8
		file.seek(footerPosition);

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("readHeader - Footer: " + footerPosition + " " + file.getFilePointer());
		}

		return version;
	}

	private void readFooter(int theVersion) throws IOException {

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("readFooter - Footer: " + file.getFilePointer());
		}

		// Must match writeFooter's order: the free overflow list first, then the unwritten-page
		// list.
		readFreeOverflowPages();
		readPagesOnDisk(theVersion);
	}

	private String debugPagesOnDisk() {
		StringBuilder sb = new StringBuilder("pagesOnDisk [");
		for (boolean b : initialPagesOnDisk) {
			sb.append(b ? 'X' : '-');
		}
		return sb.append("] ").append(initialPagesOnDisk.length).toString();
	}

	/**
	 * Stores the indexes of initial bucket pages that were never written, prefixed by the byte
	 * length of the serialized list. The list is built from the highest index downwards, so its
	 * first element is the largest one.
	 */
	private void writePagesOnDisk() throws IOException {

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Writing {}", debugPagesOnDisk());
		}

		IntArrayList pagesNotOnDisk = new IntArrayList();

		for (int i = initialPagesOnDisk.length - 1; i >= 0; --i) {
			if (!initialPagesOnDisk[i]) {
				pagesNotOnDisk.add(i);
			}
		}

		byte[] bytes = Serializers.INT_ARRAY.serialize(pagesNotOnDisk);
		file.writeInt(bytes.length);
		file.write(bytes);
	}

	/**
	 * Rebuilds initialPagesOnDisk from the footer. For version 3 the array is sized by the first,
	 * largest, unwritten index and all other slots are set to true. For example, the list [5, 2]
	 * gives length 6 with slots 2 and 5 false. An empty list gives a single slot that is true.
	 */
	private void readPagesOnDisk(int theVersion) throws IOException {
		int bytesLength = file.readInt();
		byte[] bytes = new byte[bytesLength];
		int bytesRead = file.read(bytes);
		if (bytesRead != bytesLength) {
			throw new IOException("Cannot read pges on disk: " + bytesRead + " != " + bytesLength);
		}

		if (theVersion >= 3) {
			IntArrayList pagesNotOnDisk = Serializers.INT_ARRAY.deserialize(bytes);
			int largestPageNotOnDisk = pagesNotOnDisk.isEmpty() ? 0 : pagesNotOnDisk.get(0);
			initialPagesOnDisk = new boolean[largestPageNotOnDisk + 1];
			Arrays.fill(initialPagesOnDisk, true);
			for (int i = 0; i < pagesNotOnDisk.elementsCount; ++i) {
				initialPagesOnDisk[pagesNotOnDisk.buffer[i]] = false;
			}
		}
		else {
			// Older files store a bit set where a set bit means the page was written. The array is
			// cut off at the highest clear bit below the set bits' length, because every page
			// beyond it counts as on disk anyway.
			BitSet bits = Serializers.BIT_SET.deserialize(bytes);

			int largestPageNotOnDisk = 0;
			for (int i = bits.nextClearBit(0), n = bits.length(); i < n; i = bits.nextClearBit(i + 1)) {
				largestPageNotOnDisk = i;
			}

			initialPagesOnDisk = new boolean[largestPageNotOnDisk + 1];
			for (int i = 0; i <= largestPageNotOnDisk; ++i) {
				initialPagesOnDisk[i] = bits.get(i);
			}
		}

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Reading {}", debugPagesOnDisk());
		}
	}

	/**
	 * Writes the physical numbers of freed overflow pages with a length prefix so they can be
	 * reused after a reopen.
	 */
	private void writeFreeOverflowPages() throws IOException {
		IntArrayList ints = new IntArrayList(freeOverflowPages.size());
		for (Integer i : freeOverflowPages) {
			ints.add(i);
		}
		byte[] bytes = Serializers.INT_ARRAY.serialize(ints);
		file.writeInt(bytes.length);
		file.write(bytes);
	}

	/**
	 * The reader steps through the bytes 4 at a time and decodes each int separately, rebuilding
	 * both the queue and its counter.
	 */
	private void readFreeOverflowPages() throws IOException {
		int bytesLength = file.readInt();
		byte[] bytes = new byte[bytesLength];
		int bytesRead = file.read(bytes);
		if (bytesRead != bytesLength) {
			throw new IOException("Cannot read header: " + bytesRead + " != " + bytesLength);
		}

		freeOverflowPages = new ConcurrentLinkedQueue<>();
		for (int offset = 0; offset < bytesLength; offset += 4) {
			int i = Serializers.INT.deserialize(bytes, offset);
			freeOverflowPages.add(i);
			freeOverflowPageCount.increment();
		}
	}

	/**
	 * Shared by create and read. It sets up page IO, the pool of inactive pages, the native buffer
	 * allocator and the page cache, all sized from the builder's memory budget and the page size.
	 */
	private void init(PagedDiskHashTableBuilder theBuilder) {

		long maxCacheSize = theBuilder.maxCacheSizeInBytes;

		this.pageFactory = theBuilder.pageFactory;

		pageIO = new NativeBufferIO(this);


		this.pageSizeInHeap = pageFactory.pageSizeInMemory(pageSize) + 80;

		this.inactivePages = new ConcurrentPool(1024);

		// Uses the platform-order buffer when the table's byte order matches the machine, and an
		// explicit big- or little-endian buffer otherwise.
		IntFunction<NativeBuffer> allocator = byteOrder == ByteOrder.nativeOrder() ? NativeSystemBuffer::new
				: byteOrder == ByteOrder.BIG_ENDIAN ? NativeBigEndianBuffer::new : NativeLittleEndianBuffer::new;
		buffers = new NativeBufferAllocator(maxCacheSize, pageSize, allocator);

		// For example, 10,000 buffers with an overflow threshold of 0.25 leave room for 8,000
		// cached bucket pages; the remaining buffers serve their overflow pages.
		long maxBufferCount = buffers.getMaxCount();

		// Leave room in the buffers for overflow pages
		int maxPageCountInCache = (int) (maxBufferCount / (1 + overflowRatioThreshold));

		long avgEntryPerPage = 140;

		String cacheInfo = String.format("Cache - Max: %s Total %s Estimated Max Entry: %s",
				Numbers.readable(maxPageCountInCache),
				Numbers.readable(buffers.getMaxCount()),
				Numbers.readable(maxPageCountInCache * avgEntryPerPage));

		// With a budget too small for even one page, no cache is created. Every page is then
		// uncached and gets written back and pooled on each unlock.
		if (maxPageCountInCache > 0) {
			pageCache = new HashPageCache(this, maxPageCountInCache);
		}

		this.hashFunction = theBuilder.hashFunction;
		this.fillRatioThreshold = theBuilder.fillRatioThreshold;
		this.pageSizeBits = HashUtil.log2(pageSize);
		this.persistBeforeClose = theBuilder.persistBeforeClose;

		this.progressOutput = theBuilder.progressOutput;

		if (LOGGER.isDebugEnabled()) {

			LOGGER.debug("PagedDiskHashTable initialization parameters");
			LOGGER.debug(String.format
					("   MaxLogicalPage: %s FileSize: %s Overflow ratio: %1.2f Fill ratio: %1.2f",
							Numbers.readable(addressSpace.maxPage),
							Memory.readable(pageSize * addressSpace.maxPage),
							overflowRatioThreshold,
							fillRatioThreshold));
			LOGGER.debug(String.format("   Page Size: %d Factory: %s Overhead: %d", pageSize, pageFactory.toString(), pageFactory.pageSizeInMemory(pageSize)));
			LOGGER.debug(String.format("   %s", cacheInfo));
		}
	}

	/**
	 * Emits entry, page, overflow, IO, cache and buffer figures at debug level only. The ratios it
	 * prints are the same ones that drive splitting.
	 */
	void logStats() {

		if (!LOGGER.isDebugEnabled()) {
			return;
		}

		List<String> log = Lists.newArrayList();
		log.add("PagedDiskHashTable stats:");

		int overflowCount = this.overflowCount.intValue();

		// Total pages counts every bucket page plus each overflow page in use.
		int pageCount = addressSpace.maxPage + overflowCount;
		long entryCount = this.entryCount.longValue();

		log.add(String.format("Entries: %s Pages: %s (E/P: %1.1f) Overflows: %s (%1.2f) Bytes: %s (%1.2f)",

				Numbers.readable(entryCount),
				Numbers.readable(pageCount),
				(float) entryCount / pageCount,

				Numbers.readable(overflowCount),
				overflowRatio(),

				Numbers.readable(byteCount.longValue()),
				fillRatio()));

		log.add(String.format("Page R/W: %s/%s Created: %s Inactivated: %s Activated: %s Disposed: %s Freed: %s File size: %s",

				Numbers.readable(statPageReads),
				Numbers.readable(statPageWrites),
				Numbers.readable(statPageCreated),
				Numbers.readable(statPageInactivated),
				Numbers.readable(statPageActivated),
				Numbers.readable(statPageDisposed),
				Numbers.readable(freeOverflowPageCount.longValue()),
				Memory.readable(footerPosition())));

		log.add(String.format("Cache: %s Inactive: %s Max: %s Hits: %s Misses: %s Success: %1.2f ",
				Numbers.readable(pageCache == null ? 0L : pageCache.size()),
				Numbers.readable(inactivePages.size()),
				Numbers.readable(pageCache == null ? 0L : pageCache.limit()),

				Numbers.readable(statCacheHits),
				Numbers.readable(statCacheMisses),
				(float) statCacheHits / (statCacheHits + statCacheMisses)));

		log.add(String.format("Buffers Active: %s Max: %s Mem: %s JVM buffers: %s Max Mem: %s",
				Numbers.readable(buffers.getActiveCount()),
				Numbers.readable(buffers.getMaxCount()),
				Memory.readable(buffers.getActiveCount() * pageSize),
				Memory.readable(MemoryInfo.getDirectMemUsed()),
				Memory.readable(MemoryInfo.getDirectMemMax())));

		for (String line : log) {
			LOGGER.debug(line);
		}
	}

	private void logCachedPageDetails(List<String> log) {
		int cachedBucketCount = 0;
		int cachedBucketWithoutOverflowCount = 0;
		int cachedOverflowCount = 0;
		long totalBucketBytes = 0;
		long totalBucketEntries = 0;
		long totalBucketWithoutOverflowBytes = 0;
		long totalBucketWithoutOverflowEntries = 0;
		long totalOverflowBytes = 0;
		long totalOverflowEntries = 0;

		String format = "Cached %s: %,d Entries: %s E/P: %1.1f Bytes: %s FillFactor: %f";

		log.add(String.format(format,
				"Buckets",
				cachedBucketWithoutOverflowCount,
				Numbers.readable(totalBucketWithoutOverflowEntries),
				(float) totalBucketWithoutOverflowEntries / cachedBucketWithoutOverflowCount,
				Memory.readable(totalBucketWithoutOverflowBytes),
				(float) totalBucketWithoutOverflowBytes / (cachedBucketWithoutOverflowCount * pageSize)));

		log.add(String.format(format,
				"O. Buckets",
				cachedBucketCount,
				Numbers.readable(totalBucketEntries),
				(float) totalBucketEntries / cachedBucketCount,
				Memory.readable(totalBucketBytes),
				(float) totalBucketBytes / (cachedBucketCount * pageSize)));

		log.add(String.format(format,
				"Overflows",
				cachedOverflowCount,
				Numbers.readable(totalOverflowEntries),
				(float) totalOverflowEntries / cachedOverflowCount,
				Memory.readable(totalOverflowBytes),
				(float) totalOverflowBytes / (cachedOverflowCount * pageSize)));
	}

	/**
	 * Synchronized so that concurrent close calls do not interleave. The cache reference is
	 * cleared afterwards, so later lookups behave as if no cache exists.
	 */
	@Override
	public synchronized void close() throws IOException {
		if (persistBeforeClose) {
			persist();
		}
		logStats();
		AutoCloser.close(file, overflowFile, pageCache, this.buffers);
		pageCache = null;
	}

	@Override
	public void persist() throws IOException {

		// Fixed order: the header records the current footer position, then dirty pages are
		// written, then the footer goes where the header says, and only then is the file synced.
		persistLock.lock();

		try {
			writeHeader();
			writePages();
			writeFooter();

			// Only the bucket file's descriptor is synced here.
			flush();

			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(String.format("actual file size %s", Memory.readable(file.length())));
			}
		}
		finally {
			persistLock.unlock();
		}
	}

	@Override
	public void flush() throws IOException {
		file.getFD().sync();
	}

	private void writeHeader() throws IOException {

		byte[] headerData = new byte[HEADER_SIZE];
		ByteBuffer bf = ByteBuffers.wrap(headerData, ByteOrder.BIG_ENDIAN);

		bf.putInt(MAGIC); // 4
		bf.putInt(VERSION); // 4
		bf.putInt(pageSize); // 4
		bf.putInt(addressSpace.maxPage); // 4
		bf.putLong(entryCount.longValue()); // 8
		bf.putLong(byteCount.longValue()); // 8
		bf.putFloat(overflowRatioThreshold); // 4
		bf.putInt(addressSpace.lowMask); // 4
		bf.putInt(addressSpace.highMask); // 4
		bf.putInt(maxOverflowPage.intValue()); // 4
		bf.putInt(overflowCount.intValue()); // 4

		bf.putLong(footerPosition()); // 8

		file.seek(0);
		file.write(headerData);
	}

	/**
	 * Writes every modified cached bucket page, then its modified overflow pages in a second pass
	 * ordered by physical overflow number. Each bucket is locked while it is handled, and buckets
	 * are released between the two passes.
	 */
	private void writePages() throws IOException {

		if (pageCache == null) {
			return;
		}

		ProgressMonitor monitor = ProgressMonitor.builder("Persisting dictionary")
				.maxProgress(pageCache.size())
				.output(progressOutput).build();

		Stopwatch timer = Stopwatch.createStarted();

		// Indexed by physical overflow number so that the second pass writes overflow pages in
		// ascending file order. Each entry pairs an overflow page with the bucket that owned it.
		Pair<HashPage, HashPage>[] overflows = (Pair<HashPage, HashPage>[]) new Pair[maxOverflowPage.get() + 1];
		long wrote = 0;
		for (HashPage page : pageCache) {

			int address = page.address();
			lockedPages.lock(address);

			try {

				int addr = page.address();
				// Only initial bucket pages have a flag. The decision is taken before the write,
				// while isModified still reflects the page as it was found.
				boolean setOnDisk = page.isModified() && (addr < initialPagesOnDisk.length);

				if (page.isModified()) {
					wrote += 1;
					page.write(pageIO);
				}

				HashPage overflow;
				for (overflow = page.overflow(); overflow != null; overflow = overflow.overflow()) {
					if (overflow.isModified()) {
						// Overflow addresses are negative. For example, -1 maps to slot 0 and -6
						// to slot 5.
						int i = physicalOverflowPage(overflow.address());
						overflows = ArrayUtil.ensureSize(overflows, i);
						overflows[i] = Pair.create(overflow, page);
					}
				}

				if (setOnDisk) {
					initialPagesOnDisk[addr] = true;
				}
			}
			finally {
				lockedPages.unlock(address);
			}
		}

		LOGGER.debug("Wrote {} pages in {}", Numbers.readable(wrote), timer);
		statPageWrites += wrote;
		wrote = 0;

		timer.reset().start();

		for (Pair<HashPage, HashPage> pair : overflows) {
			if (pair != null) {
				HashPage page = pair.second;
				int address = page.address();
				lockedPages.lock(address);
				try {
					HashPage overflow = pair.first;
					// The bucket was unlocked between the two passes, so the chain is walked again
					// to confirm that this overflow page still belongs to it. An overflow page
					// that was freed or reused in the meantime is skipped.
					if (hasOverflow(page, overflow)) {
						overflow.write(pageIO);
						++wrote;
					}
				}
				finally {
					lockedPages.unlock(address);
				}
			}
		}

		statPageWrites += wrote;

		monitor.stop();

		LOGGER.debug("Wrote {} overflow pages in {}", Numbers.readable(wrote), timer);
	}

	HashPageCache getPageCache() {
		return pageCache;
	}

	/**
	 * Checks by identity whether the given overflow page is still linked somewhere in the bucket's
	 * chain.
	 */
	private boolean hasOverflow(HashPage theBucketPage, HashPage theOvflPage) {
		HashPage p;
		for (p = theBucketPage.overflow(); p != null; p = p.overflow()) {
			if (p == theOvflPage) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The footer starts right after the last bucket page, at the position the header just
	 * recorded.
	 */
	private void writeFooter() throws IOException {
		file.seek(footerPosition());
		writeFreeOverflowPages();
		writePagesOnDisk();
	}

	@Override
	public boolean contains(byte[] key) throws IOException {

		HashPage page = getPageForKey(key);

		try {
			EntryCursor result = page.get(key);
			return result != null;
		}
		finally {
			// Passes isModified as the expand flag, so even a read can start a split when the page
			// is still dirty from earlier writes and a ratio exceeds its threshold.
			unlockPage(page, page.isModified());
		}
	}

	@Override
	public byte[] get(byte[] key) throws IOException {

		HashPage page = getPageForKey(key);

		try {
			EntryCursor result = page.get(key);
			return result == null ? null : result.value();
		}
		finally {
			unlockPage(page, page.isModified());
		}
	}

	@Override
	public void put(byte[] theKey, byte[] theValue) throws IOException {

		HashPage page = getPageForKey(theKey);

		byte[] result = null;
		try {
			EntryCursor cursor = putIntoPage(page, theKey, theValue, HashPage.PutType.REPLACE);
			if (cursor != null) {
				result = cursor.value();
			}
		}
		finally {
			unlockPage(page, page.isModified());
		}
	}

	/**
	 * Returns the value already stored for the key, or null when this call inserted the entry.
	 */
	@Override
	public byte[] putIfAbsent(byte[] theKey, byte[] theValue) throws IOException {

		HashPage page = getPageForKey(theKey);

		byte[] result = null;
		try {
			EntryCursor cursor = putIntoPage(page, theKey, theValue, HashPage.PutType.IF_ABSENT);
			if (cursor != null) {
				result = cursor.value();
			}
		}
		finally {
			unlockPage(page, page.isModified());
		}
		return result;
	}

	@Override
	public byte[] remove(byte[] key) throws IOException {

		HashPage page = getPageForKey(key);

		try {
			return removeFromPage(page, key);
		}
		finally {
			// Removals never start a split, because they can only lower the ratios.
			unlockPage(page, false);
		}
	}

	/**
	 * Overflow pages per bucket page; for example, 50 overflow pages over maxPage 200 gives 0.25.
	 */
	private float overflowRatio() {
		return overflowCount.floatValue() / addressSpace.maxPage;
	}

	/**
	 * Entry bytes over bucket-page bytes; for example, 3,000,000 bytes with maxPage 1000 and
	 * 4096-byte pages gives about 0.73.
	 */
	private float fillRatio() {
		return byteCount.longValue() / ((float) addressSpace.maxPage * pageSize);
	}

	/**
	 * Updates the counters only when the page actually held the key; the entry's length is
	 * subtracted from the byte count.
	 */
	private byte[] removeFromPage(HashPage thePage, byte[] theKey) throws IOException {

		EntryCursor entry = thePage.remove(theKey);
		byte[] result = null;
		if (entry != null) {
			byteCount.add(-entry.entryLength());
			entryCount.decrement();
			result = entry.value();
		}
		return result;
	}

	/**
	 * Stores the entry on the already locked page and keeps the counters in step with the kind of
	 * put.
	 */
	private EntryCursor putIntoPage(HashPage thePage, byte[] theKey, byte[] theValue, HashPage.PutType thePutType) throws IOException {

		ArrayEntry entry = new ArrayEntry(theKey, theValue);

		EntryCursor prevEntry = thePage.put(entry, thePutType);

		// A new key adds its full length and one to the entry count.
		if (prevEntry == null) {
			byteCount.add(entry.entryLength());
			entryCount.increment();
		}
		else if (thePutType != HashPage.PutType.IF_ABSENT) {
			// A replacement adjusts only by the size difference; for example, a 30-byte entry
			// replaced by a 50-byte one adds 20. An IF_ABSENT put that finds the key changes no
			// counter.
			byteCount.add(entry.entryLength() - prevEntry.entryLength());
		}

		if (reportInterval.isReport(entryCount.longValue())) {
			logStats();
		}
		return prevEntry;
	}

	final void writePage(HashPage thePage) throws IOException {

		int addr = thePage.address();
		// The on-disk flag is set only for initial bucket pages whose head page was dirty when
		// writing began.
		boolean setOnDisk = (thePage.isModified()) && (addr < initialPagesOnDisk.length);

		for (HashPage p = thePage; p != null; p = p.overflow()) {
			if (p.isModified()) {
				++statPageWrites;
				p.write(pageIO);
			}
		}

		if (setOnDisk) {
			initialPagesOnDisk[addr] = true;
		}
	}

	/**
	 * Called when an uncached page is released. It writes the whole chain, then offers each page
	 * to the shared pool, and disposes of pages the full pool refuses.
	 */
	final void inactivatePage(HashPage thePage) throws IOException {

		writePage(thePage);

		HashPage overflow;
		// The next link is read before the page is offered, because a pooled page can be taken and
		// reset by createPage on another thread at any time.
		for (HashPage p = thePage; p != null; p = overflow) {
			overflow = p.overflow();
			if (!inactivePages.offer(p)) {
				++statPageDisposed;
				p.dispose();
			}
			else {
				++statPageInactivated;
			}
		}
	}

	/**
	 * Reads the head page and then follows the overflow addresses that each read returns, creating
	 * and linking one page per link. A returned 0 ends the chain, and no overflow address can be 0
	 * because they are all negative.
	 */
	void readPage(HashPage thePage, HashPageIO thePageIO) throws IOException {

		++statPageReads;

		HashPage page = thePage;

		int overflowAddr = page.read(thePageIO);

		while (overflowAddr != 0) {
			HashPage overflowPage = createPage(overflowAddr, page);
			overflowAddr = overflowPage.read(thePageIO);
			page = overflowPage;
		}
	}

	/**
	 * Returns the key's bucket page with its address locked, and the caller must hand it back
	 * through unlockPage. The lookup tries to lock an address, then checks it again, repeating
	 * until the same address comes out twice.
	 */
	HashPage getPageForKey(byte[] theKey) throws IOException {

		int h = hashFunction.hash(theKey, 0, theKey.length);
		int address = addressSpace.address(h);

		// the address space may grow while waiting for the lock, so retry until the address is stable
		int lockedAddress = -1;
		// For example, the hash maps to 2 before waiting, a split finishes meanwhile and now maps
		// it to 6: lock 2 is released, 6 is locked, and the check repeats.
		while (address != lockedAddress) {

			if (lockedAddress != -1) {
				lockedPages.unlock(lockedAddress);
			}

			lockedPages.lock(address);
			lockedAddress = address;
			address = addressSpace.address(h);
		}

		try {
			return getPage(address);
		}
		catch (Throwable e) {
			try {
				// On failure only the bare address is unlocked, since no page object exists to
				// inactivate.
				unlockPage(null, lockedAddress);
			}
			catch (Exception ignore) {
				LOGGER.warn("Unlocking page " + lockedAddress + " failed", ignore);
			}
			Throwables.propagateIfPossible(e, IOException.class);
			throw new IOException(e);
		}
	}

	boolean tryLock(int theAddress) {
		return lockedPages.tryLock(theAddress);
	}

	/**
	 * Used when the page may be null, for example after a failed load: with a page it behaves like
	 * unlockPage without a split check, and with null it just frees the address.
	 */
	void unlockPage(HashPage thePage, int theAddress) throws IOException {
		if (thePage != null) {
			unlockPage(thePage, false);
		}
		else {
			lockedPages.unlock(theAddress);
		}
	}

	/**
	 * Uncached pages are written and pooled while the lock is still held, so no other thread can
	 * load stale content for that address in between.
	 */
	void unlockPage(HashPage thePage, boolean tryExpand) throws IOException {

		int address = thePage.address();
		try {
			if (!thePage.isCached()) {
				inactivatePage(thePage);
			}
		}
		catch (Throwable t) {
			Throwables.propagateIfInstanceOf(t, IOException.class);
			throw new IOException(t);
		}
		finally {
			lockedPages.unlock(address);
		}
		// The split check runs after the lock is released, because splitLastPage locks the source
		// and target pages itself, and one of them may be this page.
		if (tryExpand && (overflowRatio() > overflowRatioThreshold || fillRatio() > fillRatioThreshold)) {
			splitLastPage();
		}
	}

	/**
	 * Returns the cached page, or builds one and fills it from disk when the address counts as
	 * written. New pages are added to the cache only while plenty of buffers remain free. Pages
	 * left out of the cache are marked uncached and are written back and pooled when they are
	 * unlocked.
	 */
	HashPage getPage(int theAddress) throws IOException {

		HashPage page = pageCache == null ? null : pageCache.get(theAddress);

		if (page != null) {
			++statCacheHits;
		}

		if (page == null) {

			page = createPage(theAddress, null);

			// A page never written starts empty from reset, and only real reads count as cache
			// misses.
			if (isPageOnDisk(theAddress)) {

				++statCacheMisses;

				readPage(page, pageIO);
			}

			boolean tryCaching = buffers.getAvailableCount() > 1000;

			boolean cached = tryCaching && pageCache != null && pageCache.add(page);

			page.setCached(cached);
		}

		assert page.address() == theAddress : page + " address should be " + theAddress;

		return page;
	}

	/**
	 * Reuses a pooled page when one is available and gives it a new address through reset. When a
	 * previous page is given, the new one is attached as its overflow, and this is only valid for
	 * negative overflow addresses.
	 */
	HashPage createPage(int theAddress, HashPage thePrevPage) throws IOException {

		HashPage page = inactivePages.poll();

		if (page == null) {
			++statPageCreated;
			page = pageFactory.create(this);
		}
		else {
			++statPageActivated;
		}

		page.reset(theAddress);

		if (thePrevPage != null) {
			assert page.address() < 0 : "Invalid overflow page: " + page.address() + " " + theAddress + " " + thePrevPage.address();
			thePrevPage.setOverflow(page);
		}

		return page;
	}

	/**
	 * Adds one bucket page at maxPage + 1 and moves into it the entries from the source page that
	 * now map there. Nothing happens if persist or another split holds the persist lock.
	 */
	void splitLastPage() throws IOException {

		boolean locked = persistLock.tryLock();

		if (!locked) {
			return;
		}

		try {
			// With maxPage 3, lowMask 3 and highMask 7, the target is 4 and the source is 4 & 3 =
			// 0. Afterwards, keys whose hash & 7 is 4 address page 4, and keys that still give 0
			// stay on page 0.
			int newAddr = addressSpace.splitTarget();
			int oldAddr = addressSpace.splitSource();

			HashPage oldPage = null;
			HashPage newPage = null;

			try {
				lockedPages.lock(oldAddr);
				lockedPages.lock(newAddr);

				oldPage = getPage(oldAddr);
				newPage = getPage(newAddr);

				// The wider address space is published while both pages are locked. Lookups that
				// the new space sends to either page wait, and the retry loop in getPageForKey
				// then sends them to the right page.
				addressSpace = addressSpace.incrementMaxPage();

				oldPage.split(newPage);
			}
			finally {
				// Either page may be null if loading failed, so the address-based unlock is used.
				unlockPage(oldPage, oldAddr);
				unlockPage(newPage, newAddr);
			}
		}
		finally {
			persistLock.unlock();
		}
	}

	/**
	 * Allocates an overflow number, then takes a page from the pool or creates one, and chains it
	 * after the given page.
	 */
	HashPage addOverflowPage(HashPage thePrevPage) throws IOException {

		int overflowPageAddr = nextOverflowPage();

		HashPage overflowPage = createPage(overflowPageAddr, thePrevPage);

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace(String.format("Overflow: %d.ovfl is now %d (%d)", thePrevPage.address(),
					overflowPageAddr, overflowPage.hashCode()));
		}

		return overflowPage;
	}

	/**
	 * Reuses a freed physical number first and otherwise takes the next unused one. For example,
	 * physical 0 gives address -1 and physical 5 gives -6.
	 */
	int nextOverflowPage() {

		Integer overflowPage = freeOverflowPages.poll();

		if (overflowPage == null) {
			overflowPage = maxOverflowPage.getAndIncrement();
		}
		else {
			freeOverflowPageCount.decrement();
		}

		overflowCount.increment();

		// overflow pages use negative addresses
		return -1 - overflowPage;
	}

	/**
	 * Returns the page's physical number to the free list for reuse, lowers the in-use count, and
	 * pools or disposes of the page object.
	 */
	void freeOverflowPage(HashPage allocatedPage) throws IOException {
		assert allocatedPage.isOverflow();
		int address = allocatedPage.address();
		freeOverflowPages.add(physicalOverflowPage(address));
		freeOverflowPageCount.increment();
		overflowCount.decrement();
		if (!inactivePages.offer(allocatedPage)) {
			++statPageDisposed;
			allocatedPage.dispose();
		}
		else {
			++statPageInactivated;
		}
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace(String.format("Free overflow page: %d (%d) free: %s",
					allocatedPage.address(), allocatedPage.hashCode(), freeOverflowPages));
		}
	}

	/**
	 * Both hash overloads give the bucket address under the current address space, the same
	 * mapping getPageForKey uses.
	 */
	@Override
	public int hash(NativeBuffer theBytes, int theOffset, int theLength) {
		int h = hashFunction.hash(theBytes, theOffset, theLength);
		return addressSpace.address(h);
	}

	@Override
	public int hash(byte[] theBytes, int theOffset, int theLength) {
		int h = hashFunction.hash(theBytes, theOffset, theLength);
		return addressSpace.address(h);
	}

	@Override
	public long size() {
		return entryCount.longValue();
	}

	/**
	 * Converts an address to a byte offset by shifting the physical page number. With 4096-byte
	 * pages, bucket 0 is at 4096, overflow -1 at 0 and overflow -3 at 8192.
	 */
	final long filePosition(int theAddress) {
		long physicalPage = theAddress >= 0
				? (long) physicalPage(theAddress)
				: (long) physicalOverflowPage(theAddress);
		return physicalPage << pageSizeBits;
	}

	/**
	 * Shifted by one so physical page 0 is left to the header.
	 */
	final int physicalPage(int b) {
		return b + 1;
	}

	final int physicalOverflowPage(int b) {
		return -b - 1;
	}

	/**
	 * Just past the last bucket page; with maxPage 3 and 4096-byte pages this is 5 × 4096 = 20480.
	 */
	private long footerPosition() {
		long lastPage = physicalPage(addressSpace.maxPage) + 1;
		return lastPage << pageSizeBits;
	}

	/**
	 * The bucket page stays locked until release is called on the returned updater.
	 */
	@Override
	public EntryUpdater lockForUpdate(byte[] theEntryKey) throws IOException {
		return updater.get().reset(theEntryKey, this);
	}

	/**
	 * Holds one locked bucket page for a sequence of get and put calls on a single key. It
	 * remembers whether the key was seen, so a later put can insert directly, and release asks for
	 * a split check only if something was put.
	 */
	private static class Updater implements EntryUpdater {

		private PagedDiskHashTable dht;
		private HashPage page;
		private byte[] key;
		private Bool contains;
		private boolean tryExpand;

		private Updater reset(byte[] theEntryKey, PagedDiskHashTable theDht) throws IOException {
			this.key = theEntryKey;
			this.dht = theDht;
			page = theDht.getPageForKey(key);
			contains = Bool.UNKNOWN;
			tryExpand = false;
			return this;
		}

		@Override
		public byte[] get() throws IOException {
			EntryCursor result = page.get(key);
			contains = Bool.valueOf(result != null);
			return contains.isFalse() ? null : result.value();
		}

		@Override
		public void put(byte[] theValue) throws IOException {
			put(theValue, HashPage.PutType.REPLACE);
		}

		@Override
		public byte[] putIfAbsent(byte[] theValue) throws IOException {
			return put(theValue, HashPage.PutType.IF_ABSENT);
		}

		private byte[] put(byte[] value, HashPage.PutType thePutType) throws IOException {

			byte[] result = null;

			// When the earlier get found nothing, the put is done as INSERT, since the page lock
			// has been held since then and the key cannot have appeared.
			EntryCursor cursor = dht.putIntoPage(page, key, value, contains.isFalse() ? HashPage.PutType.INSERT : thePutType);
			if (cursor != null) {
				result = cursor.value();
			}
			contains = Bool.TRUE;
			tryExpand = true;
			return result;
		}

		/**
		 * Unlocks the page, with the split check when something was put, and then clears the
		 * references even if the unlock fails.
		 */
		@Override
		public void release() throws IOException {
			try {
				dht.unlockPage(page, tryExpand);
			}
			finally {
				key = null;
				dht = null;
				page = null;
			}
		}
	}

	/**
	 * Linear-hashing address state: buckets 0..maxPage exist, highMask covers the next power of
	 * two above the bucket count, and lowMask is the mask of the previous round.
	 */
	private static final class AddressSpace {

		private final int maxPage;
		private final int highMask;
		private final int lowMask;

		/**
		 * For 4 initial pages: maxPage 3, lowMask 3, highMask 7.
		 */
		public AddressSpace(int theInitialPageCount) {
			maxPage = lowMask = theInitialPageCount - 1;
			highMask = (theInitialPageCount << 1) - 1;
		}

		private AddressSpace(int theMaxPage, int theHighMask, int theLowMask) {
			maxPage = theMaxPage;
			highMask = theHighMask;
			lowMask = theLowMask;
		}

		/**
		 * Masks with the wider mask, and falls back to the narrower one when that lands on a
		 * bucket not yet split. For example, with maxPage 4 and highMask 7, hash 6 goes to 6 & 3 =
		 * 2, while hash 4 stays at 4.
		 */
		public int address(int theHash) {
			int page = theHash & highMask;
			if (page > maxPage) {
				page &= lowMask;
			}
			return page;
		}

		private AddressSpace incrementMaxPage() {
			int newMaxPage = maxPage + 1;
			// Once the new bucket passes highMask, the masks shift up one round. For example,
			// maxPage 8 over highMask 7 gives highMask 15 and lowMask 7.
			boolean needsToDouble = newMaxPage > highMask;
			if (needsToDouble) {
				AddressSpace addressSpace = new AddressSpace(newMaxPage, newMaxPage | highMask, highMask);
				LOGGER.trace("Doubling address space: {}", addressSpace);
				return addressSpace;
			}

			return new AddressSpace(newMaxPage, highMask, lowMask);
		}

		private int splitSource() {
			return splitTarget() & lowMask;
		}

		private int splitTarget() {
			return maxPage + 1;
		}

		@Override
		public String toString() {
			return String.format("AddressSpace[Max page: %,d, lowMask: %s highMask: %s]",
					maxPage,
					Integer.toBinaryString(lowMask),
					Integer.toBinaryString(highMask));
		}
	}

	private interface PagePool {

		boolean offer(HashPage thePage);

		long size();

		HashPage poll();
	}

	/**
	 * Keeps up to limit pages in a queue per thread, so pages are only reused by the thread that
	 * released them.
	 */
	private static class ThreadLocalPool implements PagePool {

		private ThreadLocal<Queue<HashPage>> pages = new ThreadLocal<Queue<HashPage>>() {
			@Override
			protected Queue<HashPage> initialValue() {
				return Queues.newArrayDeque();
			}
		};

		private final int limit;

		public ThreadLocalPool(int theLimit) {
			this.limit = theLimit;
		}

		@Override
		public boolean offer(HashPage thePage) {
			Queue<HashPage> queue = this.pages.get();
			if (queue.size() < limit) {
				return queue.add(thePage);
			}
			return false;
		}

		@Override
		public HashPage poll() {
			return pages.get().poll();
		}

		@Override
		public long size() {
			return pages.get().size();
		}
	}

	/**
	 * Shares pooled pages across threads, with the size kept in a separate counter that caps how
	 * many pages are held.
	 */
	private static class ConcurrentPool implements PagePool {

		private final int limit;
		private final ConcurrentLinkedQueue<HashPage> queue;
		private final LongAdder count;

		public ConcurrentPool(int theLimit) {
			this.limit = theLimit;
			count = new LongAdder();
			queue = new ConcurrentLinkedQueue<>();
		}

		@Override
		public boolean offer(HashPage thePage) {
			if (count.intValue() < limit) {
				count.increment();
				return queue.add(thePage);
			}
			return false;
		}

		@Override
		public HashPage poll() {
			HashPage page = queue.poll();
			if (page != null) {
				count.decrement();
			}
			return page;
		}

		@Override
		public long size() {
			return count.longValue();
		}
	}

	/**
	 * Never retains a page, so each release disposes of it and each createPage builds a new one;
	 * size reports -1.
	 */
	private static class NullPool implements PagePool {

		@Override
		public boolean offer(HashPage thePage) {
			return false;
		}

		@Override
		public HashPage poll() {
			return null;
		}

		@Override
		public long size() {
			return -1;
		}
	}
}
