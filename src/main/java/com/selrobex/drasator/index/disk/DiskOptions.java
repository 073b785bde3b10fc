package com.selrobex.drasator.index.disk;

import com.selrobex.common.unsafe.UnsafeUtil;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;
import com.selrobex.drasator.metadata.Metadata;

import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.Singleton;

/**
 * A set of default options for the disk indexes
 */
@Singleton
public final class DiskOptions implements MetaPropertyProvider {

	/**
	 * These strings are the keys the option values are looked up under; renaming one means values
	 * set under the old key are no longer found.
	 */
	private static final String OPTION_BUCKET_SIZE = "load.bucket.size";
	private static final String OPTION_FILESIZE = "index.disk.file.size";
	private static final String OPTION_PAGESIZE = "index.disk.page.size";
	private static final String OPTION_TOTAL_PAGE_COUNT = "index.disk.page.count.total";
	private static final String OPTION_USED_PAGE_COUNT = "index.disk.page.count.used";
	private static final String OPTION_PAGE_FILL_RATIO = "index.disk.page.fill.ratio";
	private static final String OPTION_STATS_TYPE = "index.stats.type";
	private static final String OPTION_FILE_FACTORY = "index.disk.file.factory";
	private static final String OPTION_DICTIONARY_TYPE = "index.dictionary.type";

	/**
	 * Dictionary option keys, kept apart from the index keys above.
	 */
	private static final String OPTION_DICTIONARY_PAGE_SIZE = "index.dictionary.page.size";
	private static final String OPTION_DICTIONARY_COMPRESS_NAMESPACE = "index.dictionary.compress.namespace";
	private static final String OPTION_DICTIONARY_COMPRESS_LITERAL = "index.dictionary.compress.literal";
	private static final String OPTION_DICTIONARY_MINIMIZE = "index.dictionary.minimize";

	/**
	 * The default dictionary type to use if the dictionaryType isn't specified.
	 */
	private static final byte DEFAULT_DICTIONARY = 1;

	/**
	 * The size of the pages in the indexes
	 */
	@Deprecated
	public static final ConfigProperty<Integer> PAGESIZE = MetaProperty.config(OPTION_PAGESIZE, 8192).diskIndex().temporary().build();

	/**
	 * The total number of pages in the index
	 */
	@Deprecated
	public static final ConfigProperty<Long> TOTAL_PAGE_COUNT = MetaProperty.<Long>config(OPTION_TOTAL_PAGE_COUNT, 0L).diskIndex().temporary().readable().build();

	/**
	 * The number of pages the index is using
	 */
	@Deprecated
	public static final ConfigProperty<Long> USED_PAGE_COUNT = MetaProperty.<Long>config(OPTION_USED_PAGE_COUNT, 0L).diskIndex().temporary().readable().build();

	/**
	 * The average fill ratio of all pages in the index
	 */
	@Deprecated
	public static final ConfigProperty<Double> PAGE_FILL_RATIO = MetaProperty.<Double>config(OPTION_PAGE_FILL_RATIO, 0.0).diskIndex().temporary().readable().build();

	/**
	 * The maximum size of each page file
	 */
	@Deprecated
	public static final ConfigProperty<Long> FILESIZE = MetaProperty.config(OPTION_FILESIZE, (long) Integer.MAX_VALUE).diskIndex().temporary().build();

	/**
	 * The number of items to buffer in memory before dumping to disk during bulk loading
	 */
	public static final ConfigProperty<Integer> BULK_LOADING_BUCKET_SIZE = MetaProperty.config(OPTION_BUCKET_SIZE, 1000000).index().temporary().build();

	/**
	 * The type of statistics to use in the disk store.
	 */
	@Deprecated
	public static final ConfigProperty<Byte> STATS_TYPE = MetaProperty.config(OPTION_STATS_TYPE, (byte) 0).diskIndex().temporary().build();

	/**
	 * The type of file factory implementation to use for a disk store.
	 */
	@Deprecated
	public static final ConfigProperty<Byte> FILE_FACTORY = MetaProperty.config(OPTION_FILE_FACTORY, (byte) 0).diskIndex().temporary().build();

	/**
	 * The type of dictionary to use in the store.
	 */
	public static final ConfigProperty<Byte> DICTIONARY_TYPE = MetaProperty.config(OPTION_DICTIONARY_TYPE, DEFAULT_DICTIONARY).diskIndex().temporary().build();

