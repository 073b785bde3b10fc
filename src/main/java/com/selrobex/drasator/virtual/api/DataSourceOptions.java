package com.selrobex.drasator.virtual.api;

import com.selrobex.common.base.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains options related to the datasource and virtual graphs that are not dependent on the individual implementations
 * of DataSourceManager.
 */
public class DataSourceOptions {

    /**
     * Logs only at debug level, so a bad batch.size value is quietly replaced by the default.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DataSourceOptions.class);
    /**
     * VG Options
     */
    public static final int DEFAULT_RESULT_LIMIT = 101_000;
    public static final int DEFAULT_BATCH_SIZE = 100;
    public static final String DATA_SOURCE_QUERY_RESULT_LIMIT = "data.source.query.result.limit";
    /**
     * Unique key sets option for sql virtual graphs.
     *
     * The unique key sets option consists of parenthesized, comma separated lists of unquoted sql identifiers
     * (case-sensitive) that may be qualified by a table identifier.
     *
     * The sql identifiers may be unqualified if there is a single table being referenced (single-table case). Otherwise,
     * the identifiers must be qualified by the table being referenced (multi-table case). By default the qualifier is
     * everything before the last dot; so, things like catalog.schema.table.column are also allowed.
     *
     * A unique key set specifies a set of columns that can be used to construct an IRI template. All columns of one
     * set must reference the same table, and the same set may not be given twice for a table.
     */
    public static final String UNIQUE_KEY_SETS = "unique.key.sets";
    /**
     * The size of the batches of SQL rows.
     */
    public static final String BATCH_SIZE = "batch.size";

    /**
     * Secrets manager options
     */
    public static final String SECRETS_MANAGER = "secrets.manager";
    public static final String SECRETS_KEY = "secrets.key";
    public static final String SECRETS_VERSION = "secrets.version";
    public static final String SECRETS_AWS_REGION = "secrets.aws.manager";
    public static final String SECRETS_AWS_SECRET_KEY = "secrets.aws.secret.key";
    public static final String SECRETS_AWS_ACCESS_KEY = "secrets.aws.access.key";
    public static final String SECRETS_GOOGLE_PROJECT_ID = "secrets.google.project.id";
    public static final String SECRETS_GOOGLE_KEY = "secrets.google.key";
    public static final String SECRETS_AZURE_URL = "secrets.azure.url";
    public static final String SECRETS_AZURE_TENANT_ID = "secrets.azure.tenant.id";
    public static final String SECRETS_AZURE_CLIENT_ID = "secrets.azure.client.id";
    public static final String SECRETS_AZURE_CLIENT_SECRET = "secrets.azure.client.secret";
    public static final String SECRETS_HASHICORP_VAULT_URL = "secrets.hashicorp.vault.url";
    public static final String SECRETS_HASHICORP_VAULT_TOKEN = "secrets.hashicorp.vault.token";


    /**
     * Returns null when unique.key.sets is absent, and an empty map when it is the empty string.
     * Unqualified columns are grouped under the table name "".
     */
    public static Map<String, Set<Set<String>>> getUniqueKeySets(Properties options) {
        String uniqueKeySets = options.getProperty(UNIQUE_KEY_SETS);
        return UniqueKeysParser.parseUniqueKeys(uniqueKeySets);
    }

    /**
     * See {@link UniqueKeysParser#parseUniqueKeys(String, Function)}
     */
    public static Map<String, Set<Set<String>>> getUniqueKeySets(Properties options,
                                                                 Function<String, Pair<String, String>> splitTableColumn) {
        String uniqueKeySets = options.getProperty(UNIQUE_KEY_SETS);
        return UniqueKeysParser.parseUniqueKeys(uniqueKeySets, splitTableColumn);
    }

    /**
     * Negative values become 0, a missing value gives DEFAULT_BATCH_SIZE, and any value that does
     * not parse as an int falls back to DEFAULT_BATCH_SIZE.
     */
    public static int getBatchSize(Properties options) {
        try {
            String batchSizeProperty = options.getProperty(BATCH_SIZE);

            return batchSizeProperty != null
                    ? Math.max(0, Integer.parseInt(batchSizeProperty))
                    : DEFAULT_BATCH_SIZE;
        } catch (Exception theException) {
            LOGGER.debug("Invalid batch size option value \n {}. Using " +
                            "default batch size instead.",
                    options.getProperty(DataSourceOptions.BATCH_SIZE));
        }
        return DataSourceOptions.DEFAULT_BATCH_SIZE;
    }

    private static class UniqueKeysParser {

