/*
 * Holds the JDBC metadata of one table (columns, unique key sets, primary key, foreign keys, row
 * count and indexes) and turns it into a set of RDF statements and back. toRdf writes everything
 * under a caller-given subject IRI, minting child IRIs for columns, unique key sets, foreign keys,
 * parent tables and indexes from the data source name and the table.
 * JdbcTableMetadataLoader.fromRdf reads the same predicates back from a StatementsIndex and
 * rebuilds an instance. Vocab holds the predicate IRIs and IRI builders that both directions
 * share, so a change on one side needs the matching change on the other.
 */
package com.selrobex.drasator.virtual.vega.rdbms.metadata;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.virtual.rdfio.StatementsIndex;
import com.selrobex.drasator.virtual.rdfio.ToRdf;
import com.selrobex.drasator.virtual.vega.ForeignKey;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.calcite.util.ImmutableBitSet;

/**
 * Immutable set of JDBC table metadata relevant to obtaining reasonable statistics and what is needed to map to SQL tables
 */
public class JdbcTableMetadata {
    /**
     * Combined with mTable in every minted IRI (entity, columns, indexes, key sets) and written as
     * the DATA_SOURCE_NAME value.
     */
    private final String mDataSourceName;
    private final QualifiedTableName mTable;
    /**
     * Source of the row count and the index list; getRowCount and the index part of toRdf both
     * read it.
     */
    private final JdbcTableIndexInfo mIndexInfo;

    /**
     * Keyed by column name in insertion order; fromRdf inserts columns sorted by ordinal position,
     * so iteration follows that order after a round trip.
     */
    private final LinkedHashMap<String, ColumnMetadata> mColumns;
    /**
     * Each bit set holds the ordinal positions of one unique key; fromRdf resolves the bits to
     * column names by matching ColumnMetadata.getOrdinalPosition.
     */
    private final List<ImmutableBitSet> mUniqueColBitSets;
    private final ImmutableBitSet mPrimaryKey;
    private final Collection<ForeignKey> mForeignKeys;

    /**
     * Every argument is stored by reference without copying, so later changes to the caller's map
     * or collections show through the getters and toRdf.
     */
    public JdbcTableMetadata(String dataSourceName, QualifiedTableName table,
                             JdbcTableIndexInfo indexInfo,
                             LinkedHashMap<String, ColumnMetadata> columns,
                             List<ImmutableBitSet> uniqueColBitSets,
                             ImmutableBitSet primaryKey,
                             Collection<ForeignKey> foreignKeys) {
        mDataSourceName = dataSourceName;
        mTable = table;
        mColumns = columns;
        mUniqueColBitSets = uniqueColBitSets;
        mPrimaryKey = primaryKey;
        mForeignKeys = foreignKeys;
        mIndexInfo = indexInfo;
    }

    public QualifiedTableName getTable() {
        return mTable;
    }

    /**
     * Can be null, which toRdf checks for; instances loaded by fromRdf without a stored count get
     * NaN instead.
     */
    public Double getRowCount() {
        return mIndexInfo.getRowCount();
    }

    public JdbcTableIndexInfo getIndexInfo() {
        return mIndexInfo;
    }

    public LinkedHashMap<String, ColumnMetadata> getColumns() {
        return mColumns;
    }

    public List<ImmutableBitSet> getUniqueColBitSets() {
        return mUniqueColBitSets;
    }

    public ImmutableBitSet getPrimaryKey() {
        return mPrimaryKey;
    }

    public Collection<ForeignKey> getForeignKeys() {
        return mForeignKeys;
    }

    /**
     * Built from Vocab.NS, the data source name and the table through QualifiedTableName.Vocab, so
     * two tables with equal names in different data sources get different IRIs.
     */
    public IRI getEntityName() {
        return QualifiedTableName.Vocab.iriForName(Vocab.NS, mDataSourceName, mTable);
    }

