/*
 * Holds the kernel's settings as typed Option objects, registering most of them by name in a
 * static map while the class initialises. An instance pairs a properties table with an Options set
 * that starts from those properties and is then overlaid with caller-supplied options. Reads
 * through get look in the Options set first; on a miss they parse the property text by the type of
 * the option's default, then cache the result. updateProperty checks a new value against its
 * metadata, rewrites the properties file and drops the cached option. The memory split is computed
 * once, at construction.
 */
package com.selrobex.drasator;

import com.selrobex.common.OS;
import com.selrobex.common.base.Duration;
import com.selrobex.common.base.Durations;
import com.selrobex.common.base.Memory;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.OptionFunction;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.common.memory.MemoryConfiguration;
import com.selrobex.common.memory.MemoryInfo;
import com.selrobex.common.memory.PredefinedMemoryRatio;
import com.selrobex.common.util.EnhancedProperties;
import com.selrobex.memory.MemoryManagement;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.TextIO;
import com.selrobex.drasator.plan.eval.QueryExecutors;
import com.selrobex.drasator.security.SecurityOptions;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Enums;
import shadow.com.google.common.google.common.base.Optional;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.io.Closeables;
import shadow.com.google.common.google.common.reflect.TypeToken;
import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.Singleton;
import shadow.com.google.inject.google.inject.name.Named;

/**
 * Configuration class for Drasator kernel options.
 */
@Singleton
public final class DrasatorConfiguration implements OptionFunction {
    /**
     * Declared before OPTIONS and every createOption call because createOption logs through it
     * during static initialisation. Static fields initialise in textual order, so a logger
     * declared further down would still be null if a duplicate name were reported.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DrasatorConfiguration.class);

    /**
     * Registry keyed by option name and filled by createOption in declaration order. It must stay
     * above the first createOption call, since a later declaration would leave it null while the
     * earlier field initialisers run. Options made with Option.create directly are absent, so
     * getFromProps(EnhancedProperties) does not preload them; get still parses them from the
     * properties on first use.
     */
    private static final Map<String, Option> OPTIONS = Maps.newHashMap();
    /**
     * When the drasator.install.location property is not given, this falls back to the JVM working
     * directory, user.dir.
     */
    public static final String LOCATION = SystemUtil.getProperty("drasator.install.location", System
            .getProperty("user.dir"));

    /**
     * getFromProps looks each option up by its name. Changing one of these strings therefore
     * changes which property key is honoured, and files written with the old key fall back to the
     * default.
     */
    private static final String PROPERTY_AUTO_INIT = "kernel.auto.init";
    private static final String PROPERTY_AUTO_UPGRADE = "upgrade.automatic";
    private static final String LOG_CONNECTION_EVENTS = "logging.connection.events.enabled";
    private static final String LOG_CONNECTION_BOUNDRY_EVENTS = "logging.connection.startend.events.enabled";
    /**
     * These keys come from DatabaseOptions through getName(), so a rename in that class changes
     * the key read here as well.
     */
    private static final String PROPERTY_DB_CONNECTION_TIMEOUT = DatabaseOptions.CONNECTION_TIMEOUT.getName();
    private static final String PROPERTY_QUERY_ALL_GRAPHS = DatabaseOptions.QUERY_ALL_GRAPHS.getName();
    private static final String PROPERTY_QUERY_TIMEOUT = DatabaseOptions.QUERY_TIMEOUT.getName();
    private static final String PROPERTY_QUERY_UPDATE_TIMEOUT = DatabaseOptions.QUERY_UPDATE_TIMEOUT.getName();
    private static final String PROPERTY_QUERY_TIMEOUT_OVERRIDE = "query.timeout.override.enabled";
    private static final String PROPERTY_BACKUP_DIR = "backup.dir";
    public static final String PROPERTY_BACKUP_LOCATION = "backup.location";
    public static final String PROPERTY_KEEP_LAST_NUMBER_BACKUPS = "backup.keep.last.number.backups";
    private static final String PROPERTY_EXPORT_DIR = "export.dir";
    private static final String PROPERTY_ARCHETYPES_DIR = "archetypes.dir";
    private static final String PROPERTY_SPILLING_DIR = "spilling.dir";
    private static final String PROPERTY_SPILLING_MAX_FILE_LENGTH = "spilling.max.file.length";
    public static final String PROPERTY_SPILLING_SYNC_CHUNK_SIZE = "spilling.sync.chunk.size";
    private static final String PROPERTY_PASSWORD_LENGTH_MIN = "password.length.min";
    private static final String PROPERTY_PASSWORD_LENGTH_MAX = "password.length.max";
    private static final String PROPERTY_PASSWORD_REGEX = "password.regex";
    private static final String PROPERTY_USERNAME_REGEX = "username.regex";
    private static final String PROPERTY_RESOURCE_NAME_REGEX = "resource.name.regex";
    private static final String PROPERTY_HEAP_POOL_SIZE = "memory.managed.heap";
    private static final String PROPERTY_NATIVE_POOL_SIZE = "memory.managed.direct";
    static final String PROPERTY_MEMORY_MANAGEMENT = "memory.management";
    static final String PROPERTY_MEMORY_MODE = "memory.mode";
    private static final String PROPERTY_MEMORY_HEAP_RESERVE = "memory.heap.reserve";
    private static final String PROPERTY_MEMORY_NATIVE_RESERVE = "memory.native.reserve";
    private static final String PROPERTY_MEMORY_MONITOR_INTERVAL = "memory.monitor.interval";
    private static final String PROPERTY_MEMORY_MONITOR_REPORT_THRESHOLD = "memory.monitor.report.threshold";
    private static final String PROPERTY_THREAD_POOL_USER_SIZE = "thread.pool.user.size";
    private static final String PROPERTY_THREAD_POOL_ADMIN_SIZE = "thread.pool.admin.size";
    private static final String PROPERTY_GRAPH_STORE_POST_EXISTS = "graph.store.post.exists";
    public static final String PROPERTY_KRB5_KEYTAB = "krb5.keytab";
    public static final String PROPERTY_KRB5_DEBUG_MODE = "krb5.debug";
    public static final String PROPERTY_KRB5_USERNAME_TRANSLATION = "krb5.user.translation.regex";
    public static final String PROPERTY_KRB5_ADMIN_PRINCIPAL = "krb5.admin.principal";
    public static final String PROPERTY_SECURITY_DISABLE_PASSWORD = "security.disable.password";
    public static final String PROPERTY_LICENSE_FILE = "license.file";

    /**
     * System Property for the location of Drasator properties file.
     */
    public static final String PROPERTY_DRASATOR_PROPERTIES_FILE = "drasator.properties.file";

    /**
     * System Property for the keys file.
     */
    public static final String PROPERTY_DRASATOR_FILES_KEYS = "drasator.files.keys";


    /**
     * The System Property that can be set to enable Safe Mode
     */
    public static final String PROPERTY_DRASATOR_SAFE_MODE = "drasator.safe.mode";

    /**
     * The System Property that can be set to override the default list of modules to load in Safe Mode
     */
    public static final String PROPERTY_DRASATOR_SAFE_MODE_MODULES = "drasator.safe.mode.modules";

    /**
     * The environment variable to use to set a Drasator properties file location.
     */
    public static final String ENV_DRASATOR_PROPERTIES_FILE = "DRASATOR_PROPERTIES";

    private static final String PROPERTY_REMOTE_SHUTDOWN = "remote.shutdown.enabled";
    private static final String PROPERTY_REMOTE_LOGS = "remote.logs.enabled";
    private static final String PROPERTY_REMOTE_LOGS_SIZE_LIMIT = "remote.logs.size.limit";
    private static final String PROPERTY_SPARQL_SERVICE_BATCH = "service.sparql.batch";