        /**
         * The reluctant group stops at the first ')', so nested parentheses are not supported. A
         * trailing comma after a list is optional, so "(a)(b)" and "(a), (b)" parse the same way.
         */
        private static final Pattern LISTS_PATTERN = Pattern.compile("\\s*\\((.*?)\\)(\\s*,)?");

        private static Map<String, Set<Set<String>>> parseUniqueKeys(String listOfKeySets) {
            return parseUniqueKeys(listOfKeySets,
                    s -> {
                        // Splits at the last dot, so "cat.schema.tbl.col" becomes
                        // ("cat.schema.tbl", "col") and "col" becomes ("", "col").
                        return s.contains(".")
                                ? Pair.create(s.substring(0, s.lastIndexOf('.')),
                                s.substring(s.lastIndexOf('.') + 1))
                                : Pair.create("", s);
                    });
        }

        /**
         * @param splitTableColumn Split a qualified column into a table-column
         * @return A map from each table to a list of unique key sets (represented as sets of strings).
        */
        private static Map<String, Set<Set<String>>> parseUniqueKeys(String listOfKeySets,
                                                                     Function<String, Pair<String, String>> splitTableColumn) {
            if (listOfKeySets == null) {
                return null;
            }
            List<List<String>> parsedSets = parseSets(listOfKeySets);
            Map<String, Set<Set<String>>> keySetsByTable = new HashMap<>();
            parsedSets.stream()
                    .map(qualifiedKeys -> parseIntoTableKeySetPair(qualifiedKeys, splitTableColumn))
                    .forEach(pair -> addToKeySetsByTable(keySetsByTable, pair));

            return keySetsByTable;
        }

        private static List<List<String>> parseSets(String s) {
            List<List<String>> lists = new ArrayList<>();
            Matcher matcher = LISTS_PATTERN.matcher(s);
            // Every match consumes at least "()", so start always moves forward and the loop ends.
            for (int start = 0; start < s.length(); start = matcher.end()) {
                // find(start) alone could skip ahead over garbage. Requiring the match to begin
                // exactly at start makes the lists contiguous, so "(a) x (b)" is rejected.
                // Whitespace after the last ')' does not match and also throws.
                if (matcher.find(start) && matcher.start() == start) {
                    String list = matcher.group(1);
                    // Only whitespace around commas is trimmed. "(t.a, t.b)" gives ["t.a", "t.b"],
                    // "( a)" keeps " a", and "()" gives a single empty column name.
                    lists.add(Arrays.asList(list.split("\\s*,\\s*")));
                } else {
                    throw new IllegalArgumentException(
                            "Expecting start of new list at offset " + start +
                                    ". Actual: " + s.substring(start));
                }
            }
            return lists;
        }

        /**
         * @param qualifiedKeys Sets of column qualified by their tables, each of which is a unique key set
         * @param splitTableColumn Used to split a qualified column into a (table, column) pair.
         * @return The (table, key set) pair ({@code (table, {key-1, key-2, ...})}) obtained from {@code qualifiedKeys}
         */
        private static Pair<String, Set<String>> parseIntoTableKeySetPair(
                List<String> qualifiedKeys,
                Function<String, Pair<String, String>> splitTableColumn) {

            // Never empty, because split returns at least one element. Mixing qualified and
            // unqualified columns yields two groups and is rejected below.
            Map<String, List<Pair<String, String>>> grouped = qualifiedKeys.stream()
                    .map(splitTableColumn)
                    .collect(Collectors.groupingBy(Pair::first));

            if (grouped.size() > 1) {
                throw new IllegalArgumentException(
                        "Only one table can be referenced per key set. Found: " + qualifiedKeys);
            }

            String table = grouped.keySet().iterator().next();
            // Repeated columns within one set collapse here.
            Set<String> keySet = grouped.get(table).stream()
                    .map(Pair::second)
                    .collect(Collectors.toSet());

            return Pair.create(table, keySet);
        }

        /**
         * Modifies {@code keySetsByTable} by adding {@code tableKeySetsPair} to the the {@link Set<Set<String>>} value
         * associated to the table key in {@code keySetsByTable}
         */
        private static void addToKeySetsByTable(Map<String, Set<Set<String>>> keySetsByTable,
                                                Pair<String, Set<String>> tableKeySetPair) {
            Set<Set<String>> keySets = keySetsByTable.computeIfAbsent(tableKeySetPair.first(),
                    k -> new LinkedHashSet<>());

            Set<String> keySet = tableKeySetPair.second();
            // Sets are compared by content, so (t.a, t.b) and (t.b, t.a) count as duplicates. Per
            // table, sets keep their insertion order.
            if (!keySets.add(keySet)) {
                throw new IllegalArgumentException("Duplicate unique key set: " + keySet);
            }
        }
    }
}
