/*
 * Holds a table's type and its catalog, schema and table name. It builds one from a list of one to
 * three name parts, reading the parts by what the dialect supports, and turns it into dotted
 * names, name lists, IRIs and RDF statements. Catalog and schema are optional, and an empty string
 * for either is stored as null, so any output that skips nulls also drops them. toRdf writes the
 * four Vocab properties and fromRdf reads them back, but fromRdf discards catalog or schema when
 * the dialect lacks them. Vocab holds the namespaces, the property IRIs and the %5C-separated
 * fragment used by both iri and iriForName.
 */
package com.selrobex.drasator.virtual.vega.rdbms.metadata;

import com.selrobex.drasator.PercentEncoding;
import com.selrobex.drasator.virtual.rdfio.StatementsIndex;
import com.selrobex.drasator.virtual.rdfio.ToRdf;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.calcite.schema.Schema;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Catalog, schema and table name for table metadata
 */
public class QualifiedTableName implements Comparable<QualifiedTableName> {

    private final Schema.TableType tableType;
    private final String catalogName;
    private final String schemaName;
    private final String tableName;

    public QualifiedTableName(Schema.TableType tableType,
                              String catalogName,
                              String schemaName,
                              String tableName) {
        this.tableType = Preconditions.checkNotNull(tableType, "Null table type");
        // An empty catalog or schema becomes null, so "" and null give equal objects and are
        // treated as absent by qualify and toRdf; the table name is only checked for null, so an
        // empty one is kept.
        this.catalogName = "".equals(catalogName) ? null : catalogName;
        this.schemaName = "".equals(schemaName) ? null : schemaName;
        this.tableName = Preconditions.checkNotNull(tableName, "Null table name");
    }

    /**
     * On failure this throws a new IllegalArgumentException that names the dialect's database; the
     * message of the first exception is not kept.
     */
    public static QualifiedTableName forTable(final VegaSqlDialect dialect, List<String> names) {
        try {
            return forTable(names, dialect.supportsCatalog(), dialect.supportsSchema());
        }
        catch (IllegalArgumentException ignore) {
            throw new IllegalArgumentException("Cannot qualify " + dialect.getDb().name() + " table: " + names);
        }
    }

    /**
     * Name parts fill catalog, schema and table from the left, always as TABLE, and three parts
     * fill all three whatever the flags say. Two parts mean schema and table when schemas are
     * supported, else catalog and table when catalogs are, so ["sales", "orders"] gives schema
     * sales only if the dialect has schemas. Two parts with neither flag, an empty list, or more
     * than three parts throw.
     */
    public static QualifiedTableName forTable(List<String> names, boolean supportsCatalog, boolean supportsSchema) {
        if (names.size() == 3) {
            return new QualifiedTableName(Schema.TableType.TABLE, names.get(0), names.get(1), names.get(2));
        }
        else if (names.size() == 2) {
            if (supportsSchema) {
                return new QualifiedTableName(Schema.TableType.TABLE, null, names.get(0), names.get(1));
            }
            else if (supportsCatalog) {
                return new QualifiedTableName(Schema.TableType.TABLE, names.get(0), null, names.get(1));
            }
        }
        else if (names.size() == 1) {
            return new QualifiedTableName(Schema.TableType.TABLE, null, null, names.get(0));
        }

        throw new IllegalArgumentException("Cannot qualify table: " + names);
    }

    /**
     * The result is Vocab.NS plus "table" plus the fragment, which starts with "#"; iriForName
     * builds the same text under a prefix the caller picks.
     */
    public IRI iri(final String dataSourceName) {
        return Values.iri(Vocab.NS, "table" + fragmentForName(dataSourceName));
    }

    public String fragmentForName(final String dataSourceName) {
        return Vocab.queryTermForName(dataSourceName, tableType, catalogName, schemaName, tableName);
    }