	/**
	 * The filename for the pages
	 */
	@Deprecated
	public static final ConfigProperty<String> PAGES_FILENAME = MetaProperty.config("index.file.name.pages", "pages").diskIndex().temporary().build();

	/**
	 * The filename for the keys
	 */
	@Deprecated
	public static final ConfigProperty<String> KEYS_FILENAME = MetaProperty.config("index.file.name.keys", "keys").diskIndex().temporary().build();

	/**
	 * The filename for the statistics
	 */
	@Deprecated
	public static final ConfigProperty<String> STATS_FILENAME = MetaProperty.config("index.file.name.stats", "stats").diskIndex().temporary().build();

	/**
	 * The filename for the dictionary
	 */
	public static final ConfigProperty<String> DICT_FILENAME = MetaProperty.config("index.file.name.dict", "dict").diskIndex().temporary().build();

	/**
	 * The filname for the index diffs
	 */
	@Deprecated
	public static final ConfigProperty<String> DIFF_FILENAME = MetaProperty.config("index.file.name.diff", "diff").diskIndex().temporary().build();

	/**
	 * The size of the pages in the dictionary
	 */
	public static final ConfigProperty<Integer> DICT_PAGE_SIZE = MetaProperty.config(OPTION_DICTIONARY_PAGE_SIZE, UnsafeUtil.UNSAFE_AVAILABLE ? UnsafeUtil.UNSAFE.pageSize() : 4096).diskIndex().temporary().creatable().build();

	/**
	 * Whether or not to compress namespace in the dictionary.
	 */
	public static final ConfigProperty<Boolean> DICT_COMPRESS_NAMESPACE = MetaProperty.config(OPTION_DICTIONARY_COMPRESS_NAMESPACE, true).diskIndex().creatable().readable().build();

	/**
	 * The minimum size of a literal to compress before putting it in the dictionary.
	 */
	public static final ConfigProperty<Integer> DICT_COMPRESS_LITERAL = MetaProperty.config(OPTION_DICTIONARY_COMPRESS_LITERAL, 2048).diskIndex().creatable().readable().build();

	/**
	 * Whether to minimize the  in-memory cost of the dictionary cache.
	 */
	public static final ConfigProperty<Boolean> DICT_MINIMIZE = MetaProperty.config(OPTION_DICTIONARY_MINIMIZE, false).diskIndex().creatable().readable().build();

	/**
	 * The degree of parallelism to use for resolving nodes
	 */
	public static final ConfigProperty<Integer> DICTIONARY_PARALLELISM = MetaProperty.config("dictionary.parallelism", Integer.class).diskIndex().creatable().readable().build();

    /**
     * 如果为true，使用mmap提供pages。默认为false
     */
    @Deprecated
    public static final ConfigProperty<Boolean> MMAP_PAGES = MetaProperty.config("index.mmap.pages", false).diskIndex().temporary().build();


    /**
     * No state is held here since every option is a static field; the singleton only serves as the
     * injected provider instance.
     */
    @Inject
	DiskOptions() {
	}
    /**
     * Returns a primitive int, so the value read for PAGESIZE must be non-null for unboxing to
     * succeed.
     */
    public static int pageSize(Metadata theOptions) {
        return theOptions.get(PAGESIZE);
    }
	/**
	 * The FILESIZE default is Integer.MAX_VALUE (2,147,483,647), so by default a file size fits in
	 * int range even though the property is a long.
	 */
	public static long fileSize(Metadata theOptions) {

        return theOptions.get(FILESIZE);
    }

	/**
	 * Get the size of the buckets to use during bulk loading operations
	 */
	public static int bulkLoadingBucketSize(Metadata theOptions) {
		// Unboxed to int as well, so the bucket size value must be non-null.
		return theOptions.get(BULK_LOADING_BUCKET_SIZE);
	}

	/**
	 * Get all the default options for the disk index
	 */
	public static Metadata defaults() {
		// The index type and persist flag are set after the disk defaults are gathered, so these
		// two values take precedence over whatever the defaults hold.
		return MetaProperties.defaults(MetaProperties.diskProperties())
				.set(IndexOptions.INDEX_TYPE, IndexOptions.IndexType.Disk)
				.set(IndexOptions.PERSIST, true);
	}
}