    /**
     * Property used to manage robust query planning.
     */
    public static final String PROPERTY_ROBUST_QUERY_PLANNING = "optimizer.join.order.robustness";

    private static final String PROPERTY_SPARQL_SERVICE_CREDENTIALS_PASSTHROUGH_REGEX = "service.sparql.credentials.passthrough.regex";
    private static final String PROPERTY_PROMETHEUS_ALLOW_CIDRS = "prometheus.allowCIDR";
    private static final String PROPERTY_CREATE_ANONYMOUS_USER = "create.anonymous.user";
    /**
     * The option under this key holds a QueryExecutors enum, defaulting to AUTO. readEnum reads it
     * without regard to case.
     */
    public static final String PROPERTY_QUERY_EXECUTOR = "query.executor";

    /**
     * The keep-alive option under this key is built with Option.create rather than createOption,
     * so it is not in OPTIONS. get still reads its value from the properties the first time it is
     * asked for.
     */
    public static final String PROPERTY_KEEP_ALIVE_ENABLED = "drasator.keep.alive.enabled";

    /**
     * Boolean options go through Boolean.parseBoolean, so only "true" in any letter case turns
     * this on. A value such as "yes" reads as false and logs no warning.
     */
    public static final Option<Boolean> AUTO_KERNEL_INIT = createOption(PROPERTY_AUTO_INIT, false);

    public static final Option<Boolean> CREATE_ANONYMOUS_USER = createOption(PROPERTY_CREATE_ANONYMOUS_USER, false);

    // registered only so the value is read from the configuration properties
    static {
        // The returned Option is dropped. Because its default, false, is non-null, the registry
        // loop still puts this key into every constructed Options set, so it shows up in asOptions
        // and asProperties output.
        createOption(SecurityOptions.NAMED_GRAPH_SECURITY.getName(), false);
    }

    /**
     * Defaults are 5 minutes for queries and 10 hours for updates. Property text goes through
     * Duration.valueOf; if that throws, getFromProps logs the failure and keeps the default.
     */
    public static final Option<Duration> QUERY_TIMEOUT = createOption(PROPERTY_QUERY_TIMEOUT, new Duration(5, TimeUnit.MINUTES));
    public static final Option<Duration> QUERY_UPDATE_TIMEOUT = createOption(PROPERTY_QUERY_UPDATE_TIMEOUT, new Duration(10, TimeUnit.HOURS));
    public static final Option<Boolean> QUERY_TIMEOUT_OVERRIDE = createOption(PROPERTY_QUERY_TIMEOUT_OVERRIDE, true);
    public static final Option<Boolean> STRICT_PARSING = createOption(DatabaseOptions.STRICT_PARSING.getName(), true);

    // registered only so the value is read from the configuration properties
    static {
        // As with the block above, only the registry keeps this option, with a default of true, so
        // its value reaches the constructed Options set but is not reachable through a field.
        createOption("sql.schema.auto", true);
    }

    public static final Option<Boolean> GRAPH_STORE_POST_EXISTS = createOption(PROPERTY_GRAPH_STORE_POST_EXISTS, false);

    public static final Option<Duration> DATABASE_CONNECTION_TIMEOUT = createOption(PROPERTY_DB_CONNECTION_TIMEOUT, new Duration(10, TimeUnit.MINUTES));
    /**
     * Both connection-logging flags default to true. The constructor switches the start/end flag
     * off whenever the general flag is off, so setting only the second one to true has no effect.
     */
    public static final Option<Boolean> LOGGING_CONNECTION_EVENT_ENABLED = createOption(LOG_CONNECTION_EVENTS, true);
    public static final Option<Boolean> LOGGING_CONNECTION_START_END_EVENTS_ENABLED = createOption(LOG_CONNECTION_BOUNDRY_EVENTS, true);

    /**
     * Length bounds default to 4 and 1024 characters. The plain constants let other code refer to
     * the defaults without going through an Option.
     */
    public static final int DEFAULT_PASSWORD_LENGTH_MIN = 4;
    public static final Option<Integer> PASSWORD_LENGTH_MIN = createOption(PROPERTY_PASSWORD_LENGTH_MIN, DEFAULT_PASSWORD_LENGTH_MIN);
    public static final int DEFAULT_PASSWORD_LENGTH_MAX = 1024;
    public static final Option<Integer> PASSWORD_LENGTH_MAX = createOption(PROPERTY_PASSWORD_LENGTH_MAX, DEFAULT_PASSWORD_LENGTH_MAX);
    /**
     * This pattern and the two name patterns below are stored as plain strings. Nothing in this
     * class compiles them, so a malformed pattern in the properties is accepted when it is read.
     */
    public static final String DEFAULT_PASSWORD_REGEX = "[\\w@#$%!&]+";
    public static final Option<String> PASSWORD_REGEX = createOption(PROPERTY_PASSWORD_REGEX, DEFAULT_PASSWORD_REGEX);
    public static final Option<String> USERNAME_REGEX = createOption(PROPERTY_USERNAME_REGEX, "^[A-Za-z0-9_]{1}[A-Za-z0-9_/\\-\\@\\.\\+]*$");
    public static final Option<String> RESOURCE_NAME_REGEX = createOption(PROPERTY_RESOURCE_NAME_REGEX, "^\\*$|^[A-Za-z0-9_]{1}[A-Za-z0-9_/#\\-\\@\\.\\+:\\\\]*$");
    /**
     * Created with Option.create, so it is outside OPTIONS. get reads it from the properties
     * lazily instead of it being preloaded at construction.
     */
    public static final Option<Boolean> PASSWORD_STORE_SHA1 = Option.create("password.store.sha1", true);

    /**
     * The password the superuser admin is given when the security data is first created. Like PASSWORD_STORE_SHA1
     * it is not in OPTIONS.
     */
    public static final Option<String> ADMIN_PASSWORD = Option.create("security.admin.password", "admin");

    public static final String PROPERTY_ALLOWED_ORIGINS = "cors.allowed.origins";
    public static final String PROPERTY_ALLOW_CREDENTIALS = "cors.allow.credentials";
    /**
     * Package-private and not final. getFromProps(EnhancedProperties) sets it again from
     * getPropertyAsList after the registry loop, so a missing or empty cors.allowed.origins yields
     * an empty immutable list.
     */
    static Option<List<String>> CORS_ALLOWED_ORIGINS = createOption(PROPERTY_ALLOWED_ORIGINS, ImmutableList.of());
    public static final Option<Boolean> CORS_ALLOW_CREDENTIALS = createOption(PROPERTY_ALLOW_CREDENTIALS, false);

