/*
 * Declares the configuration keys and defaults for the audit, access and slow-query logs as Option
 * constants, plus the plain string values some of those options take. Each log has an enabled
 * flag, a message format option and a flush flag. Audit and access also have a file option, while
 * rotation type and limit exist only under audit keys. All three logs are disabled by default, and
 * only the slow-query log flushes by default. The slow-query threshold is a duration string
 * defaulting to "1m", and the rotation limit is a size string defaulting to "10MB".
 */
package com.selrobex.drasator.logging;

import com.selrobex.common.base.Option;

/**
 * Various options which control logging.
 */
public final class LogOptions {
    /**
     * Values for the logging.*.type options. Every type option defaults to the text value.
     */
    public static final String LOG_FORMAT_TEXT  = "text";
    public static final String LOG_FORMAT_BINARY = "binary";
    public static final String LOG_FORMAT_JSON = "json";

    /**
     * Default file names. The audit and access defaults back the logging.audit.file and
     * logging.access.file options.
     */
    public static final String DEFAULT_AUDIT_FILE  = "audit.log";
    public static final String DEFAULT_ACCESS_FILE = "access.log";
    public static final String DEFAULT_SLOW_QUERY_FILE = "slow_query.log";

    /**
     * Plain output name kept alongside the file names.
     */
    public static final String CONSOLE_OUTPUT      = "console";

    /**
     * Default of logging.audit.rotation.type. Size-based rotation pairs with the size string in
     * logging.audit.rotation.limit.
     */
    public static final String ROTATION_SIZE = "size";

    /**
     * Whether or not audit logging is enabled
     */
    public static final Option<Boolean> LOG_AUDIT = Option.create("logging.audit.enabled", false);

    /**
     * Whether access logging is enabled.
     */
    public static final Option<Boolean> LOG_ACCESS = Option.create("logging.access.enabled", false);

    /**
     * Whether slow query logging is enabled.
     */
    public static final Option<Boolean> LOG_SLOW_QUERY = Option.create("logging.slow_query.enabled", false);

    /**
     * The type of audit log messages to write {@code String}
     * <p>
     * Defaults to {@value #LOG_FORMAT_TEXT}
     * </p>
     * 
     * @see #LOG_FORMAT_TEXT
     * @see #LOG_FORMAT_BINARY
     */
    public static final Option<String> LOG_AUDIT_TYPE = Option.create("logging.audit.type", LOG_FORMAT_TEXT);

    /**
     * The type of access log messages to write. {@code String}
     * <p>
     * Defaults to {@value #LOG_FORMAT_TEXT}.
     * </p>
     * 
     * @see #LOG_FORMAT_TEXT
     * @see #LOG_FORMAT_BINARY
     */
    public static final Option<String> LOG_ACCESS_TYPE = Option.create("logging.access.type", LOG_FORMAT_TEXT);

    /**
     * The type of slow query log messages to write. {@code String}
     * <p>
     * Defaults to {@value #LOG_FORMAT_TEXT}.
     * </p>
     *
     * @see #LOG_FORMAT_TEXT
     * @see #LOG_FORMAT_BINARY
     */
    public static final Option<String> LOG_SLOW_QUERY_TYPE = Option.create("logging.slow_query.type", LOG_FORMAT_TEXT);

    /**
     * The file which audit log messages should be sent. {@code String}
     * <p>
     * Defaults to {@value #DEFAULT_AUDIT_FILE}.
     * </p>
     */
    public static final Option<String> LOG_AUDIT_FILE = Option.create("logging.audit.file", DEFAULT_AUDIT_FILE);

    /**
     * The file which access log messages should be sent. {@code String}
     * <p>
     * Defaults to {@value #DEFAULT_ACCESS_FILE}.
     * </p>
     */
    public static final Option<String> LOG_ACCESS_FILE = Option.create("logging.access.file", DEFAULT_ACCESS_FILE);

    /**
     * The way in which the files should be rotated. {@code String}
     * <p>
     * Defaults to {@value #ROTATION_SIZE}.
     * </p>
     */
    public static final Option<String> LOG_AUDIT_ROTATION_TYPE = Option.create("logging.audit.rotation.type", ROTATION_SIZE);

    /**
     * The limit at which a log file should be rotated: a size such as {@code 10MB}. {@code String}
     * <p>
     * Defaults to 10MB.
     * </p>
     */
    public static final Option<String> LOG_AUDIT_ROTATION_LIMIT = Option.create("logging.audit.rotation.limit", "10MB");

    /**
     * The threshold time for a query checked for slow query logging {@code String}
     * <p>
     * Defaults to 1min.
     * </p>
     */
    public static final Option<String> LOG_SLOW_QUERY_TIMEOUT = Option.create("logging.slow_query.time", "1m");

    /**
     * Whether or not the audit log should be immediately flushed to disk.
     */
    public static final Option<Boolean> LOG_AUDIT_FLUSH = Option.create("logging.audit.flush", false);

    /**
     * Whether or not the access log should be immediately flushed to disk.
     */
    public static final Option<Boolean> LOG_ACCESS_FLUSH = Option.create("logging.access.flush", false);

    /**
     * Whether or not the slow query log should be immediately flushed to disk.
     */
    public static final Option<Boolean> LOG_SLOW_QUERY_FLUSH = Option.create("logging.slow_query.flush", true);
}
