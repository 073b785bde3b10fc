/*
 * Assigns numeric ids to values during a bulk load and produces a mapping dictionary at the end. A
 * lookup goes first to a bounded Caffeine cache; on a miss, the serialized value is hashed and the
 * hash is looked up in, or inserted into, a temporary paged disk hash table that maps hashes to
 * variable-length-encoded ids. Each newly inserted hash is also passed with its id to a
 * DictionarySstCreator, and the value bytes are written under that id to the database value table.
 * build is called after all adds: it closes and deletes the temporary table, closes the value
 * file, writes the SST files and returns a RocksHashDictionaryNew over the same database,
 * directory and options.
 */
package com.selrobex.drasator.dht.rocks;

import com.selrobex.common.base.Memory;
import com.selrobex.common.base.Numbers;
import com.selrobex.common.base.OSUtil;
import com.selrobex.common.io.ByteOutput;
import com.selrobex.common.io.Directory;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.common.primitives.Serializers;
import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.dht.DiskHashTable;
import com.selrobex.drasator.dht.HashFunctions;
import com.selrobex.drasator.dht.dictionary.BaseHashDictionary;
import com.selrobex.drasator.dht.dictionary.BaseLoadValueFile;
import com.selrobex.drasator.dht.dictionary.DictionaryCaches;
import com.selrobex.drasator.dht.dictionary.HashDictionary;
import com.selrobex.drasator.dht.dictionary.Hasher;
import com.selrobex.drasator.dht.dictionary.ValueIO;
import com.selrobex.drasator.dht.impl.PagedDiskHashTableBuilder;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.MappingDictionaryBuilder;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.process.Liveness;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.starrocks.NativeKVStore;
import com.drasator.starrocks.index.NativeDatabase;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.math.stat.descriptive.SummaryStatistics;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * Bulk loads a dictionary: values are written to the value table, while the hashes of the values are mapped to IDs
 * through a temporary disk hash table and written to dictionary SST files.
 */
public class RocksDictionaryBulkLoadBuilder implements MappingDictionaryBuilder
{
	/**
	 * The hash width also fixes the key length of the temporary hash table, at bits / 8 bytes.
	 */
	private static final Hasher DEFAULT_HASHER = Hasher.SHA1;
	/**
	 * The maximum label length for which a value will be cached. This serves two purposes: 1) Limit the memory used for
	 * the cache and 2) Prevent thrashing by not putting large, rarely used values in the cache which could be used for
	 * smaller values seen more often.
	 */
	protected static final int MAX_LENGTH_IN_CACHE = 32;
	/**
	 * Encodes ids as variable-length longs so they can be stored as hash table values.
	 */
	protected static final Serializers.VarLongSerializer VAL_SERIALIZER = Serializers.VAR_LONG;

	private static final Logger LOGGER = LoggerFactory.getLogger(RocksDictionaryBulkLoadBuilder.class);

	private final Path mIndexFile;
	private final NativeDatabase db;
	private final DiskDirectory dir;
	/**
	 * Temporary table from value hash to serialized id; it is stored in mIndexFile, which build
	 * deletes.
	 */
	private final DiskHashTable indexMap;
	private final Metadata options;
	/**
	 * Maps values to ids; an id is stored as an Integer when it fits, as number shows.
	 */
	private final ConcurrentMap<Value, Number> indexCache;
	private final Statistics stats = new Statistics();
	private final RocksBulkLoadValueFile valueFile;
	private final DictionarySstCreator sstCreator;