    /**
     * The backup keep-count defaults to 4. The directory names below are relative by default, and
     * getDirectory resolves them against the home directory.
     */
    public static final Option<Integer> KEEP_LAST_NUMBER_BACKUPS = createOption(PROPERTY_KEEP_LAST_NUMBER_BACKUPS, 4);
    public static final Option<String> BACKUP_DIR = createOption(PROPERTY_BACKUP_DIR, ".backup");
    /**
     * A null default has no runtime type, so getFromProps keeps any supplied value as plain text.
     * The registry loop adds this option to Options only when the property is present, and
     * contains reports false otherwise. getBackupLocation relies on the null to fall back to
     * BACKUP_DIR.
     */
    public static final Option<String> BACKUP_LOCATION = createOption(PROPERTY_BACKUP_LOCATION, (String) null);
    public static final Option<String> EXPORT_DIR = createOption(PROPERTY_EXPORT_DIR, ".exports");
    public static final Option<String> SPILLING_DIR = createOption(PROPERTY_SPILLING_DIR, ".spilling");
    /**
     * Sizes are held as readable strings. The constructor parses SPILLING_MAX_FILE_LENGTH with
     * Memory.fromReadable, and a result of zero or less switches the memory-exceeds strategy to
     * FINISH_QUERY_EXECUTION.
     */
    public static final Option<String> SPILLING_MAX_FILE_LENGTH = createOption(PROPERTY_SPILLING_MAX_FILE_LENGTH, "10g");
    public static final Option<String> SPILLING_SYNC_CHUNK_SIZE = createOption(PROPERTY_SPILLING_SYNC_CHUNK_SIZE, "100m");
    /**
     * The default is Long.MAX_VALUE followed by "B", giving 9223372036854775807B, the largest byte
     * count a long holds.
     */
    public static final Option<String> QUERY_MEMORY_LIMIT = createOption("query.memory.limit.hard", String.valueOf(Long.MAX_VALUE) + "B");
    /**
     * Enum values are parsed by readEnum, which trims and upper-cases the text, so " spill_to_disk
     * " selects SPILL_TO_DISK.
     */
    public static final Option<QueryMemoryExceedsStrategy> QUERY_MM_EXCEEDS_STRATEGY = createOption("query.memory.exceeds.strategy.hard", QueryMemoryExceedsStrategy.SPILL_TO_DISK);
    public static final Option<String> ARCHETYPES_DIR = createOption(PROPERTY_ARCHETYPES_DIR, ".archetypes");
    public static final Option<Boolean> REMOTE_SHUTDOWN = createOption(PROPERTY_REMOTE_SHUTDOWN, true);
    public static final Option<Boolean> REMOTE_LOGS = createOption(PROPERTY_REMOTE_LOGS, true);
    /**
     * The cast applies to the first factor, so the product is computed in long: 1024 × 1024 × 1024
     * = 1073741824 bytes.
     */
    public static final Option<Long> REMOTE_LOGS_SIZE_LIMIT = createOption(PROPERTY_REMOTE_LOGS_SIZE_LIMIT, (long) 1024 * 1024 * 1024);

    /**
     * Both reserves are null unless set. initMemoryConfiguration reads them through
     * readMemorySize, which substitutes a computed default for null or unparsable text.
     */
    static final Option<String> RESERVED_HEAP_SIZE = createOption(PROPERTY_MEMORY_HEAP_RESERVE, (String) null);
    static final Option<String> RESERVED_NATIVE_SIZE = createOption(PROPERTY_MEMORY_NATIVE_RESERVE, (String) null);
    public static final Option<String> MANAGED_HEAP_POOL = createOption(PROPERTY_HEAP_POOL_SIZE, (String) null);
    public static final Option<String> MANAGED_NATIVE_POOL = createOption(PROPERTY_NATIVE_POOL_SIZE, (String) null);
    public static final Option<MemoryManagement> MEMORY_MANAGEMENT = createOption(PROPERTY_MEMORY_MANAGEMENT, MemoryManagement.NATIVE);
    /**
     * The default is a PredefinedMemoryRatio, which getFromProps parses specially. The value may
     * carry a JSON object of ratios after the mode name, as in DEFAULT{...}.
     */
    public static final Option<PredefinedMemoryRatio> MEMORY_MODE = createOption(PROPERTY_MEMORY_MODE, PredefinedMemoryRatio.DEFAULT);
    /**
     * Durations.parse("1m") makes the default a Long, so property text goes through
     * Long.parseLong. It must be a plain integer; text such as 1m fails, is logged and falls back
     * to the default.
     */
    static final Option<Long> MEMORY_MONITOR_INTERVAL = createOption(PROPERTY_MEMORY_MONITOR_INTERVAL, Durations.parse("1m"));
    /**
     * The default is 0.9, and property text is read with Double.parseDouble.
     */
    static final Option<Double> MEMORY_MONITOR_REPORT_THRESHOLD = createOption(PROPERTY_MEMORY_MONITOR_REPORT_THRESHOLD, 0.9);

    /**
     * Defaults are fixed when the class initialises. With 4 available processors, the user pool
     * defaults to 32 threads and the admin pool below to 64.
     */
    public static final Option<Integer> THREAD_POOL_USER_SIZE = createOption(PROPERTY_THREAD_POOL_USER_SIZE, Runtime.getRuntime().availableProcessors() * 8);

    public static final Option<Integer> THREAD_POOL_ADMIN_SIZE = createOption(PROPERTY_THREAD_POOL_ADMIN_SIZE, Runtime.getRuntime().availableProcessors() * 16);


    public static final Option<String> KRB5_KEYTAB = createOption(PROPERTY_KRB5_KEYTAB, (String) null);
    public static final Option<Boolean> KRB5_DEBUG_MODE = createOption(PROPERTY_KRB5_DEBUG_MODE, false);
    /**
     * The empty-string default is a String, so any supplied text is kept exactly as written.
     */
    public static final Option<String> KRB5_USERNAME_TRANSLATION = createOption(PROPERTY_KRB5_USERNAME_TRANSLATION, "");
    public static final Option<String> KRB5_ADMIN_PRINCIPAL = createOption(PROPERTY_KRB5_ADMIN_PRINCIPAL, (String) null);

    public static final Option<Boolean> SECURITY_DISABLE_PASSWORD = createOption(PROPERTY_SECURITY_DISABLE_PASSWORD, false);

    /**
     * Another Option.create outside OPTIONS, which get reads lazily from the properties.
     */
    public static final Option<String> DIAGNOSTICS_ALLOW_IP = Option.create("diagnostics.allowIP", "/127.0.0.1");
    public static Option<List<String>> PROMETHEUS_ALLOW_CIDRS = createOption(PROPERTY_PROMETHEUS_ALLOW_CIDRS, ImmutableList.of("127.0.0.1/32"));

    public static final Option<Boolean> LITERAL_INDEX_ENABLED = createOption("index.literals.enabled", true);

    /**
     * The key repeats the text of PROPERTY_DRASATOR_SAFE_MODE instead of referring to that
     * constant, so the two strings must be changed together.
     */
    public static final Option<Boolean> DRASATOR_SAFE_MODE = createOption("drasator.safe.mode", false);

    /**
     * List options are read with getPropertyAsList. If that returns null or an empty list, the
     * result is an empty list, not these three module names.
     */
    public static final Option<List<String>> DRASATOR_SAFE_MODE_MODULES = createOption("drasator.safe.mode.modules", ImmutableList.of("SecurityModule", "UndertowServerModule", "VirtualGraphModule"));

    /**
     * The default is taken from DatabaseOptions, so the parsing branch getFromProps uses depends
     * on the runtime class of that default.
     */
    public static final Option<Collection<String>> DRASATOR_SYSTEM_GRAPHS = createOption(DatabaseOptions.SYSTEM_GRAPHS.getName(), DatabaseOptions.SYSTEM_GRAPHS.asOption().getDefaultValue());

    /**
     * The default delay is 10 seconds.
     */
    public static final Option<Duration> CONSISTENCY_ERROR_ASYNC_ONLINE_DELAY = createOption("consistency.error.async.online.delay", new Duration(10L, TimeUnit.SECONDS));