    public String getCatalogName() {
        return catalogName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public CatalogSchema getCatalogSchema() {
        return new CatalogSchema(catalogName, schemaName);
    }

    public String getTableName() {
        return tableName;
    }

    public Schema.TableType getTableType() {
        return tableType;
    }

    @Override
    public String toString() {
        // Gives, for example, TABLE 'sales.public.orders'.
        return tableType + " '" + qualify() + "'";
    }

    public String qualify() {
        return qualify(catalogName, schemaName, tableName);
    }

    public List<String> names() {
        return names(catalogName, schemaName, tableName);
    }

    /**
     * Null parts are skipped, so (null, "public", "orders") gives "public.orders"; unlike names,
     * this does not skip empty strings.
     */
    public static String qualify(final String catalogName, final String schemaName, final String tableName) {
        return Joiner.on('.').skipNulls().join(catalogName, schemaName, tableName);
    }

    public static String qualify(final List<String> names) {
        return Joiner.on('.').skipNulls().join(names);
    }

    /**
     * Drops null and empty parts, so ("", "public", "orders") gives [public, orders].
     */
    public static List<String> names(final String catalogName, final String schemaName, final String tableName) {
        return Stream.of(catalogName, schemaName, tableName).filter(Objects::nonNull).filter(((Predicate<String>) String::isEmpty).negate()).collect(Collectors.toList());
    }

    private Value tableTypeIri() {
        return Values.iri(Vocab.TABLE_TYPE_NS, tableType.toString());
    }

    /**
     * Returns a new set of statements about the subject; catalog and schema go through
     * addNullableObject because either may be null.
     */
    public Set<Statement> toRdf(final IRI subject) {
        Set<Statement> statements = Sets.newHashSet();

        ToRdf.add(statements, subject, Vocab.TABLE_TYPE, tableTypeIri());
        ToRdf.addNullableObject(statements, subject, Vocab.CATALOG, catalogName);
        ToRdf.addNullableObject(statements, subject, Vocab.SCHEMA_NAME, schemaName);
        ToRdf.add(statements, subject, Vocab.TABLE_NAME, tableName);

        return statements;
    }

    public static QualifiedTableName fromRdf(final IRI subject, final VegaSqlDialect dialect, final StatementsIndex statements) {
        // The looked-up name goes to TableType.valueOf, which throws for a name that is not an
        // enum constant.
        final Schema.TableType tableType = Schema.TableType.valueOf(statements.lookupName(subject, Vocab.TABLE_TYPE));
        // Catalog and schema are read only when the dialect supports them, so a value stored for a
        // dialect without them comes back as null.
        final String catalogName = dialect.supportsCatalog() ?
                statements.lookupNullableString(subject, Vocab.CATALOG) : null;
        final String schemaName = dialect.supportsSchema() ?
                statements.lookupNullableString(subject, Vocab.SCHEMA_NAME) : null;
        final String tableName = statements.lookupString(subject, Vocab.TABLE_NAME);

        return new QualifiedTableName(tableType, catalogName, schemaName, tableName);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        QualifiedTableName that = (QualifiedTableName) o;
        // The table type counts, so a TABLE and a VIEW with the same names are not equal.
        return tableType == that.tableType &&
                Objects.equals(catalogName, that.catalogName) &&
                Objects.equals(schemaName, that.schemaName) &&
                Objects.equals(tableName, that.tableName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableType, catalogName, schemaName, tableName);
    }

    @Override
    public int compareTo(QualifiedTableName o) {
        // Null sorts as an empty string, so a table with no catalog comes before any table that
        // has one. The order is catalog, schema, table name, then type name, and since the
        // constructor stores empty catalog and schema as null, a result of zero matches equals.
        final Function<String, String> notNull = (s) -> s == null ? "" : s;

        var c = notNull.apply(this.getCatalogName()).compareTo(notNull.apply(o.getCatalogName()));
        if (c != 0) return c;

        c = notNull.apply(this.getSchemaName()).compareTo(notNull.apply(o.getSchemaName()));
        if (c != 0) return c;

        c = notNull.apply(this.getTableName()).compareTo(notNull.apply(o.getTableName()));
        if (c != 0) return c;

        c = notNull.apply(this.getTableType().toString()).compareTo(notNull.apply(o.getTableType().toString()));

        return c;
    }

    public static class Vocab {
        public static final String NS = "http://system.drasator.com/registry/jdbcDataSource/table/";

        public static final String TABLE_TYPE_NS = NS + "tableType/";

        /**
         * Class IRI for tables; it sits in the parent registry namespace, not under NS.
         */
        public static final IRI TYPE = Values.iri("http://system.drasator.com/registry/jdbcDataSource/", "Table");

        public static final IRI TABLE_TYPE = Values.iri(NS, "tableType");
        public static final IRI CATALOG = Values.iri(NS, "catalog");
        public static final IRI SCHEMA_NAME = Values.iri(NS, "schema");
        public static final IRI TABLE_NAME = Values.iri(NS, "tableName");

        public static IRI iriForName(final String prefix,
                                     final String dataSourceName,
                                     final QualifiedTableName qualified) {
            String iri = prefix + "table" + queryTermForName(dataSourceName, qualified.tableType, qualified.catalogName, qualified.schemaName, qualified.tableName);
            return Values.iri(iri);
        }

        public static String queryTermForName(final String dataSourceName,
                                              final Schema.TableType tableType,
                                              final String catalogName,
                                              final String schemaName,
                                              final String tableName) {
            // Joins the data source name, the table type and the three names with %5C, an encoded
            // backslash. Only the three names pass through PercentEncoding; the data source name
            // and the type are appended as they are.
            return new StringBuilder()
                    .append("#").append(dataSourceName)
                    .append("%5C").append(tableType)
                    .append("%5C").append(PercentEncoding.encodeNullableIri(catalogName))
                    .append("%5C").append(PercentEncoding.encodeNullableIri(schemaName))
                    .append("%5C").append(PercentEncoding.encodeNullableIri(tableName))
                    .toString();
        }
    }
}