	public RocksDictionaryBulkLoadBuilder(NativeDatabase db, Directory directory, Metadata options, Liveness alive) throws IOException
	{
		this.options = options;
		this.db = db;

		Preconditions.checkArgument(directory instanceof DiskDirectory, "Expecting a disk directory but got " + directory);
		dir = (DiskDirectory) directory;

		// mIndexFile must be assigned before builder(options) runs, because the hash table builder
		// is created on that path.
		String fileName = DiskOptions.DICT_FILENAME.getDefaultValue();
		mIndexFile = dir.getRootDir().resolve(fileName + ".key");

		final PagedDiskHashTableBuilder builder = builder(options);

		DictionaryCaches caches = options.get(BaseHashDictionary.DICT_CACHES);
		// The cache is bounded by an entry count taken from the dictionary cache settings, not by
		// memory.
		indexCache = Caffeine.newBuilder()
		                     .initialCapacity(1024)
		                     .maximumSize(caches.getIndexCacheSizeLimit())
		                     .<Value, Number>build()
		                     .asMap();

		this.indexMap = builder.build();
		this.sstCreator = new DictionarySstCreator(db, options, dir, alive);
		valueFile = new RocksBulkLoadValueFile(db.valueTable(),options, dir.getRootDir());

		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug("COMPRESS - URI: {} Literal: {}",
			             options.get(DiskOptions.DICT_COMPRESS_NAMESPACE),  options.get(DiskOptions.DICT_COMPRESS_LITERAL));
			LOGGER.debug("MAX_MEMORY {}", Memory.readable(Memory.max()));
			LOGGER.debug("MAX_INDEX_CACHE_MEM {} ({} entries) Max Length: {}",
			             Memory.readable(caches.getIndexCacheMemLimit()),
			             Numbers.readable(caches.getIndexCacheSizeLimit()),
			             MAX_LENGTH_IN_CACHE);

		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long add(final Value value)
	{
		return getOrAddID(value, true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getID(final Value value)
	{
		// Returns -3 when the value is not known and adds nothing.
		return getOrAddID(value, false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void persist() throws IOException
	{
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void add(Value value, long id) throws IllegalArgumentException
	{
		// Ids come only from the value file's generator, so an id chosen by the caller is
		// rejected.
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long size()
	{
		// Counts the entries in the temporary hash table, one for each distinct value hash.
		return indexMap.size();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public MappingDictionary build()
	{
		logStats();

		try
		{
			indexMap.close();
		}
		catch (IOException e)
		{
			LOGGER.warn("Cannot close temporary dictionary", e);
		}

		try
		{
			Files.delete(mIndexFile);
		}
		catch (IOException e)
		{
			LOGGER.warn("Cannot delete temporary dictionary files", e);
		}

		// The options are adjusted before the value file closes: CREATE_MODE is removed and
		// CF_SIZE takes the value file's estimate. The same options object is then passed to the
		// new dictionary.
		options.remove(HashDictionary.CREATE_MODE);

		options.set(RocksHashDictionary.CF_SIZE, valueFile.estimatedSize());

		try {
			try {
				// The value file is closed before SST creation, and the creator is closed even
				// when create throws.
				valueFile.close();

				sstCreator.create();
			}
			finally {
				sstCreator.close();
			}

			return new RocksHashDictionaryNew(db, dir, options);
		}
		catch(Exception e) {
			// sst creation might fail with cancellation so catch all
			throw new RuntimeException(e);
		}
	}	
	
	@Override
	public ValueIO getValueIO() {
		return valueFile.io();
	}

	@Override
	public void dispose() {
		// The temporary hash table, the SST creator and the value file are closed here.
		try
		{
			indexMap.close();
			sstCreator.close();
			valueFile.close();
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Get or add the given {@code value} from the dictionary. If none, a new ID is generated and recorded in the
	 * dictionary.
	 */
	protected final long getOrAddUncached(final Value value, boolean add)
	{
		try
		{
			// A null result from the value IO is reported as -3, the not-found marker, and that
			// result is never cached.
			ByteOutput bytes = valueFile.io().write(value, this, add);
			if (bytes == null)
			{
				return -3L; // not found
			}
			// The table key is the hash of the serialized bytes, so equal serializations share one
			// id.
			byte[] hashBytes = DEFAULT_HASHER.hash(bytes.data, bytes.length);

			final byte[] existingIDBytes;
			if (add)
			{
				// Try to write a new ID
				final long newID = valueFile.nextID();
				// Logs debug statistics once every 11,000,000 ids drawn.
				if (newID%11000000 == 0)
					logStats();
				byte[] newIDBytes = VAL_SERIALIZER.serialize(newID);
				// putIfAbsent returns null only when this hash was newly inserted; otherwise it
				// returns the stored id bytes, and the id just drawn is dropped.
				existingIDBytes = indexMap.putIfAbsent(hashBytes, newIDBytes);
				if (existingIDBytes == null)
				{
					// Calls into the creator are serialized by locking on it, because its add does
					// no locking of its own.
					synchronized (sstCreator) {
						sstCreator.add(hashBytes, newID);
					}
					valueFile.write(bytes, newID);
					// The first serialized byte is the value type code, and it indexes the
					// per-type counters.
					stats.valueTypeCounts[bytes.data[0]] += 1;
					return newID;
				}
			}
			else
			{
				existingIDBytes = indexMap.get(hashBytes);
			}
			// Try to find an existing ID
			long existingIndex = -3L;
			if (existingIDBytes != null)
			{
				existingIndex = VAL_SERIALIZER.deserialize(existingIDBytes);
			}

			// Only a positive id that was found counts as a cache miss; -3 does not.
			if (existingIndex > 0L)
			{
				stats.indexCacheMisses++;
			}
			return existingIndex;
		}
		catch (Throwable e)
		{
			LOGGER.error(e.getMessage(), e);
			throw Utilities.rethrow(e);
		}
	}

	/**
	 * Get or add the given {@code value} from the dictionary. If none, a new ID is generated and recorded in the
	 * dictionary.
	 */
	long getOrAddID(final Value value, boolean add)
	{
		Preconditions.checkNotNull(value);

		// For short values, try the cache if it is a Literal
		// For non-literals (namespaces, blank nodes, etc.), try to use the cache
		boolean isLiteral = (value instanceof Literal);
		// Literals whose labels have 32 or more characters skip the cache lookup; every other
		// value is looked up.
		if (!isLiteral || (((Literal)value).label().length() < MAX_LENGTH_IN_CACHE))
		{
			final Number cachedIndex = indexCache.get(value);
			if (cachedIndex != null)
			{
				stats.indexCacheHits++;
				return cachedIndex.longValue();
			}
		}

		// Any result other than -3 is cached, including results for long literals.
		long result = getOrAddUncached(value, add);
		if (result != -3L)
		{
			indexCache.put(value, number(result));
		}
		return result;
	}

	private Number number(long value)
	{
		// For example, 300 becomes Integer 300, while 3,000,000,000 stays a Long; callers read
		// either back with longValue.
		if (value < Integer.MAX_VALUE)
			return (int)value;
		return value;
	}

	/**
	 * Creates a {@link PagedDiskHashTableBuilder} for use in the hash dictionary, using options defined by
	 * {@link DiskOptions}
	 */
	private PagedDiskHashTableBuilder builder(Metadata options)
	{
		// maxMemory must exceed the reserved amount, and the difference becomes the table's cache
		// budget.
		long maxMemory = options.get(IndexOptions.BULK_LOAD_DICTIONARY_MEM);
		if (maxMemory <= IndexOptions.BULK_LOAD_DICTIONARY_RESERVED_MEM)
			throw new IllegalArgumentException("Memory for dictionary loader too low: " + Memory.readable(maxMemory));
		// clear(true) and persistBeforeClose(false) make the table scratch storage. The identity
		// hash fits because the keys are already hash bytes, with a fixed length of bits / 8,
		// which is 20 bytes for 160 bits. The table starts at 16 * 4096 = 65,536 bytes.
		return new PagedDiskHashTableBuilder(mIndexFile).clear(true)
		                                                .persistBeforeClose(false)
		                                                .readOnly(false)
		                                                .pageSizeInBytes(options.get(DiskOptions.DICT_PAGE_SIZE))
		                                                .maxCacheSizeInBytes(maxMemory - IndexOptions.BULK_LOAD_DICTIONARY_RESERVED_MEM)
		                                                .initTableSizeInBytes(16 * 4096)
		                                                .overflowRatioThreshold(0.35f)
		                                                .fillRatioThreshold(0.95f)
		                                                .fixedKeyLength(DEFAULT_HASHER.bits() / 8)
		                                                .hashFunction(HashFunctions.IDENTITY)
		                                                .progressOutput(options.get(IndexOptions.PROGRESS_OUTPUT));
	}

	private void logStats()
	{
		// Nothing is computed unless debug logging is on.
		if (!LOGGER.isDebugEnabled())
			return;

		long size = indexMap.size();
		LOGGER.debug("HashDictionary stats");
		// Unused ids are lastID minus the table size, and since ids start at 256 the count
		// includes those 256; for example, after new ids 256, 257 and 258, lastID is 259 and the
		// count is 256.
		LOGGER.debug(String.format(
				"Total Dict Size: %s Unused IDs: %,d JVM Mem: %s OS Mem: %s ValueLength: Avg(%3.1f) Min(%3.1f) Max(%3.1f)",
				Numbers.readable(size),
				valueFile.lastID() - size,
				Memory.readable(Memory.used()),
				Memory.readable(OSUtil.getNativeMemory().mResidentMem),
				stats.valueLengthStats.getMean(),
				stats.valueLengthStats.getMin(),
				stats.valueLengthStats.getMax()
		));
		// Success is hits / (hits + misses), so it prints NaN before any lookup, as 0 / 0 in
		// float.
		LOGGER.debug(String.format("Index Cache Size: %s Success: %1.2f Hits: %s Misses: %s",
		                           Numbers.readable(indexCache.size()),
		                           (float)stats.indexCacheHits / (stats.indexCacheHits + stats.indexCacheMisses),
		                           Numbers.readable(stats.indexCacheHits),
		                           Numbers.readable(stats.indexCacheMisses)));

		StringBuilder sb = new StringBuilder("Value types: ");
		// Index 0 is skipped, and each counted code is turned back into a type through
		// ValueIO.getType.
		for (int i = 1; i < stats.valueTypeCounts.length; ++i)
		{
			long count = stats.valueTypeCounts[i];
			if (count > 0)
			{
				ValueIO.ValueType valueType = ValueIO.getType(i);
				sb.append(valueType).append("=").append(Numbers.readable(count)).append("; ");
			}
		}
		LOGGER.debug(sb.toString());
	}


	private static class Statistics
	{
		private long indexCacheHits   = 0L;
		private long indexCacheMisses = 0L;
		/**
		 * Has one slot more than there are value types, so an index equal to the number of types
		 * still fits.
		 */
		private long[] valueTypeCounts = new long[ValueIO.ValueType.values().length + 1];
		private SummaryStatistics valueLengthStats = new SummaryStatistics();
	}


	/**
	 * Stores values in the value table under ids handed out by an atomic counter.
	 */
	public static final class RocksBulkLoadValueFile extends BaseLoadValueFile {

		/**
		 * Ids start at 256, so no id below 256 is issued.
		 */
		private final AtomicLong mIDGenerator = new AtomicLong(256L);

		public RocksBulkLoadValueFile(NativeKVStore valueStore, Metadata options, Path rootDir) throws IOException
		{
			super(null, valueStore, options, rootDir);
		}

		/**
		 * Returns the next id to be issued, one past the last; after 256, 257 and 258 it returns
		 * 259.
		 */
		public long lastID() {
			return mIDGenerator.get();
		}

		public long nextID()
		{
			return mIDGenerator.getAndIncrement();
		}

		@Override
		public long write(ByteOutput bytes, long requestedId) throws IOException
		{
			// -3 is the not-found marker, so it cannot be used as a storage id.
			Preconditions.checkArgument(requestedId != -3L,
			                            "Requested id should be passed for this kind of loader");
			writeNext(bytes, requestedId);
			return requestedId;
		}

		@Override
		public void close() throws IOException
		{
			try {
				// A timestamp generator is created from lastID before the base close, and the base
				// class is closed even if that step throws.
				createTimestampGenerator(true, lastID());
			}
			finally {
				super.close();
			}
		}
	}

}