    static final String PROPERTY_ROCKS_CF_LEVELS = "storage.levels";
    static final String PROPERTY_ROCKS_PARALLELISM = "storage.parallelism";
    static final String PROPERTY_ROCKS_BLOOM_BITS_PER_KEY = "storage.bloom.bitsPerKey";
    static final String PROPERTY_ROCKS_CLEAN_DUPLICATE_DATABASES = "storage.clean.duplicate.databases";
    static final String PROPERTY_ROCKS_ENCODE_COMMIT_IN_LINEAGE = "storage.vacuum.encode.commit";
    static final String PROPERTY_ROCKS_MAX_TOTAL_WAL_SIZE = "storage.wal.total.size";
    static final String PROPERTY_ROCKS_WAL_FLUSH_SECONDS = "storage.wal.flush.seconds";
    static final String PROPERTY_ROCKS_WAL_RECOVERY_SKIP_CORRUPTED = "storage.wal.recovery.skipCorrupted";
    static final String PROPERTY_ROCKS_BLOCK_SIZE_BYTES = "storage.blockSizeBytes";
    static final String PROPERTY_ROCKS_CACHE_INDEX_BLOCKS = "storage.cacheIndexBlocks";
    static final String PROPERTY_ROCKS_CACHE_DICT_INDEX_BLOCKS = "storage.cacheDictionaryIndexBlocks";
    static final String PROPERTY_ROCKS_CACHE_TXN_INDEX_BLOCKS = "storage.cacheTxnIndexBlocks";
    static final String PROPERTY_ROCKS_STATISTICS_TIMING = "storage.statistics.timing";
    static final String PROPERTY_ROCKS_INFO_LOG_LEVEL = "storage.logging.level";
    static final String PROPERTY_ROCKS_INFO_LOG_MAX_SIZE = "storage.logging.maxFileSize";
    static final String PROPERTY_ROCKS_INFO_LOG_KEEP_NUM = "storage.logging.keepFileNum";
    static final String PROPERTY_ROCKS_INFO_LOG_STATS_DUMP_SEC = "storage.logging.statsDumpSec";
    static final String PROPERTY_ROCKS_ENABLE_SNMP = "storage.starrocks.enable_snmp";
    static final String PROPERTY_ROCKS_ENVOPTIONS_USE_MMAP_READS = "storage.envoptions.use_mmap_reads";
    static final String PROPERTY_ROCKS_ENVOPTIONS_USE_MMAP_WRITES = "storage.envoptions.use_mmap_writes";
    static final String PROPERTY_ROCKS_ENVOPTIONS_USE_DIRECT_READS = "storage.envoptions.use_direct_reads";
    static final String PROPERTY_ROCKS_ENVOPTIONS_USE_DIRECT_WRITES = "storage.envoptions.use_direct_writes";
    static final String PROPERTY_ROCKS_ENVOPTIONS_USE_HARD_LINKS = "storage.envoptions.use_hard_links";
    static final String PROPERTY_ROCKS_CHECKPOINT_SYSTEM_INTERVAL_MINUTES = "storage.checkpoint.system.interval.minutes";
    static final String PROPERTY_ROCKS_CHECKPOINT_SYSTEM_INTERVALS_KEEP = "storage.checkpoint.system.intervals.keep";
    static final String PROPERTY_ROCKS_CHECKPOINT_SYSTEM_DAYS_KEEP = "storage.checkpoint.system.days.keep";
    static final String PROPERTY_ROCKS_CHECKPOINT_SYSTEM_WEEKS_KEEP = "storage.checkpoint.system.weeks.keep";
    static final String PROPERTY_ROCKS_ERROR_INJECTION_ENABLED = "storage.error.injection.enabled";
    static final String PROPERTY_ROCKS_SYSTEM_DB_RESTORE_ENABLED = "storage.system.db.restore.enabled";
    static final String PROPERTY_ROCKS_SYSTEM_DB_OPTIMIZE_ENABLED = "storage.system.db.optimize.enabled";
    static final String PROPERTY_ROCKS_OVERLOAD_OPTIMIZE_THREADS = "storage.overload.optimize.threads";

    /**
     * Defaults are 5 levels, parallelism equal to the processor count at class initialisation, and
     * 16 bloom bits per key.
     */
    public static final Option<Integer> ROCKS_CF_LEVELS = createOption(PROPERTY_ROCKS_CF_LEVELS, 5);
    public static final Option<Integer> ROCKS_PARALLELISM = createOption(PROPERTY_ROCKS_PARALLELISM, Runtime.getRuntime().availableProcessors());
    public static final Option<Integer> ROCKS_BLOOM_BITS_PER_KEY = createOption(PROPERTY_ROCKS_BLOOM_BITS_PER_KEY, 16);
    public static final Option<Boolean> ROCKS_CLEAN_DUPLICATE_DATABASES = createOption(PROPERTY_ROCKS_CLEAN_DUPLICATE_DATABASES, false);

    public static final Option<Boolean> ROCKS_ENCODE_COMMIT_IN_LINEAGE = createOption(PROPERTY_ROCKS_ENCODE_COMMIT_IN_LINEAGE, false);
    /**
     * 1L << 30 is 1073741824 bytes. WAL flushing below defaults to every 15 seconds.
     */
    public static final Option<Long> ROCKS_MAX_TOTAL_WAL_SIZE = createOption(PROPERTY_ROCKS_MAX_TOTAL_WAL_SIZE, 1L << 30);
    public static final Option<Integer> ROCKS_WAL_FLUSH_SECONDS = createOption(PROPERTY_ROCKS_WAL_FLUSH_SECONDS, 15);
    public static final Option<Boolean> ROCKS_WAL_RECOVERY_SKIP_CORRUPTED = createOption(PROPERTY_ROCKS_WAL_RECOVERY_SKIP_CORRUPTED, false);
    /**
     * 64 × 1024 = 65536 bytes; the int product is widened to long by the cast.
     */
    public static final Option<Long> ROCKS_BLOCK_SIZE_BYTES = createOption(PROPERTY_ROCKS_BLOCK_SIZE_BYTES, (long) (64 * 1024));
    public static final Option<Boolean> ROCKS_CACHE_INDEX_BLOCKS = createOption(PROPERTY_ROCKS_CACHE_INDEX_BLOCKS, false);
    public static final Option<Boolean> ROCKS_CACHE_DICTIONARY_INDEX_BLOCKS = createOption(PROPERTY_ROCKS_CACHE_DICT_INDEX_BLOCKS, true);
    public static final Option<Boolean> ROCKS_CACHE_TXN_INDEX_BLOCKS = createOption(PROPERTY_ROCKS_CACHE_TXN_INDEX_BLOCKS, true);
    public static final Option<Boolean> ROCKS_STATISTICS_TIMING = createOption(PROPERTY_ROCKS_STATISTICS_TIMING, false);
    public static final Option<Integer> ROCKS_INFO_LOG_LEVEL = createOption(PROPERTY_ROCKS_INFO_LOG_LEVEL, 1);
    /**
     * 20 × 1024 × 1024 = 20971520 bytes per log file. The file count below defaults to 100.
     */
    public static final Option<Long> ROCKS_INFO_LOG_MAX_SIZE = createOption(PROPERTY_ROCKS_INFO_LOG_MAX_SIZE, 20L * 1024 * 1024);
    public static final Option<Integer> ROCKS_INFO_LOG_KEEP_NUM = createOption(PROPERTY_ROCKS_INFO_LOG_KEEP_NUM, 100);
    /**
     * 60 × 60 × 1 = 3600 seconds between statistics dumps.
     */
    public static final Option<Long> ROCKS_INFO_LOG_STATS_DUMP_SEC = createOption(PROPERTY_ROCKS_INFO_LOG_STATS_DUMP_SEC, 60L * 60 * 1);
    public static final Option<Boolean> ROCKS_ENABLE_SNMP = createOption(PROPERTY_ROCKS_ENABLE_SNMP, false);
    public static final Option<Boolean> ROCKS_ENVOPTIONS_USE_MMAP_READS = createOption(PROPERTY_ROCKS_ENVOPTIONS_USE_MMAP_READS, false);
    /**
     * True except on Windows. propsFromFile also writes false for this option, and for the
     * hard-links option below, when the home directory is on a cifs or smb3 mount and the file
     * left the key unset.
     */
    public static final Option<Boolean> ROCKS_ENVOPTIONS_USE_MMAP_WRITES = createOption(PROPERTY_ROCKS_ENVOPTIONS_USE_MMAP_WRITES, !OS.isWindows());