    @Override
    public String toString() {
        return mDataSourceName + "(" + mTable.qualify() + ")";
    }

    /**
     * Returns a new HashSet on each call, so statement order carries no meaning. Column IRIs are
     * keyed by ordinal position, so each column needs a distinct ordinal or its statements land on
     * a shared IRI.
     */
    public Set<Statement> toRdf(IRI subject) {
        final Set<Statement> statements = new HashSet<>();

        ToRdf.add(statements, subject, Vocab.DATA_SOURCE_NAME, mDataSourceName);
        statements.addAll(mTable.toRdf(subject));

        // The row count is written only when present; fromRdf turns its absence into NaN.
        if (mIndexInfo.getRowCount() != null) {
            ToRdf.add(statements, subject, Vocab.ROW_COUNT, Values.literal(mIndexInfo.getRowCount()));
        }
        // Writes one PRIMARY_KEY integer literal per set bit; an empty key writes nothing and
        // reads back as an empty bit set.
        mPrimaryKey.asList().forEach(pk -> ToRdf.add(statements, subject, Vocab.PRIMARY_KEY, Values.literal(pk)));

        for (ColumnMetadata columnMetadata : mColumns.values()) {
            final IRI column = Vocab.iriForColumn(mDataSourceName, mTable, columnMetadata.getOrdinalPosition());
            ToRdf.add(statements, subject, Vocab.COLUMN, column);

            ToRdf.add(statements, column, Vocab.COLUMN_NAME, columnMetadata.getColumnName());
            ToRdf.add(statements, column, Vocab.COLUMN_DATA_TYPE, Values.literal(columnMetadata.getDataType()));
            ToRdf.addNullableObject(statements, column, Vocab.COLUMN_TYPE_STRING, columnMetadata.getTypeString());
            ToRdf.add(statements, column, Vocab.COLUMN_SIZE, Values.literal(columnMetadata.getColSize()));
            ToRdf.add(statements, column, Vocab.COLUMN_DECIMAL_DIGITS, Values.literal(columnMetadata.getDecimalDigits()));
            ToRdf.add(statements, column, Vocab.COLUMN_NULLABILITY, Values.literal(columnMetadata.getNullability()));
            ToRdf.add(statements, column, Vocab.COLUMN_ORDINAL_POSITION, Values.literal(columnMetadata.getOrdinalPosition()));
        }

        // The same table fragment prefixes both the unique key set and foreign key IRIs, which
        // scopes them to this table and data source.
        final String qualifiedName = mTable.fragmentForName(mDataSourceName);
        for (ImmutableBitSet uniqueBitSet : mUniqueColBitSets) {
            // The IRI depends only on the bits, so equal sets share one IRI; for bits {0,2} the
            // local part is the fragment followed by %5C0%5C2 under uniqueKeySet/.
            final IRI uniqueKeySet = uniqueKeySetIri(qualifiedName, uniqueBitSet);
            ToRdf.add(statements, subject, Vocab.UNIQUE_KEY_SET, uniqueKeySet);

            uniqueBitSet.forEach(key -> ToRdf.add(statements, uniqueKeySet, Vocab.UNIQUE_KEY, Values.literal(key)));
        }

        for (ForeignKey foreignKey : mForeignKeys) {
            final IRI foreignKeyIri = foreignKeyIri(qualifiedName, foreignKey);
            // parentTable holds one to three names, consumed left to right: with three, catalog,
            // schema and table come from it; with two, schema and table, the catalog coming from
            // this table; with one, only the table. For example ["s","t"] gives this table's
            // catalog, schema "s", table "t". The next() calls must stay in this order.
            final Iterator<String> iterator = foreignKey.parentTable.iterator();
            String catalog = foreignKey.parentTable.size() == 3 ? iterator.next() : mTable.getCatalogName();
            String schema = foreignKey.parentTable.size() > 1 ? iterator.next() : mTable.getSchemaName();
            // missing catalog or schema is stored as an empty string
            catalog = catalog == null ? "" : catalog;
            schema = schema == null ? "" : schema;
            final String table = iterator.next();

            // The parent IRI is built from schema and table only, joined by %5C, the
            // percent-encoded backslash; the catalog is kept as a separate statement on that
            // parent.
            final IRI parent = Values.iri(Vocab.NS + "parentTable#" + schema + "%5C" + table);

            ToRdf.add(statements, subject, Vocab.FOREIGN_KEY, foreignKeyIri);
            ToRdf.add(statements, foreignKeyIri, Vocab.FOREIGN_KEY_PARENT, parent);
            ToRdf.add(statements, parent, Vocab.FOREIGN_KEY_CATALOG, catalog);
            ToRdf.add(statements, parent, Vocab.FOREIGN_KEY_SCHEMA, schema);
            ToRdf.add(statements, parent, Vocab.FOREIGN_KEY_TABLE, table);

            for (Pair<String, String> ref : foreignKey.refs) {
                // The doubled %% makes format emit a literal %5C; refs ("a","b") give NS followed
                // by foreignKeyRef#a%5Cb.
                final IRI foreignKeyRef = Values.iri(String.format("%sforeignKeyRef#%s%%5C%s",
                        Vocab.NS, ref.first(), ref.second()));

                ToRdf.add(statements, foreignKeyIri, Vocab.FOREIGN_KEY_REF, foreignKeyRef);
                ToRdf.add(statements, foreignKeyRef, Vocab.FOREIGN_KEY_FROM, ref.first());
                ToRdf.add(statements, foreignKeyRef, Vocab.FOREIGN_KEY_TO, ref.second());
            }

            // Seen index numbers are written as plain integer literals on the foreign key and read
            // back into foreignKey.seenIndexes by lookupForeignKey.
            foreignKey.seenIndexes.forEach(
                    index -> ToRdf.add(statements, foreignKeyIri, Vocab.FOREIGN_KEY_SEEN_INDEX, Values.literal(index)));
        }

        // Indexes are copied and sorted by name so that indexCounter, and thus every index IRI, is
        // the same on each call whatever order getIndexes returns; the copy leaves the collection
        // inside mIndexInfo untouched.
        int indexCounter = 0;
        final ArrayList<JdbcIndex> indexes = new ArrayList<>(mIndexInfo.getIndexes());
        Collections.sort(indexes, Comparator.comparing(JdbcIndex::getName));

        for (JdbcIndex jdbcIndex : indexes) {
            final IRI index = Vocab.iriForIndex(mDataSourceName, mTable, indexCounter);
            ToRdf.add(statements, subject, Vocab.INDEX, index);
            ToRdf.add(statements, index, Vocab.INDEX_NAME, Values.literal(jdbcIndex.getName()));
            ToRdf.addNullableObject(statements, index, Vocab.INDEX_TYPE, jdbcIndex.getType());
            ToRdf.add(statements, index, Vocab.INDEX_UNIQUE, Values.literal(jdbcIndex.isUnique()));

            int indexColumnCounter = 0;
            for (JdbcIndexColumn column : jdbcIndex.getIndexedColumns()) {
                // The post-increment numbers columns 0, 1, 2 in getIndexedColumns order; index 1,
                // column 0 ends in %5C1-0. The real position is stored separately and fromRdf
                // sorts by it.
                final IRI indexedColumn = Vocab.iriForIndexedColumn(mDataSourceName, mTable, indexCounter, indexColumnCounter++);
                ToRdf.add(statements, index, Vocab.INDEXED_COLUMN, indexedColumn);
                ToRdf.add(statements, indexedColumn, Vocab.INDEX_COLUMN, Values.literal(column.getColumn()));
                ToRdf.add(statements, indexedColumn, Vocab.INDEX_ORDINAL_POSITION, Values.literal(column.getOrdinalPosition()));
                ToRdf.add(statements, indexedColumn, Vocab.INDEX_CARDINALITY, Values.literal(column.getCardinality()));
            }
            // Incremented after the column loop so the index and its columns share one id.
            indexCounter++;
        }

        return statements;
    }

