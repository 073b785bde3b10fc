/*
 * Declares the backup and restore settings as Option constants with defaults, each keyed by a
 * private property name such as "backup.url". Backups.setBackupLocationOptions reads BACKUP_URL
 * and then writes the scheme, plus either the file backup directory or the S3 host, port, region,
 * bucket, path and credentials. It also fills BACKUP_NODE_ID when that is empty. Renaming a
 * PROPERTY_ string changes the key that callers must use.
 */
package com.selrobex.drasator.util.backup;

import com.selrobex.common.base.Option;
import com.selrobex.drasator.index.IndexOrder;

public class BackupOptions {

    public static final Option<IndexOrder> INDEX_ORDER = Option.create("index", IndexOrder.SPOC);
    public static final Option<Boolean> REPAIR = Option.create("repair", false);
    public static final Option<Boolean> PARTIAL = Option.create("partial", false);
    // Id of the backup/restore process
    public static final Option<String> PROCESS_ID = Option.create("process_id", "");

    // The format to set the backup timestamp
    public static final String BACKUP_TIMESTAMP_FORMAT = "yyyy-MM-dd_HH.mm";

    private static final String PROPERTY_BACKUP_TIMESTAMP = "backup.timestamp";
    public static final Option<String> BACKUP_TIMESTAMP =
        Option.create(PROPERTY_BACKUP_TIMESTAMP, "");

    private static final String PROPERTY_BACKUP_URL = "backup.url";
    /**
     * Read first by setBackupLocationOptions; when null or empty, the property passed to that
     * method is used as the location instead.
     */
    public static final Option<String> BACKUP_URL =
        Option.create(PROPERTY_BACKUP_URL, "");

    private static final String PROPERTY_BACKUP_NODE_ID = "backup.node.id";
    /**
     * If this is left empty, it is set for S3 locations from the member id found under
     * BACKUP_FILE_DIR_HOME; a value that is already set is kept.
     */
    public static final Option<String> BACKUP_NODE_ID =
        Option.create(PROPERTY_BACKUP_NODE_ID, "");

    private static final String PROPERTY_BACKUP_SCHEME = "backup.scheme";
    /**
     * Written by setBackupLocationOptions as "S3" when the S3 scheme matches ignoring case, or as
     * "file" for a location with no scheme or a file scheme.
     */
    public static final Option<String> BACKUP_SCHEME =
        Option.create(PROPERTY_BACKUP_SCHEME, "");

    private static final String PROPERTY_BACKUP_KEEP_LAST_NUMBER_BACKUPS = "backup.keep.last.number.backups";
    public static final Option<Integer> BACKUP_KEEP_LAST_NUMBER_BACKUPS =
        Option.create(PROPERTY_BACKUP_KEEP_LAST_NUMBER_BACKUPS, 2);

    private static final String PROPERTY_BACKUP_RESTORE_ID = "backup.restore.id";
    public static final Option<Integer> BACKUP_RESTORE_ID =
        Option.create(PROPERTY_BACKUP_RESTORE_ID, -1);

    private static final String PROPERTY_BACKUP_FILE_DIR_HOME = "backup.file.dir.home";
    public static final Option<String> BACKUP_FILE_DIR_HOME =
        Option.create(PROPERTY_BACKUP_FILE_DIR_HOME, "");
 
    private static final String PROPERTY_BACKUP_FILE_DIR_DATA = "backup.file.dir.data";
    public static final Option<String> BACKUP_FILE_DIR_DATA =
        Option.create(PROPERTY_BACKUP_FILE_DIR_DATA, "");

    private static final String PROPERTY_BACKUP_FILE_DIR_BACKUP = "backup.file.dir.backup";
    /**
     * Set to the URI path of a file location; on Windows, a drive path such as C:\data or a \\
     * network path is first turned into a file URI.
     */
    public static final Option<String> BACKUP_FILE_DIR_BACKUP =
        Option.create(PROPERTY_BACKUP_FILE_DIR_BACKUP, "");

    private static final String PROPERTY_BACKUP_ROCKS_BACKUP_ID = "backup.rocks.backup.id";
    public static final Option<Integer> BACKUP_ROCKS_BACKUP_ID = Option.create(PROPERTY_BACKUP_ROCKS_BACKUP_ID, 0);

    private static final String PROPERTY_BACKUP_OPERATION = "backup.operation";
    public static final Option<String> BACKUP_OPERATION =
        Option.create(PROPERTY_BACKUP_OPERATION, "");

    private static final String PROPERTY_BACKUP_AWS_HOST = "backup.aws.host";
    /**
     * Overwritten only when the S3 location gives a non-blank hostname.
     */
    public static final Option<String> BACKUP_AWS_HOST =
        Option.create(PROPERTY_BACKUP_AWS_HOST, "");

    private static final String PROPERTY_BACKUP_AWS_PORT = "backup.aws.port";
    /**
     * Replaced only by a positive parsed port, so when the parsed port is zero or negative the
     * default of 443 stays.
     */
    public static final Option<Integer> BACKUP_AWS_PORT =
        Option.create(PROPERTY_BACKUP_AWS_PORT, 443);

    private static final String PROPERTY_BACKUP_AWS_REGION = "backup.aws.region";
    /**
     * Region, bucket, path and both keys are copied from the S3 location on every S3 call,
     * whatever the parsed value is.
     */
    public static final Option<String> BACKUP_AWS_REGION =
        Option.create(PROPERTY_BACKUP_AWS_REGION, "");

    private static final String PROPERTY_BACKUP_AWS_BUCKET = "backup.aws.bucket";
    public static final Option<String> BACKUP_AWS_BUCKET =
        Option.create(PROPERTY_BACKUP_AWS_BUCKET, "");

    private static final String PROPERTY_BACKUP_AWS_PATH = "backup.aws.path";
    public static final Option<String> BACKUP_AWS_PATH =
        Option.create(PROPERTY_BACKUP_AWS_PATH, "");
    
    private static final String PROPERTY_BACKUP_AWS_ACCESS_KEY_ID = "backup.aws.access.key.id";
    public static final Option<String> BACKUP_AWS_ACCESS_KEY_ID =
        Option.create(PROPERTY_BACKUP_AWS_ACCESS_KEY_ID, "");

    private static final String PROPERTY_BACKUP_AWS_SECRET_ACCESS_KEY = "backup.aws.secret.access.key";
    public static final Option<String> BACKUP_AWS_SECRET_ACCESS_KEY =
        Option.create(PROPERTY_BACKUP_AWS_SECRET_ACCESS_KEY, "");
}