    /**
     * Note that using direct reads bypasses the OS file cache.
     * Do not activate this unless you really know what you're doing.
     */
    public static final Option<Boolean> ROCKS_ENVOPTIONS_USE_DIRECT_READS = createOption(PROPERTY_ROCKS_ENVOPTIONS_USE_DIRECT_READS, false);
    public static final Option<Boolean> ROCKS_ENVOPTIONS_USE_DIRECT_WRITES = createOption(PROPERTY_ROCKS_ENVOPTIONS_USE_DIRECT_WRITES, false);
    public static final Option<Boolean> ROCKS_ENVOPTIONS_USE_HARD_LINKS = createOption(PROPERTY_ROCKS_ENVOPTIONS_USE_HARD_LINKS, !OS.isWindows());

    // System wide checkpointing and restoring
    public static final Option<Integer> ROCKS_CHECKPOINT_SYSTEM_INTERVAL_MINUTES = createOption(PROPERTY_ROCKS_CHECKPOINT_SYSTEM_INTERVAL_MINUTES, 60 * 6);
    /**
     * The interval above defaults to 60 × 6 = 360 minutes. The keep counts default to 3 intervals,
     * 3 days and 2 weeks.
     */
    public static final Option<Integer> ROCKS_CHECKPOINT_SYSTEM_INTERVALS_KEEP = createOption(PROPERTY_ROCKS_CHECKPOINT_SYSTEM_INTERVALS_KEEP, 3);
    public static final Option<Integer> ROCKS_CHECKPOINT_SYSTEM_DAYS_KEEP = createOption(PROPERTY_ROCKS_CHECKPOINT_SYSTEM_DAYS_KEEP, 3);
    public static final Option<Integer> ROCKS_CHECKPOINT_SYSTEM_WEEKS_KEEP = createOption(PROPERTY_ROCKS_CHECKPOINT_SYSTEM_WEEKS_KEEP, 2);

    /**
     * Enables error injection in the storage layer.
     */
    public static final Option<Boolean> ROCKS_ERROR_INJECTION_ENABLED = createOption(PROPERTY_ROCKS_ERROR_INJECTION_ENABLED, false);

    public static final Option<Boolean> ROCKS_SYSTEM_DB_RESTORE_ENABLED = createOption(PROPERTY_ROCKS_SYSTEM_DB_RESTORE_ENABLED, false);
    public static final Option<Boolean> ROCKS_SYSTEM_DB_OPTIMIZE_ENABLED = createOption(PROPERTY_ROCKS_SYSTEM_DB_OPTIMIZE_ENABLED, true);

    public static final Option<Boolean> ROCKS_OVERLOAD_OPTIMIZE_THREADS = createOption(PROPERTY_ROCKS_OVERLOAD_OPTIMIZE_THREADS, false);

    /**
     * Option to DB Kernel to publish events asynchronously.
     */
    public static final Option<Boolean> EVENT_DISPATCH_ASYNC = createOption("kernel.event.dispatch.async", true);

    public static final Option<Integer> SPARQL_SERVICE_BATCH_SIZE = createOption(PROPERTY_SPARQL_SERVICE_BATCH, 1000);
    public static final Option<Boolean> ROBUST_QUERY_PLANNING = createOption(PROPERTY_ROBUST_QUERY_PLANNING, true);

    /**
     * The Long default 1000L sends property text through Long.parseLong.
     */
    public static final Option<Long> SPARQL_SERVICE_RESULT_LIMIT = createOption(DatabaseOptions.SPARQL_SERVICE_RESULT_LIMIT.getName(), 1000L);

    /**
     * Service Thread Pre-fetching
     */
    public static final Option<Integer> SERVICE_PREFETCH_THRESHOLD = createOption(DatabaseOptions.SERVICE_PREFETCH_THRESHOLD.getName(), -1);

    public static final Option<String> SPARQL_SERVICE_CREDENTIALS_PASSTHROUGH_REGEX = createOption(PROPERTY_SPARQL_SERVICE_CREDENTIALS_PASSTHROUGH_REGEX, (String) null);

    /**
     * Timeout applied to the writing side of the socket
     */
    public static final Option<String> SOCKET_WRITE_TIMEOUT = createOption("socket.write.timeout", "10h");

    public static final Option<Boolean> QUERY_ALL_CONTEXTS = createOption(PROPERTY_QUERY_ALL_GRAPHS, false);

    /**
     * If any required upgrades need to be run should they be run automatically or if they should require using the upgrade command.
     */
    public static final Option<Boolean> AUTO_UPGRADE = createOption(PROPERTY_AUTO_UPGRADE, false);

    /**
     * Location in the filesystem for the license file
     */
    public static final Option<String> LICENSE_LOCATION = createOption(PROPERTY_LICENSE_FILE, (String) null);

    /**
     * Specified the implementation for queries
     */
    public static final Option<QueryExecutors> QUERY_EXECUTOR = createOption(PROPERTY_QUERY_EXECUTOR, QueryExecutors.AUTO);

    /**
     * Enable/disable keep-alive
     */
    public static final Option<Boolean> KEEP_ALIVE_ENABLED = Option.create(PROPERTY_KEEP_ALIVE_ENABLED, true);

    /**
     * Whether initial TermIdentifier values are to be compared by identity.
     */
    public static final Option<Boolean> QUERY_TERM_EQUALITY_IDENTITY = createOption(DatabaseOptions.QUERY_EQUALITY_IDENTITY.getName(), DatabaseOptions.QUERY_EQUALITY_IDENTITY.getDefaultValue());

    /**
     * Create a new option with the specified name and default value and register it so that its value
     * is read from the configuration properties. The name of the property and option are the same.
     *
     * @param theName    the name of the option
     * @param theDefault the default value of type T
     * @return the named {@link Option}
     */
    public static <T> Option<T> createOption(String theName, T theDefault) {
        // The option is created first and then registered. put returns whatever was stored under
        // the same name before.
        Option<T> aOption = Option.create(theName, theDefault);
        Object aPrev = OPTIONS.put(theName, aOption);
        // On a duplicate name, only the later option stays in OPTIONS, so the earlier one is no
        // longer preloaded by getFromProps(EnhancedProperties). Both objects are still returned
        // and work with get.
        if (aPrev != null) {
            LOGGER.warn("Multiple configuration options defined with the same name: {}", theName);
        }
        return aOption;
    }

    /**
     * The location where the Drasator home is, used to store other information
     */
    private final File mSytemDir;

    /**
     * The properties used to store configuration options
     */
    private final EnhancedProperties mProps;

    /**
     * The configuration options, these take precedence over {@link #mProps}
     */
    private final Options mOptions;

    /**
     * Computed once in the constructor from the heap and direct-memory limits. Later property
     * updates do not recompute it.
     */
    private final MemoryConfiguration aMemConfig;

    /**
     * Create a config out of property file of system property using the provided location as the system directory
     */
    @Inject
    public DrasatorConfiguration(@Named("drasator.home") File theSystemDir) {
        // Reads the file that propsFromFile locates for the injected drasator.home directory and
        // starts from a fresh Options set, so stored properties and defaults are the only sources
        // of values.
        this(theSystemDir, propsFromFile(theSystemDir), Options.create());
    }

    /**
     * Create a config out of property file of system property using the provided location as the system directory
     */
    public DrasatorConfiguration(File theSystemDir, Options theOptions) {
        // Hands the private constructor the result of theOptions.copy(), not the caller's object.
        // Those options are overlaid on the values read from the file.
        this(theSystemDir, propsFromFile(theSystemDir), theOptions.copy());
    }