    /**
     * Concatenates the table fragment, each parent table name, the refs sorted with
     * Pair.comparator, and the seen indexes, each after %5C. Sorting a copy keeps ref order from
     * changing the IRI and leaves foreignKey.refs as it was; fragment Q, parent ["s","t"] and ref
     * (a,b) give Q%5Cs%5Ct%5Ca%5Cb, then any seen indexes.
     */
    private static IRI foreignKeyIri(String qualifiedName, ForeignKey foreignKey) {
        final StringBuilder sb = new StringBuilder(qualifiedName);
        for (String name : foreignKey.parentTable) {
            sb.append("%5C").append(name);
        }
        final List<Pair<String, String>> sortedRefs = new ArrayList<>(foreignKey.refs);
        sortedRefs.sort(Pair.comparator());
        sortedRefs.forEach(ref -> sb.append("%5C").append(ref.first()).append("%5C").append(ref.second()));

        foreignKey.seenIndexes.forEach(i -> sb.append("%5C").append(i));

        return Values.iri(Vocab.NS + "foreignKey/", sb.toString());
    }

    /**
     * ImmutableBitSet.forEach visits set bits in ascending order, so the IRI does not depend on
     * how the set was built.
     */
    private static IRI uniqueKeySetIri(String qualifiedName, ImmutableBitSet uniqueKeySet) {
        final StringBuilder sb = new StringBuilder(qualifiedName);
        uniqueKeySet.forEach(i -> sb.append("%5C").append(i));
        return Values.iri(Vocab.NS + "uniqueKeySet/", sb.toString());
    }

