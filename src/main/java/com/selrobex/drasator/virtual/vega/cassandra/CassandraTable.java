/*
 * Exposes one Cassandra table or materialized view to Calcite, reading everything from the driver
 * metadata held from construction. The row type lists the metadata's columns with SQL types from a
 * fixed mapping, and partition and clustering columns are never nullable. The statistic reports
 * the primary key plus each configured unique key set whose columns all exist. The clustering
 * order gives sort keys by column position. Quoting keeps an identifier's case for CQL, and
 * translation gives a plain logical table scan.
 */
package com.selrobex.drasator.virtual.vega.cassandra;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.datastax.driver.core.AbstractTableMetadata;
import com.datastax.driver.core.ClusteringOrder;
import com.datastax.driver.core.ColumnMetadata;
import com.datastax.driver.core.DataType;
import com.datastax.driver.core.KeyspaceMetadata;
import com.datastax.driver.core.Session;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.logical.LogicalTableScan;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.schema.Statistic;
import org.apache.calcite.schema.Statistics;
import org.apache.calcite.schema.TranslatableTable;
import org.apache.calcite.schema.impl.AbstractTable;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.ImmutableBitSet;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * A table (or materialized view) of a Cassandra keyspace as a Calcite table: its columns with
 * their SQL types, its partition and clustering keys, and the order of its clustering columns.
 * Its primary key (and any unique key sets the data source's options add) are its keys.
 */
public class CassandraTable extends AbstractTable implements TranslatableTable {

    private final CassandraSchema mSchema;

    private final Session mSession;

    private final AbstractTableMetadata mMetadata;

    /**
     * Sets of column names declared unique beyond the primary key; never null after construction.
     */
    private final Set<Set<String>> mUniqueKeySetAdditions;

    private final boolean mView;

    CassandraTable(final CassandraSchema theSchema, final Session theSession, final KeyspaceMetadata theKeyspace, final String theName,
                   final Set<Set<String>> theUniqueKeySetAdditions) {
        this(theSchema, theSession, theKeyspace, theName, theUniqueKeySetAdditions, false);
    }

    CassandraTable(final CassandraSchema theSchema, final Session theSession, final KeyspaceMetadata theKeyspace, final String theName,
                   final Set<Set<String>> theUniqueKeySetAdditions, final boolean theView) {
        mSchema = theSchema;
        mSession = theSession;
        mView = theView;
        // The view or table is looked up by name in the keyspace metadata, and a missing name
        // fails here with "Unknown table" and the name.
        mMetadata = Preconditions.checkNotNull(theView ? theKeyspace.getMaterializedView(theName) : theKeyspace.getTable(theName),
                                               "Unknown table: %s", theName);
        // Null becomes an empty set, so getStatistic can iterate without a check.
        mUniqueKeySetAdditions = theUniqueKeySetAdditions == null ? Collections.emptySet() : theUniqueKeySetAdditions;
    }

    /**
     * @return the identifier quoted for CQL, so that its case is kept
     */
    public static String quoteIdentifier(final String theIdentifier) {
        // Wraps the identifier in double quotes and doubles any quote inside it, so my"col becomes
        // "my""col".
        return "\"" + theIdentifier.replace("\"", "\"\"") + "\"";
    }

    public static List<String> quoteIdentifiers(final List<String> theIdentifiers) {
        return theIdentifiers.stream().map(CassandraTable::quoteIdentifier).collect(Collectors.toList());
    }

    public boolean isView() {
        return mView;
    }

    public Session getSession() {
        return mSession;
    }

    /**
     * @return the names of the partition key's columns
     */
    public List<String> getPartitionKeys() {
        return mMetadata.getPartitionKey().stream().map(ColumnMetadata::getName).collect(Collectors.toList());
    }

    /**
     * @return the names of the clustering columns, in order
     */
    public List<String> getClusteringKeys() {
        return mMetadata.getClusteringColumns().stream().map(ColumnMetadata::getName).collect(Collectors.toList());
    }

    /**
     * @return the clustering columns as sort keys over the table's row, in order, with their
     * declared directions
     */
    public List<RelFieldCollation> getClusteringOrder() {
        // Positions are indexes into the metadata's column list, the same order getRowType uses,
        // so each collation points at the matching row field.
        final List<String> aColumns = columnNames();
        final List<RelFieldCollation> aOrder = new ArrayList<>();
        final List<ColumnMetadata> aClustering = mMetadata.getClusteringColumns();
        // The directions are read in step with the clustering columns: the i-th direction belongs
        // to the i-th column.
        final List<ClusteringOrder> aDirections = mMetadata.getClusteringOrder();
        for (int i = 0; i < aClustering.size(); i++) {
            // For clustering columns (day DESC, id) at row positions 2 and 0, the result is [2
            // descending, 0 ascending].
            aOrder.add(new RelFieldCollation(aColumns.indexOf(aClustering.get(i).getName()),
                                             aDirections.get(i) == ClusteringOrder.DESC ? RelFieldCollation.Direction.DESCENDING
                                                                                         : RelFieldCollation.Direction.ASCENDING));
        }
        return aOrder;
    }

    private List<String> columnNames() {
        return mMetadata.getColumns().stream().map(ColumnMetadata::getName).collect(Collectors.toList());
    }

    @Override
    public RelDataType getRowType(final RelDataTypeFactory theTypeFactory) {
        // Primary-key columns are collected first, so each column's nullability can be set from
        // membership in this list.
        final List<String> aKeys = new ArrayList<>(getPartitionKeys());
        aKeys.addAll(getClusteringKeys());
        final RelDataTypeFactory.Builder aBuilder = theTypeFactory.builder();
        for (ColumnMetadata aColumn : mMetadata.getColumns()) {
            // A key column is NOT NULL and every other column is nullable.
            aBuilder.add(aColumn.getName(), theTypeFactory.createTypeWithNullability(theTypeFactory.createSqlType(sqlType(aColumn.getType())),
                                                                                    !aKeys.contains(aColumn.getName())));
        }
        return aBuilder.build();
    }

    /**
     * Text-like types, including inet, uuid and timeuuid, become VARCHAR. Varint and decimal both
     * become DECIMAL, counter becomes BIGINT, float becomes REAL and blob becomes VARBINARY. Every
     * other type, such as the collection types, becomes ANY.
     */
    private static SqlTypeName sqlType(final DataType theType) {
        switch (theType.getName()) {
            case ASCII:
            case TEXT:
            case VARCHAR:
            case INET:
            case UUID:
            case TIMEUUID:
                return SqlTypeName.VARCHAR;
            case BOOLEAN:
                return SqlTypeName.BOOLEAN;
            case TINYINT:
                return SqlTypeName.TINYINT;
            case SMALLINT:
                return SqlTypeName.SMALLINT;
            case INT:
                return SqlTypeName.INTEGER;
            case BIGINT:
            case COUNTER:
                return SqlTypeName.BIGINT;
            case VARINT:
            case DECIMAL:
                return SqlTypeName.DECIMAL;
            case FLOAT:
                return SqlTypeName.REAL;
            case DOUBLE:
                return SqlTypeName.DOUBLE;
            case DATE:
                return SqlTypeName.DATE;
            case TIME:
                return SqlTypeName.TIME;
            case TIMESTAMP:
                return SqlTypeName.TIMESTAMP;
            case BLOB:
                return SqlTypeName.VARBINARY;
            default:
                return SqlTypeName.ANY;
        }
    }

    @Override
    public Statistic getStatistic() {
        final List<String> aColumns = columnNames();
        final List<ImmutableBitSet> aKeys = new ArrayList<>();
        final List<String> aPrimaryKey = new ArrayList<>(getPartitionKeys());
        aPrimaryKey.addAll(getClusteringKeys());
        // The first key is the full primary key, partition columns then clustering columns, as
        // column positions: with columns (id, name, ts) and key (id, ts) it is {0, 2}.
        aKeys.add(ImmutableBitSet.of(aPrimaryKey.stream().map(aColumns::indexOf).collect(Collectors.toList())));
        for (Set<String> aKeySet : mUniqueKeySetAdditions) {
            // A configured set that names a column the table lacks is skipped, so indexOf never
            // sees an unknown name here.
            if (aColumns.containsAll(aKeySet)) {
                aKeys.add(ImmutableBitSet.of(aKeySet.stream().map(aColumns::indexOf).collect(Collectors.toList())));
            }
        }
        // Only keys are reported; row count, referential constraints and collations are left
        // unset.
        return Statistics.of(null, aKeys, null, null);
    }

    @Override
    public RelNode toRel(final RelOptTable.ToRelContext theContext, final RelOptTable theTable) {
        // No source-specific scan node is used; the plan holds a logical scan of this table with
        // the context's hints.
        return LogicalTableScan.create(theContext.getCluster(), theTable, theContext.getTableHints());
    }

    @Override
    public String toString() {
        return "CassandraTable {" + mMetadata.getName() + "}";
    }
}