    /**
     * Create a configuration with no properties and no options
     */
    public DrasatorConfiguration() {
        this(Options.empty());
    }

    /**
     * Create a configuration with no properties and the provided options
     */
    public DrasatorConfiguration(Options theOptions) {
        // With a null system directory, updateProperty writes no file and changes only the
        // in-memory properties.
        this(null, new EnhancedProperties(), theOptions);
    }

    /**
     * Create a config using the provided properties
     */
    public DrasatorConfiguration(EnhancedProperties theProps) {
        this(null, theProps, Options.empty());
    }

    private DrasatorConfiguration(File theSystemDir, EnhancedProperties theProps, Options theOptions) {
        this.mSytemDir = theSystemDir;
        this.mProps = theProps;
        // Every registered option is first filled from the properties, defaults included. setAll
        // then overlays theOptions, so supplied options win over the file.
        this.mOptions = getFromProps(theProps).setAll(theOptions);
        // Must follow the two assignments above. initMemoryConfiguration goes through get, which
        // reads both mOptions and mProps and would throw a NullPointerException if either were
        // still null.
        this.aMemConfig = initMemoryConfiguration();

        // With the defaults both flags are true and nothing happens. Only general events off
        // combined with start/end events on triggers the correction.
        if (!mOptions.is(LOGGING_CONNECTION_EVENT_ENABLED) && mOptions.is(LOGGING_CONNECTION_START_END_EVENTS_ENABLED)) {
            LOGGER.warn("Cannot set {} when {} is not set", LOG_CONNECTION_BOUNDRY_EVENTS, LOGGING_CONNECTION_EVENT_ENABLED);
            // force the start/end to be false as it is not allowed to be true when connection logging is disabled
            mOptions.set(LOGGING_CONNECTION_START_END_EVENTS_ENABLED, false);
        }

        // The default "10g" parses to a positive byte count and leaves the strategy alone. This
        // check runs after the overlay, so it overrides even an explicitly supplied strategy.
        final long aSpillingMaxFileSizeDisable = Memory.fromReadable(mOptions.get(SPILLING_MAX_FILE_LENGTH));
        if (aSpillingMaxFileSizeDisable <= 0) {
            // a non-positive SPILLING_MAX_FILE_LENGTH disables spilling to disk, so the strategy is overridden
            LOGGER.info("Setting '{}' to '0' overrides '{}'", SPILLING_MAX_FILE_LENGTH.getName(), QUERY_MM_EXCEEDS_STRATEGY.getName());
            mOptions.set(QUERY_MM_EXCEEDS_STRATEGY, QueryMemoryExceedsStrategy.FINISH_QUERY_EXECUTION);
        }

    }

    /**
     * Update the given configuration in this config and its persistent representation.
     *
     * @param theKey   The config to be changed
     * @param theValue The new value for the config
     * @throws DrasatorException Thrown if the config is not found or is not online updatable
     */
    public synchronized void updateProperty(String theKey, String theValue) {

        // The lookup goes through MetaProperties, not OPTIONS. A key must be described there to be
        // updatable, even if an Option with that name exists.
        MetaProperty<Object> theProp = MetaProperties.get(theKey);
        if (theProp == null) {
            throw new DrasatorException("Property not found for change: " + theKey);
        }

        // Each rejection throws DrasatorException before any file or memory change: unknown key,
        // then not writable online, then not a server property.
        if (!theProp.isWritableOnline()) {
            throw new DrasatorException("Property is not updatable: " + theKey);
        }

        if (!theProp.isServer()) {
            throw new DrasatorException("Property is not a server property: " + theKey);
        }

        // A property without a TextIO skips validation, and its text is stored as given.
        TextIO<Object> aTextIO = theProp.getTextIO();
        if (aTextIO != null) {
            try {
                Object aValue = aTextIO.read(theValue);
                // This throw sits inside the try, so the catch below wraps it. The caller sees the
                // "Property value not valid" message with the null message embedded.
                if (aValue == null) {
                    throw new DrasatorException("Property cannot be set to a null value: " + theKey);
                }
            }
            catch (Exception e) {
                // e.toString() puts the exception's class name and message into the text.
                throw new DrasatorException("Property value not valid for '" + theKey + "': " + e.toString());
            }
        }

        // The file is written from a copy before mProps changes. propsToFile only logs an
        // IOException, so a failed write still lets the in-memory update below go ahead.
        if (mSytemDir != null) {
            EnhancedProperties tempProps = mProps.copy();
            tempProps.setProperty(theKey, theValue);
            propsToFile(tempProps, mSytemDir);
        }

        // If everything is ok... then we want to update the properties.
        mProps.setProperty(theKey, theValue);
        // Drops the cached option of that name so the next get parses the new text. Without this,
        // get would keep returning the value cached earlier or supplied at construction.
        clearOption(theKey);
    }

    /**
     * Create a set of configuration properties out of the given system directory
     *
     * @param theSystemDir the location of the system
     * @return the config properties
     */
    public static EnhancedProperties propsFromFile(File theSystemDir) {

        // Precedence: the system property, then the DRASATOR_PROPERTIES environment variable, then
        // drasator.properties in the system directory. propsToFile resolves the path the same way,
        // and the two must stay in step so writes land where reads come from.
        String aPropFilePath =
                System.getProperty(PROPERTY_DRASATOR_PROPERTIES_FILE,
                        System.getenv(ENV_DRASATOR_PROPERTIES_FILE));

        File aFile;

        if (aPropFilePath != null) {
            aFile = new File(aPropFilePath);
        }
        else {
            // With neither the system property nor the environment variable set, the file is
            // drasator.properties inside theSystemDir, for example /opt/sd/drasator.properties.
            aFile = new File(theSystemDir, "drasator.properties");
        }

        EnhancedProperties aProps = new EnhancedProperties();

        InputStream aStream = null;
        try {
            // A missing file is not an error. The table starts empty, apart from the mount check
            // below, and every option takes its default.
            if (aFile.exists()) {
                aStream = new FileInputStream(aFile);
                aProps.load(aStream);
            }
        }
        catch (IOException e) {
            // A read failure is only logged. Any entries loaded before the failure are kept and
            // returned.
            LOGGER.warn("Could not read Drasator configuration", e);
        }
        finally {
            try {
                // Guava's Closeables.close does nothing for a null stream, which is the case when
                // the file did not exist. With false it rethrows close failures, which are logged
                // here at debug level.
                Closeables.close(aStream, false);
            }
            catch (IOException e) {
                LOGGER.debug("Failed to close the stream which the DrasatorConfiguration was read from", e);
            }
        }
        // The mount check looks at the system directory itself, even when the properties file was
        // located through the system property or environment variable.
        if(!OS.isWindows()) {
            try {
                FileStore fileStore = Files.getFileStore(theSystemDir.toPath());
                // The comparison ignores case, so CIFS or SMB3 also match.
                if (fileStore.type().compareToIgnoreCase("cifs")==0 || fileStore.type().compareToIgnoreCase("smb3")==0) {
                    LOGGER.warn("DRASATOR_HOME resides on a cifs/SMB mount. This will perform poorly and is not recommended for production use.");
                    // A value is written only when the file left the key unset, so an explicit
                    // true survives. The key is the option's toString(), the same key getFromProps
                    // looks up.
                    Object value1= aProps.getProperty(DrasatorConfiguration.ROCKS_ENVOPTIONS_USE_MMAP_WRITES.toString());
                    if(null==value1){
                        aProps.setProperty(DrasatorConfiguration.ROCKS_ENVOPTIONS_USE_MMAP_WRITES.toString(),  String.valueOf(false));
                    }
                    Object value2= aProps.getProperty(DrasatorConfiguration.ROCKS_ENVOPTIONS_USE_HARD_LINKS.toString());
                    if(null==value2){
                        aProps.setProperty(DrasatorConfiguration.ROCKS_ENVOPTIONS_USE_HARD_LINKS.toString(), String.valueOf(false));
                    }
                }
            } catch (IOException e) {
                // If the file store cannot be queried, the properties are returned without the
                // mount adjustment.
                LOGGER.warn("Could not retrieve mount type of theSystemDir: " + theSystemDir.toString(), e);
            }
        }
        return aProps;
    }



