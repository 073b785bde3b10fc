/*
 * A Calcite table for one named table of a JDBC source, created by its schema. Metadata is fetched
 * from the data source on the first call that needs it and then cached, and the row type,
 * statistic and index info all read from it. Translating the table gives a JdbcTableScan in the
 * schema's JDBC convention, which the SQL converter writes as the qualified name.
 */
package com.selrobex.drasator.virtual.vega.calcite;

import com.selrobex.drasator.virtual.vega.rdbms.metadata.ColumnMetadata;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.JdbcTableIndexInfo;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.JdbcTableMetadata;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.QualifiedTableName;

import java.util.List;

import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.schema.Schema;
import org.apache.calcite.schema.TranslatableTable;
import org.apache.calcite.schema.impl.AbstractTable;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.type.SqlTypeName;

/**
 * A table (or view) of a relational data source. Its columns, keys, row count and indexes come
 * from the data source's metadata, read the first time they are needed; it is scanned by a
 * {@link JdbcTableScan} that names it in the FROM clause.
 */
public class VegaJdbcTable extends AbstractTable implements TranslatableTable {

    private final VegaJdbcSchema mSchema;

    private final QualifiedTableName mTable;

    /**
     * Null until metadata() first runs, and guarded by the instance lock.
     */
    private JdbcTableMetadata mMetadata;

    VegaJdbcTable(final VegaJdbcSchema theSchema, final QualifiedTableName theTable) {
        mSchema = theSchema;
        mTable = theTable;
    }

    /**
     * Synchronized so that concurrent planners fetch the metadata at most once per table.
     */
    private synchronized JdbcTableMetadata metadata() {
        if (mMetadata == null) {
            mMetadata = mSchema.getDataSource().getTableMetadata(mTable);
        }
        return mMetadata;
    }

    /**
     * @return the table's name parts: [catalog,] [schema,] table
     */
    public List<String> names() {
        return mTable.names();
    }

    /**
     * @return the table's (qualified) name as written in SQL
     */
    public SqlIdentifier tableName() {
        return new SqlIdentifier(mTable.names(), SqlParserPos.ZERO);
    }

    public JdbcTableIndexInfo getTableIndexInfo() {
        final JdbcTableIndexInfo aInfo = metadata().getIndexInfo();
        // A table with no index info gets the shared empty value, so callers need no null check.
        return aInfo == null ? JdbcTableIndexInfo.EMPTY : aInfo;
    }

    @Override
    public VegaStatistic getStatistic() {
        return VegaStatistic.of(metadata());
    }

    @Override
    public Schema.TableType getJdbcTableType() {
        return mTable.getTableType();
    }

    @Override
    public RelDataType getRowType(final RelDataTypeFactory theTypeFactory) {
        final RelDataTypeFactory.Builder aBuilder = theTypeFactory.builder();
        // Fields follow the order of the metadata's column map, and each column's nullability
        // comes from its metadata.
        for (ColumnMetadata aColumn : metadata().getColumns().values()) {
            aBuilder.add(aColumn.getColumnName(), theTypeFactory.createTypeWithNullability(sqlType(theTypeFactory, aColumn),
                                                                                          aColumn.getNullability()));
        }
        return aBuilder.build();
    }

    /**
     * The SQL type of a column from its java.sql.Types code, size and decimal digits; ANY for a
     * code SQL has no type for.
     */
    private static RelDataType sqlType(final RelDataTypeFactory theTypeFactory, final ColumnMetadata theColumn) {
        // The java.sql.Types code is mapped through Calcite's table; an unknown code gives null
        // and becomes ANY.
        final SqlTypeName aName = SqlTypeName.getNameForJdbcType(theColumn.getDataType());
        if (aName == null) {
            return theTypeFactory.createSqlType(SqlTypeName.ANY);
        }
        final int aPrecision = theColumn.getColSize();
        // A size above zero with zero or more decimal digits gives precision and scale where the
        // type allows both: a DECIMAL column of size 10 with 2 digits becomes DECIMAL(10, 2).
        if (aPrecision > 0 && aName.allowsPrecScale(true, true) && theColumn.getDecimalDigits() >= 0) {
            return theTypeFactory.createSqlType(aName, aPrecision, theColumn.getDecimalDigits());
        }
        // Otherwise a type that takes only a precision gets the size, so a VARCHAR column of size
        // 50 becomes VARCHAR(50).
        if (aPrecision > 0 && aName.allowsPrecNoScale()) {
            return theTypeFactory.createSqlType(aName, aPrecision);
        }
        // A size of zero or less leaves the type's default precision.
        return theTypeFactory.createSqlType(aName);
    }

    @Override
    public RelNode toRel(final RelOptTable.ToRelContext theContext, final RelOptTable theTable) {
        return new JdbcTableScan(theContext.getCluster(), theTable, this, mSchema.getConvention());
    }

    @Override
    public String toString() {
        return "VegaJdbcTable {" + mTable.qualify() + "}";
    }
}
