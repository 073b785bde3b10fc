package com.selrobex.drasator.virtual.api;

import com.selrobex.common.base.PropertiesBuilder;
import com.selrobex.drasator.metadata.TextIO;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Values;
import com.drasator.stark.impl.NamespacesImpl;

import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

/**
 * Options for Virtual Graphs, loaded from the options string.
 */
public abstract class VirtualGraphOptions {

    /** Base name */
    public static final String BASE_URI = "base";

    /** Namespaces mapping: prefix -> namespace URI */
    public static final String NAMESPACES = "namespaces";

    /** Including the specified comma separated set of table names into the default mappings. */
    public static final String DEFAULT_MAPPING_INCLUDE_TABLES = "default.mapping.include.tables";

    /** Excluding the specified comma separated set of table names into the default mappings. */
    public static final String DEFAULT_MAPPING_EXCLUDE_TABLES = "default.mapping.exclude.tables";

    /** For CSV data sources, specifies the separator character. */
    public static final String CSV_SEPARATOR = "csv.separator";

    /** For CSV data sources, specifies the quote character. */
    public static final String CSV_QUOTE = "csv.quote";

    /** For CSV data sources, escape character used if not the same as the value of {@link #CSV_QUOTE}. */
    public static final String CSV_ESCAPE = "csv.escape";

    /** For CSV data sources, specifies if the CSV has a header. */
    public static final String CSV_HEADER = "csv.header";

    /** For CSV data sources, specifies if an empty record (i.e. a line without any content) is to be ignored. */
    public static final String CSV_SKIP_EMPTY = "csv.skip.empty";

    /** For CSV data sources, the name of the function to be used to generate IRIs for subject terms. */
    public static final String CSV_HASH_FUNCTION = "csv.hash.function";

    /** For CSV data sources, if defined, specifies a fixed subject class for all subjects */
    public static final String CSV_CLASS = "csv.class";

    /** Specifies if a percent encoding function should be generated when there is no CAST for varchar columns. */
    public static final String PERCENT_ENCODE = "percent.encode";

    /**
     * Specifies whether the schema and table name is included in the created IRIs (e.g. @{code <urn:base:db/schema/table-name>} vs. @{code <urn:base:db/table-name>}).
     */
    public static final String SCHEMA_IN_GENERATED_MAPPINGS = "schema.in.generated.mappings";

    /** The strategy to eliminate UNION terms in query rewrites. */
    public static final String UNION_STRATEGY = "union.strategy";

    /** For RDBS data sources, specifies if the charset is expected to be handled by the database or not. */
    public static final String CHARSET_HANDLING = "charset.handling";

    /** For RDBS data sources, the SQL quoting style used by the parser. */
    public static final String PARSER_SQL_QUOTING = "parser.sql.quoting";

    /**
     * The only value of PARSER_SQL_QUOTING that isParserQuotingAnsi accepts, compared ignoring
     * case; any other value, or no value, means not ANSI.
     */
    public static final String PARSER_QUOTING_ANSI = "ANSI";

    /** A list of standard or user defined SQL functions available to the data source. */
    public static final String SQL_FUNCTIONS = "sql.functions";

    /** The syntax of the mappings. */
    public static final String MAPPINGS_SYNTAX = "mappings.syntax";

    /** The R2RML option for the mappings syntax. */
    public static final String VG_OPTION_R2RML = MAPPINGS_SYNTAX + "=" + VirtualGraphMappingSyntax.R2RML;

    /** The R2RML option Properties object for the mappings syntax. */
    public static final Properties VG_OPTIONS_R2RML = PropertiesBuilder.propertiesFromString(VG_OPTION_R2RML);

    /** The format of the mappings. */
    public static final String MAPPINGS_FORMAT = "mappings.format";

    /** The format of the explain plan. */
    public static final String EXPLAIN_FORMAT = "explain.format";

    /**
     * Read by isAllowUnavailable, which is false unless the value is "true" in any letter case.
     */
    public static final String ALLOW_UNAVAILABLE = "unavailable.allow";

    /**
     * Read by isForceUnavailable, which is false unless the value is "true" in any letter case.
     */
    public static final String FORCE_UNAVAILABLE = "unavailable.force";

    /** Use left join to dereference ref. object map. */
    public static final String ALLOW_REF_OBJECT_MAP_LEFT_JOIN = "allow.ref.object.map.left.join";

    /**
     * With no NAMESPACES property the result wraps Namespaces.DEFAULT; otherwise the stored text
     * is parsed as a set of Namespace values and replaces the defaults entirely.
     */
    public static NamespacesImpl getNamespacesOption(Properties options) {
        String namespacesString = options.getProperty(NAMESPACES);
        return new NamespacesImpl(namespacesString == null ? Namespaces.DEFAULT :
            (Iterable) TextIO.forSet(Namespace.class).read(namespacesString));
    }

    /**
     * Namespaces are sorted before writing, so the same set always produces the same string
     * whatever its iteration order. Any existing NAMESPACES value is overwritten.
     */
    public static void setNamespacesOption(Properties options, Namespaces namespaces) {
        String namespacesString = TextIO.forSet(Namespace.class).write(
            StreamSupport.stream(namespaces.spliterator(), false).sorted().collect(Collectors.toList()));
        options.setProperty(NAMESPACES, namespacesString);
    }

    /**
     * Boolean.parseBoolean gives false for anything but "true" in any case, so "yes" or "1" also
     * mean false.
     */
    public static boolean isAllowUnavailable(Properties options) {
        return Boolean.parseBoolean(options.getProperty(ALLOW_UNAVAILABLE, "false"));
    }
    public static boolean isForceUnavailable(Properties options) {
        return Boolean.parseBoolean(options.getProperty(FORCE_UNAVAILABLE, "false"));
    }

    /**
     * Defaults to true when unset, but any value present other than "true" in any case turns it
     * off, for example "yes".
     */
    public static boolean isPercentEncode(Properties options) {
        return Boolean.parseBoolean(options.getProperty(PERCENT_ENCODE, "true"));
    }

    /**
     * Defaults to true when unset; any value present other than "true" in any case turns it off.
     */
    public static boolean isCharsetHandling(Properties options) {
        return Boolean.parseBoolean(options.getProperty(CHARSET_HANDLING, "true"));
    }

    /**
     * Falls back to the fixed default base shown here when BASE_URI is unset; an empty value is
     * returned as is.
     */
    public static String getBaseUriOption(Properties options) {
        return options.getProperty(BASE_URI, "http://api.drasator.com/");
    }

    /**
     * Get the option that indicates if the schema name is included in data source generated mapping IRIs or not.
     */
    public static boolean isSchemaInIris(Properties options, boolean defaultValue) {
        // The default only applies when the property is absent. A present value other than "true"
        // gives false even when defaultValue is true.
        return Boolean.parseBoolean(
                options.getProperty(SCHEMA_IN_GENERATED_MAPPINGS, Boolean.toString(defaultValue)));
    }

    /**
     * Get the option indicating if the parser quoting style is ANSI.
     */
    public static boolean isParserQuotingAnsi(Properties options) {
        // The constant is on the left, so a missing property gives false instead of a
        // NullPointerException.
        return PARSER_QUOTING_ANSI.equalsIgnoreCase(options.getProperty(PARSER_SQL_QUOTING));
    }

    /**
     * Returns null when CSV_CLASS is unset; otherwise the raw string is turned into an IRI.
     */
    public static IRI getSubjectClass(Properties options) {
        String subjectClass = options.getProperty(CSV_CLASS);
        return subjectClass == null ? null : Values.iri(subjectClass);
    }
}