    /**
     * Writes the properties to the Drasator properties file
     * @param theProperties the properties to write
     * @param theSystemDir the system directory holding the default properties file
     */
    private static void propsToFile(EnhancedProperties theProperties, File theSystemDir) {

        String aPropFilePath =
                System.getProperty(PROPERTY_DRASATOR_PROPERTIES_FILE,
                        System.getenv(ENV_DRASATOR_PROPERTIES_FILE));

        File aFile;

        if (aPropFilePath != null) {
            aFile = new File(aPropFilePath);
        }
        else {
            aFile = new File(theSystemDir, "drasator.properties");
        }

        OutputStream aStream = null;
        try {
            // FileOutputStream truncates the target, so the whole file is replaced by
            // theProperties. Any key missing from them disappears from disk.
            aStream = new FileOutputStream(aFile);
            theProperties.store(aStream, null);
        }
        catch (IOException e) {
            LOGGER.warn("Could not write Drasator configuration", e);
        }
        finally {
            try {
                Closeables.close(aStream, false);
            }
            catch (IOException e) {
                LOGGER.debug("Failed to close the stream which the DrasatorConfiguration was written to", e);
            }
        }
    }

    /**
     * Return the configuration options which are set in the specified props.
     *
     * @param theProps the structure that is consulted for the config values
     * @return the config options from props
     */
    public static Options getFromProps(EnhancedProperties theProps) {
        // Determine Options based on Props or Defaults
        Options aOptions = Options.create();
        // getFromProps returns the default when a property is missing, so every registered option
        // with a non-null default is set here. Options with a null default are left out unless the
        // property exists.
        for (Option aOption : OPTIONS.values()) {
            Object aValue = getFromProps(aOption, theProps);
            if (aValue != null) {
                aOptions.set(aOption, aValue);
            }
        }

        // After the loop these two list options are set again explicitly, replacing whatever the
        // loop produced for them.
        List<String> aAllowedOrigins = theProps.getPropertyAsList(PROPERTY_ALLOWED_ORIGINS);
        aOptions.set(CORS_ALLOWED_ORIGINS, (aAllowedOrigins == null || aAllowedOrigins.isEmpty())
                ? ImmutableList.of()
                : ImmutableList.copyOf(aAllowedOrigins));

        List<String> aPrometheusCidrs = theProps.getPropertyAsList(PROPERTY_PROMETHEUS_ALLOW_CIDRS);
        aOptions.set(PROMETHEUS_ALLOW_CIDRS, (aPrometheusCidrs == null || aPrometheusCidrs.isEmpty())
                ? ImmutableList.of("127.0.0.1/32")
                : ImmutableList.copyOf(aPrometheusCidrs));

        return aOptions;
    }

    /**
     * Looks the text up among the constants of the default value's class after trimming and
     * upper-casing, so "auto" becomes AUTO. On no match it logs the warning and returns theResult
     * unchanged; each caller passes it while it still holds the default.
     */
    private static <V> Object readEnum(String theOptionName, V theDefaultValue, String theValue, Object theResult) {
        Optional<V> aLookup =
                Enums.getIfPresent((Class) theDefaultValue.getClass(), theValue.trim().toUpperCase());
        if (aLookup.isPresent()) {
            theResult = aLookup.get();
        }
        else {
            logInvalidValue(theOptionName, theValue, theDefaultValue);
        }
        return theResult;
    }

    /**
     * Converts property text by the runtime type of the option's default, testing the types in the
     * order below, and the first match wins. A missing property yields the default. A null default
     * matches no instanceof test, so the text is kept as a String.
     */
    private static <V> V getFromProps(Option<V> theOption, EnhancedProperties theProps) {
        String aOptionName = theOption.toString();
        V aDefaultValue = theOption.getDefaultValue();
        String aValue = theProps.getProperty(aOptionName);
        Object aResult = aDefaultValue;

        try {
            if (aValue != null) {
                // Boolean.parseBoolean never throws. Anything other than "true", ignoring case,
                // gives false.
                if (aDefaultValue instanceof Boolean) {
                    aResult = Boolean.parseBoolean(aValue);
                }
                else if (aDefaultValue instanceof Integer) {
                    // Text such as "12k" throws NumberFormatException here or in the Long branch.
                    // The catch turns it into a warning and the default.
                    aResult = Integer.parseInt(aValue);
                }
                else if (aDefaultValue instanceof Long) {
                    aResult = Long.parseLong(aValue);
                }
                else if (aDefaultValue instanceof Float) {
                    aResult = Float.parseFloat(aValue);
                }
                else if (aDefaultValue instanceof Double) {
                    aResult = Double.parseDouble(aValue);
                }
                else if (aDefaultValue instanceof Duration) {
                    aResult = Duration.valueOf(aValue);
                }
                else if (aDefaultValue instanceof PredefinedMemoryRatio) {
                    // Text before the first '{' names the mode, and the rest is JSON.
                    // "DEFAULT{...}" splits into DEFAULT and "{...}"; without a brace, the whole
                    // text is the mode name.
                    int aCurveBrackedIndex = aValue.indexOf('{');
                    if (aCurveBrackedIndex < 0) {
                        aResult = readEnum(aOptionName, aDefaultValue, aValue, aResult);
                    }
                    else {
                        String aMemoryMode = aValue.substring(0, aCurveBrackedIndex);
                        PredefinedMemoryRatio aRatio = (PredefinedMemoryRatio) readEnum(aOptionName, aDefaultValue, aMemoryMode, aResult);
                        String aRatiosJson = aValue.substring(aCurveBrackedIndex);
                        Type aTypeOfHashMap = new TypeToken<HashMap<String, Object>>() {
                        }.getType();
                        // Gson fills a HashMap<String, Object>, so JSON numbers arrive as Double
                        // values. Malformed JSON throws, and the catch falls back to the default.
                        Map<String, Object> aJsonMap = (Map<String, Object>) new Gson().fromJson(aRatiosJson, aTypeOfHashMap);
                        // setRatios acts on the enum constant itself. Enum constants are single
                        // JVM-wide instances, so these ratios are seen wherever that constant is
                        // used. If the mode name is unknown, the ratios land on the default
                        // constant.
                        aRatio.setRatios(aJsonMap);
                        aResult = aRatio;
                    }
                }
                else if (aDefaultValue instanceof Enum) {
                    aResult = readEnum(aOptionName, aDefaultValue, aValue, aResult);
                }
                else if (aDefaultValue instanceof File) {
                    aResult = new File(aValue);
                }
                else if (aDefaultValue instanceof List) {
                    // The list comes from getPropertyAsList rather than aValue, so splitting the
                    // text is left to EnhancedProperties. A null or empty result gives an empty
                    // list.
                    List<String> propList = theProps.getPropertyAsList(aOptionName);
                    aResult = (propList == null || propList.isEmpty())
                            ? ImmutableList.of()
                            : ImmutableList.copyOf(propList);
                }
                else {
                    // Any other default type, including a null default, keeps the raw text.
                    aResult = aValue;
                }
            }
            return (V) aResult;
        }
        catch (Exception e) {
            // Both an info line with the stack trace and the warning from logInvalidValue are
            // written. The caller never sees the exception.
            LOGGER.info("Exception thrown while reading property: " + aOptionName, e);
            logInvalidValue(aOptionName, aValue, aDefaultValue);
            return aDefaultValue;
        }
    }