    @SuppressWarnings("WeakerAccess")
    public static class Vocab {
        public static final String NS = "http://system.drasator.com/registry/jdbcDataSource/tableMetadata/";
        public static final String COLUMN_NS = NS + "column/";

        public static final IRI TYPE = Values.iri("http://system.drasator.com/registry/jdbcDataSource/", "TableMetadata");
        public static final IRI DATA_SOURCE_NAME = Values.iri(NS, "dataSourceName");

        public static final IRI ROW_COUNT = Values.iri(NS, "rowCount");
        public static final IRI PRIMARY_KEY = Values.iri(NS, "primaryKey");

        public static final IRI COLUMN = Values.iri(NS, "column");

        public static final IRI COLUMN_NAME = Values.iri(COLUMN_NS, "columnName");
        public static final IRI COLUMN_DATA_TYPE = Values.iri(COLUMN_NS, "columnDataType");
        public static final IRI COLUMN_TYPE_STRING = Values.iri(COLUMN_NS, "columnTypeString");
        public static final IRI COLUMN_SIZE = Values.iri(COLUMN_NS, "columnSize");
        public static final IRI COLUMN_DECIMAL_DIGITS = Values.iri(COLUMN_NS, "columnDecimalDigits");
        public static final IRI COLUMN_NULLABILITY = Values.iri(COLUMN_NS, "columnNullability");
        public static final IRI COLUMN_ORDINAL_POSITION = Values.iri(COLUMN_NS, "columnOrdinalPosition");

        public static final IRI UNIQUE_KEY_SET = Values.iri(COLUMN_NS, "uniqueKeySet");
        public static final IRI UNIQUE_KEY = Values.iri(COLUMN_NS, "uniqueKey");

