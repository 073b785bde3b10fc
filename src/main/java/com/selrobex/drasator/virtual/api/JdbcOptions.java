package com.selrobex.drasator.virtual.api;

import com.selrobex.common.base.Pair;

import java.util.Map;
import java.util.Properties;

/**
 * Contains options related to the JDBC components of sql virtual graphs that are not dependent on the individual
 * implementations of DataSourceManager.
 */
public class JdbcOptions {
    public static final String JDBC_URL = "jdbc.url";
    public static final String JDBC_USERNAME = "jdbc.username";
    public static final String JDBC_PASSWORD = "jdbc.password";
    public static final String JDBC_DRIVER = "jdbc.driver";
    public static final String JDBC_PASSTHROUGH = "jdbc.passthrough";
    public static final String JDBC_PASSTHROUGH_SCOPE = "jdbc.passthrough.scope";
    public static final String JDBC_PASSTHROUGH_OAUTH = "OAUTH";
    public static final String PASSTHROUGH_PREFIX = "passthrough.";
    public static final String PASSTHROUGH_ACCESS_TOKEN = "ACCESS_TOKEN";
    public static final String SQL_DIALECT = "sql.dialect";
    /**
     * <p>
     * The name of the default catalog to use in R2RML mappings being used in sql virtual graphs.<br>
     * This is "catalog" in catalog.schema.table.
     * </p>
     */
    public static final String SQL_DEFAULT_CATALOG = "sql.default.catalog";
    /**
     * <p>
     * The set of catalogs to use in validation of R2RML mappings being used in sql virtual graphs.
     * This is "catalog" in catalog.schema.table.
     * The value is a comma-separated list of catalogs. "*" can be used as a wildcard to indicate "all catalogs".
     * </p>
     */
    public static final String SQL_CATALOGS = "sql.catalogs";
    /**
     * <p>
     * The name of the default schema to use in R2RML mappings being used in sql virtual graphs.
     * This is "schema" in catalog.schema.table.
     * </p>
     */
    public static final String SQL_DEFAULT_SCHEMA = "sql.default.schema";
    /**
     * <p>
     * The set of schemas to use in validation of R2RML mappings being used in sql virtual graphs.
     * This is "schema" in catalog.schema.table.
     * The value is a comma-separated list of schemas. "*" can be used as a wildcard to indicate "all schemas".
     * </p>
     */
    public static final String SQL_SCHEMAS = "sql.schemas";
    public static final String SQL_WILDCARD = "*";
    public static final String SQL_SKIP_VALIDATION = "sql.skip.validation";
    public static final String JDBC_STATEMENT_FETCH_SIZE = "jdbc.statement.fetch.size";


    /**
     * Get options for this driver.  Options prefixed with {@code ext.} and then string replace the first occurrence
     * with {@code ""}.
     *
     * @param dsOptions the options.
     * @return the driver options
     */
    public static Properties getDriverProperties(final Map<?, ?> dsOptions) {
        // Keys must be Strings, or the cast throws. Only "ext." keys are kept, with the prefix
        // removed once ("ext.foo" becomes "foo"). Values are copied unchanged.
        final Properties driverOptions = new Properties();
        dsOptions.entrySet()
                .stream()
                .map(Pair.fromMapEntry())
                .map(Pair.liftOverFirst(String.class::cast))
                .filter(p -> p.first.startsWith("ext."))
                .map(Pair.liftOverFirst(x -> x.replaceFirst("^ext\\.","")))
                .forEach(Pair.pairBiConsumer(driverOptions::put));

        // Requires jdbc.url to be present as a String, or this throws. It is lowercased, so the
        // scheme match ignores case.
        String url = ((String) dsOptions.get(JdbcOptions.JDBC_URL)).toLowerCase();
        // Set after copying the ext. options, so for these URLs it replaces any user-supplied
        // ext.UserAgentEntry.
        if (url.startsWith("jdbc:spark://")) {
            driverOptions.setProperty("UserAgentEntry", "Drasator/11.1.0 (Simba)");
        } else if (url.startsWith("jdbc:databricks://")) {
            driverOptions.setProperty("UserAgentEntry", "Drasator/11.1.0 (Databricks)");
        }

        return driverOptions;
    }

    public static boolean isSkipValidation(Properties options) {
        // True only for "true" in any case. Missing or other values give false.
        return Boolean.parseBoolean(options.getProperty(SQL_SKIP_VALIDATION));
    }

    /**
     * Returns the given option name prefixed with {@link #PASSTHROUGH_PREFIX}.
     */
    public static String passthroughOption(String optionName) {
        // For example, "ACCESS_TOKEN" becomes "passthrough.ACCESS_TOKEN".
        return PASSTHROUGH_PREFIX + optionName;
    }
}