    /**
     * Clear a single option from the internal set
     *
     * @param aKey the name of the option to clear
     */
    @SuppressWarnings("unchecked")
    private synchronized void clearOption(String aKey) {
        // Matches by name rather than by object, so the string key given to updateProperty is
        // enough. Only the first match is removed.
        for (Option<Object> aOption : mOptions) {
            if (aOption.getName().equals(aKey)) {
                mOptions.remove(aOption);
                break;
            }
        }
    }

    private static void logInvalidValue(String theOption, Object theValue, Object theDefaultValue) {
        LOGGER.warn("Ignoring invalid setting {}={} in Drasator configuration and using the default value {}", theOption,
                theValue, theDefaultValue);
    }

    /**
     * Works as a read-through cache: a miss parses the property, or yields the default, and stores
     * it in mOptions. Later calls return that value even if mProps changes, until clearOption
     * drops it. The method shares this instance's lock with updateProperty.
     */
    @Override
    public synchronized <V> V get(Option<V> theOption) {
        V aValue;
        if (mOptions.contains(theOption)) {
            aValue = mOptions.get(theOption);
        }
        else {
            aValue = getFromProps(theOption, mProps);
            mOptions.set(theOption, aValue);
        }
        return aValue;
    }

    /**
     * Unlike get, this reads without caching. It answers true whenever the cached value, parsed
     * value or default is non-null, so QUERY_TIMEOUT counts as present with no property set, but
     * BACKUP_LOCATION only when set.
     */
    @SuppressWarnings("unchecked")
    public synchronized boolean contains(Option<?> theOption) {
        final Object o;
        if (mOptions.contains(theOption)) {
            o = mOptions.get(theOption);
        }
        else {
            o = getFromProps(theOption, mProps);
        }

        return o != null;
    }

    /**
     * Looks at the raw properties only. Options supplied at construction, or forced by the
     * constructor's corrections, are invisible here.
     */
    public boolean containsProperty(String theKey) {
        return mProps.containsKey(theKey);
    }

    /**
     * Returns the unparsed text, and no option default applies.
     */
    public String getProperty(String theKey) {
        return mProps.getProperty(theKey);
    }

    /**
     * Starts from the cached options and adds every property key not yet cached. It uses the
     * registered option when the key is known and otherwise a new Option named after the key.
     * mOptions itself is not changed.
     */
    public synchronized Options asOptions() {
        Options aOpts = Options.create();

        aOpts.setAll(mOptions);

        mProps.keySet()
                .stream()
                .map(Object::toString)
                .filter(theName -> !mOptions.contains(Option.create(theName)))
                .map(o -> OPTIONS.getOrDefault(o, Option.create(o)))
                .forEach(theOpt -> aOpts.set(theOpt, getFromProps(theOpt, mProps)));

        return aOpts;
    }

    /**
     * Property text is the base. Every non-null cached option overwrites its key with
     * value.toString(), so supplied or corrected values win over the file; options never read keep
     * the file's text.
     */
    public synchronized EnhancedProperties asProperties() {
        EnhancedProperties aProps = mProps.copy();
        for (Option<?> aOpt : mOptions) {
            Object aValue = mOptions.get(aOpt);
            if (aValue != null) {
                aProps.put(aOpt.toString(), aValue.toString());
            }
        }

        return aProps;
    }

    public static File getDirectory(File theHome, String theFile) {
        // Replaces the placeholder with the absolute home path. For example, with home /opt/sd,
        // "${DRASATOR_HOME}/bk" gives /opt/sd/bk.
        final String aPath = theFile.replace("${DRASATOR_HOME}", theHome.getAbsolutePath());
        // With no placeholder the name is resolved under home, so ".backup" gives /opt/sd/.backup.
        // An absolute name is kept as given.
        File aPathFile = new File(aPath);
        if (aPathFile.isAbsolute()) {
            return aPathFile;
        } else {
            // This branch uses theFile rather than aPath. The two differ only when a placeholder
            // was replaced, and with an absolute home that makes aPath absolute and returns above.
            return new File(theHome, theFile);
        }
    }

    /**
     * BACKUP_LOCATION wins when set and is returned as given. Otherwise BACKUP_DIR, ".backup" by
     * default, is resolved under theHome and turned into a file: URI such as
     * file:/opt/sd/.backup/, where File.toURI adds the trailing slash only if the directory
     * exists.
     */
    public String getBackupLocation(File theHome) {
        String backupLocation = get(BACKUP_LOCATION);
        if (backupLocation == null) {
            final File aLocation = getDirectory(theHome, get(BACKUP_DIR));
            backupLocation = aLocation.toURI().toString();
        }
        return backupLocation;
    }

    public MemoryConfiguration getMemoryConfiguration() {
        return aMemConfig;
    }

    /**
     * Runs from the constructor through get, so MEMORY_MODE and the two reserve options become
     * cached in mOptions here.
     */
    private MemoryConfiguration initMemoryConfiguration() {
        PredefinedMemoryRatio aMode = get(MEMORY_MODE);

        long aHeapMax = MemoryInfo.getHeapMemMax();
        // The default heap reserve is 60% of the maximum heap. With a 10 GiB heap, 6 GiB is
        // reserved and 4 GiB goes to the mode.
        long aHeapReserved = readMemorySize(RESERVED_HEAP_SIZE, (long) (.6 * aHeapMax));
        long aHeapAvail = aHeapMax - aHeapReserved;

        long aNativeMax = MemoryInfo.getDirectMemMax();
        // The default native reserve is one twentieth of direct memory, clamped between 256 MiB
        // and 2 GiB. 8 GiB gives about 410 MiB, 2 GiB gives 256 MiB and 100 GiB gives 2 GiB.
        long aNativeReserved = readMemorySize(RESERVED_NATIVE_SIZE, Math.max(Math.min(aNativeMax / 20, 2048L * 1048576), 256 * 1048576));
        long aNativeAvail = aNativeMax - aNativeReserved;

        // withAvailableMemory takes the native amount first and the heap amount second.
        MemoryConfiguration aMemMode = aMode.withAvailableMemory(aNativeAvail, aHeapAvail);

        // The per-component lines are built only when debug logging is on.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Heap Max {} Reserved {}", Memory.readable(aHeapMax), Memory.readable(aHeapReserved));
            for (MemoryConfiguration.HeapComponent aComponent : MemoryConfiguration.HeapComponent.values()) {
                LOGGER.debug("\t{}: {}", aComponent, Memory.readable(aMemMode.getMemory(aComponent)));
            }

            LOGGER.debug("Native Max {} Reserved {}", Memory.readable(aNativeMax), Memory.readable(aNativeReserved));
            for (MemoryConfiguration.NativeComponent aComponent : MemoryConfiguration.NativeComponent.values()) {
                LOGGER.debug("\t{}: {}", aComponent, Memory.readable(aMemMode.getMemory(aComponent)));
            }
        }

        return aMemMode;
    }

    /**
     * Null keeps the computed default quietly. Text that Memory.fromReadable rejects is logged and
     * replaced by the default, so a bad reserve never stops construction.
     */
    private long readMemorySize(Option<String> theProperty, long theDefault) {
        String theSize = get(theProperty);
        if (theSize != null) {
            try {
                return Memory.fromReadable(theSize);
            }
            catch (Exception e) {
                LOGGER.warn("Incorrect pool size settings {}, using the default value {}", theSize, theDefault);
                return theDefault;
            }
        }
        else {
            return theDefault;
        }
    }
}