        public static final IRI FOREIGN_KEY = Values.iri(COLUMN_NS, "foreignKey");
        public static final IRI FOREIGN_KEY_PARENT = Values.iri(COLUMN_NS, "foreignKeyParent");
        public static final IRI FOREIGN_KEY_CATALOG = Values.iri(COLUMN_NS, "parentCatalog");
        public static final IRI FOREIGN_KEY_SCHEMA = Values.iri(COLUMN_NS, "parentSchema");
        public static final IRI FOREIGN_KEY_TABLE = Values.iri(COLUMN_NS, "parentTable");
        public static final IRI FOREIGN_KEY_REF = Values.iri(COLUMN_NS, "foreignKeyReference");
        public static final IRI FOREIGN_KEY_FROM = Values.iri(COLUMN_NS, "foreignKeyFrom");
        public static final IRI FOREIGN_KEY_TO = Values.iri(COLUMN_NS, "foreignKeyTo");
        public static final IRI FOREIGN_KEY_SEEN_INDEX = Values.iri(COLUMN_NS, "foreignKeySeenIndex");

        public static final IRI INDEX = Values.iri(NS, "hasIndex");
        public static final IRI INDEX_NAME = Values.iri(NS, "indexName");
        public static final IRI INDEX_UNIQUE = Values.iri(NS, "isUnique");
        public static final IRI INDEX_TYPE = Values.iri(NS, "indexType");
        public static final IRI INDEXED_COLUMN = Values.iri(NS, "indexedColumn");
        public static final IRI INDEX_COLUMN = Values.iri(NS, "indexColumnId");
        public static final IRI INDEX_ORDINAL_POSITION = Values.iri(NS, "indexOrdinalPosition");
        public static final IRI INDEX_CARDINALITY = Values.iri(NS, "indexCardinality");

        /**
         * The %%5C in the pattern becomes a literal %5C, so ordinal 3 gives NS, "column", the
         * table fragment, then %5C3.
         */
        public static IRI iriForColumn(String dataSourceName, QualifiedTableName tableName, int ordinalPosition) {
            final String fragment = tableName.fragmentForName(dataSourceName);
            return Values.iri(String.format("%scolumn%s%%5C%d", NS, fragment, ordinalPosition));
        }

        /**
         * indexId is the position of the index after toRdf sorts indexes by name.
         */
        public static IRI iriForIndex(String dataSourceName, QualifiedTableName tableName, int indexId) {
            final String fragment = tableName.fragmentForName(dataSourceName);
            return Values.iri(String.format("%sindex%s%%5C%d", NS, fragment, indexId));
        }

        /**
         * Both ids are joined by a hyphen, so index 2, column 1 ends in %5C2-1.
         */
        public static IRI iriForIndexedColumn(String dataSourceName, QualifiedTableName tableName, int indexId, int columnId) {
            final String fragment = tableName.fragmentForName(dataSourceName);
            return Values.iri(String.format("%sindexedColumn%s%%5C%d-%d", NS, fragment, indexId, columnId));
        }
    }

    /**
     * Reverses toRdf: every lookup uses the same Vocab predicates and the IRIs found under the
     * table subject.
     */
    public static class JdbcTableMetadataLoader {
        /**
         * Columns are sorted by ordinal position before collecting so the LinkedHashMap keeps that
         * order; a repeated column name goes to Functional.throwingCombiner as the merge function.
         * A missing row count becomes NaN rather than null.
         */
        public static JdbcTableMetadata fromRdf(IRI name, VegaSqlDialect dialect, String defaultCatalog, StatementsIndex statements) {
            final String dataSourceName = statements.lookupString(name, Vocab.DATA_SOURCE_NAME);

            final QualifiedTableName table = QualifiedTableName.fromRdf(name, dialect, statements);

            final Double rowCount = statements.lookupLiterals(name, Vocab.ROW_COUNT).
                    map(Literal::doubleValue).findFirst().orElse(Double.NaN);

            final LinkedHashMap<String, ColumnMetadata> columns = statements.lookupIris(name, Vocab.COLUMN).
                    map(columnIri -> lookupColumn(statements, columnIri)).
                    sorted(Comparator.comparing(ColumnMetadata::getOrdinalPosition)).
                    collect(Collectors.toMap(ColumnMetadata::getColumnName, Function.identity(),
                            Functional.throwingCombiner(), LinkedHashMap::new));

            final List<ImmutableBitSet> uniqueColBitSets = statements.lookupIris(name, Vocab.UNIQUE_KEY_SET).map(
                    uniqueBitSetIri -> lookupBitSet(statements, uniqueBitSetIri, Vocab.UNIQUE_KEY)).
                    collect(Collectors.toList());

            // Maps each unique bit set to column names by matching bits to ordinal positions; with
            // columns id(1), name(2), code(3) and bits {1,3} this gives {"id","code"}. Bits with
            // no matching column are dropped, and equal name sets collapse in the HashSet.
            final Set<Set<String>> uniqueColumns = new HashSet<>();
            for (ImmutableBitSet uniqueColBitSet : uniqueColBitSets) {
                uniqueColumns.add(columns.values().stream().
                        filter(col -> uniqueColBitSet.get(col.getOrdinalPosition())).
                        map(ColumnMetadata::getColumnName).
                        collect(Collectors.toSet()));
            }

            // The primary key bits are read straight from literals on the table subject, as toRdf
            // wrote them.
            final ImmutableBitSet primaryKey = lookupBitSet(statements, name, Vocab.PRIMARY_KEY);

            final Collection<ForeignKey> foreignKeys = statements.lookupIris(name, Vocab.FOREIGN_KEY).
                    map(foreignKeyIri -> lookupForeignKey(statements, dialect, defaultCatalog, foreignKeyIri)).
                    collect(Collectors.toList());

            final Collection<JdbcIndex> indexes = statements.lookupIris(name, Vocab.INDEX).
                    map(index -> lookupIndexes(statements, index)).
                    collect(Collectors.toList());

            // The index-taking constructor is used only when at least one index was stored.
            final JdbcTableIndexInfo indexInfo = indexes.isEmpty() ? new JdbcTableIndexInfo(rowCount, uniqueColumns) :
                    new JdbcTableIndexInfo(rowCount, uniqueColumns, indexes);

            return new JdbcTableMetadata(dataSourceName, table, indexInfo, columns, uniqueColBitSets, primaryKey, foreignKeys);
        }

        /**
         * Every field but the type string is read with lookupLiteral; the type string uses the
         * nullable lookup to match addNullableObject in toRdf.
         */
        public static ColumnMetadata lookupColumn(StatementsIndex statements, IRI column) {
            final String columnName = statements.lookupString(column, Vocab.COLUMN_NAME);
            final int dataType = Literal.intValue(statements.lookupLiteral(column, Vocab.COLUMN_DATA_TYPE));
            final String typeString = statements.lookupNullableString(column, Vocab.COLUMN_TYPE_STRING);
            final int colSize = Literal.intValue(statements.lookupLiteral(column, Vocab.COLUMN_SIZE));
            final int decimalDigits = Literal.intValue(statements.lookupLiteral(column, Vocab.COLUMN_DECIMAL_DIGITS));
            final boolean nullability = Literal.booleanValue(statements.lookupLiteral(column, Vocab.COLUMN_NULLABILITY));
            final int ordinalPosition = Literal.intValue(statements.lookupLiteral(column, Vocab.COLUMN_ORDINAL_POSITION));

            return new ColumnMetadata(columnName, dataType, typeString, colSize, decimalDigits, nullability, ordinalPosition);
        }

        /**
         * Collects every integer literal for the predicate into one bit set; with no matching
         * statements the result is an empty bit set.
         */
        private static ImmutableBitSet lookupBitSet(StatementsIndex statements, IRI subject, IRI predicate) {
            return ImmutableBitSet.of(
                    statements.lookupLiterals(subject, predicate).
                            map(Literal::intValue).
                            collect(Collectors.toList()));
        }

        private static ForeignKey lookupForeignKey(StatementsIndex statements, VegaSqlDialect dialect, String defaultCatalog, IRI foreignKeyIri) {
            final IRI parent = statements.lookupIri(foreignKeyIri, Vocab.FOREIGN_KEY_PARENT);
            String catalog = statements.lookupNullableString(parent, Vocab.FOREIGN_KEY_CATALOG);
            // The default catalog is applied only when the dialect supports catalogs and none was
            // stored, toRdf writing a missing one as an empty string. Otherwise the stored value is
            // kept as it is.
            catalog = dialect.supportsCatalog() && (catalog == null || catalog.isEmpty()) ? defaultCatalog : catalog;
            // Without schema support the stored schema, possibly the empty string toRdf wrote, is
            // ignored and null is passed to QualifiedTableName.names.
            final String schema = dialect.supportsSchema() ? statements.lookupString(parent, Vocab.FOREIGN_KEY_SCHEMA) : null;
            final String table = statements.lookupString(parent, Vocab.FOREIGN_KEY_TABLE);

            final ForeignKey foreignKey = new ForeignKey(QualifiedTableName.names(catalog, schema, table));

            // Refs and seen indexes are added in the order the index returns them; foreignKeyIri
            // sorts refs itself, so the order here does not change the IRI.
            statements.lookupIris(foreignKeyIri, Vocab.FOREIGN_KEY_REF).
                    map(ref -> lookupForeignKeyRef(statements, ref)).
                    forEach(foreignKey.refs::add);

            statements.lookupLiterals(foreignKeyIri, Vocab.FOREIGN_KEY_SEEN_INDEX).
                    map(Literal::intValue).
                    forEach(foreignKey.seenIndexes::add);
            return foreignKey;
        }

        /**
         * Indexed columns are sorted by their stored ordinal position before being added, since
         * lookup order does not follow it and the builder receives columns in call order.
         */
        private static JdbcIndex lookupIndexes(StatementsIndex statements, IRI index) {
            final String indexName = statements.lookupString(index, Vocab.INDEX_NAME);
            final String indexType = statements.lookupNullableString(index, Vocab.INDEX_TYPE);
            final boolean unique = Literal.booleanValue(statements.lookupLiteral(index, Vocab.INDEX_UNIQUE));

            final JdbcIndex.JdbcIndexBuilder indexBuilder = new JdbcIndex.JdbcIndexBuilder(indexName, indexType, unique);

            final List<JdbcIndexColumn> indexedColumns = statements.lookupIris(index, Vocab.INDEXED_COLUMN).
                    map(i -> lookupIndexedColumns(statements, i)).
                    sorted(Comparator.comparingDouble(JdbcIndexColumn::getOrdinalPosition)).
                    collect(Collectors.toList());

            // Adds columns one at a time so the builder sees them in ordinal order.
            indexedColumns.forEach(column -> indexBuilder.addColumn(column));

            return indexBuilder.build();
        }

        /**
         * Cardinality is read as a double, while the column id and ordinal position are read as
         * ints, matching the literals toRdf writes.
         */
        private static JdbcIndexColumn lookupIndexedColumns(StatementsIndex statements, IRI indexedColumn) {
            final int columnIdx = Literal.intValue(statements.lookupLiteral(indexedColumn, Vocab.INDEX_COLUMN));
            final double cardinality = Literal.doubleValue(statements.lookupLiteral(indexedColumn, Vocab.INDEX_CARDINALITY));
            final int ordinalPosition = Literal.intValue(statements.lookupLiteral(indexedColumn, Vocab.INDEX_ORDINAL_POSITION));

            return new JdbcIndexColumn(columnIdx, cardinality, ordinalPosition);
        }

        /**
         * Rebuilds the (from, to) column-name pair that toRdf stored under each foreign key ref
         * IRI.
         */
        private static Pair<String, String> lookupForeignKeyRef(StatementsIndex statements, IRI ref) {
            final String from = statements.lookupString(ref, Vocab.FOREIGN_KEY_FROM);
            final String to = statements.lookupString(ref, Vocab.FOREIGN_KEY_TO);

            return Pair.create(from, to);
        }
    }
}
