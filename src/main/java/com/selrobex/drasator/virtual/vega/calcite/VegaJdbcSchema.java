/*
 * A Calcite schema over one catalog and schema of a JDBC data source. create names it after the
 * last part of the schema's name. It also builds a JDBC convention from the source's dialect and
 * from an expression that reaches this sub-schema under the parent. The table map is read from the
 * source's metadata on first use and kept. Each table receives this schema, through which it
 * reaches the convention and the data source.
 */
package com.selrobex.drasator.virtual.vega.calcite;

import com.selrobex.drasator.virtual.vega.rdbms.JdbcDataSource;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.CatalogSchema;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.QualifiedTableName;

import java.util.Map;

import org.apache.calcite.adapter.jdbc.JdbcConvention;
import org.apache.calcite.linq4j.tree.Expression;
import org.apache.calcite.schema.Schema;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.schema.Schemas;
import org.apache.calcite.schema.Table;
import org.apache.calcite.schema.impl.AbstractSchema;

import shadow.com.google.common.google.common.collect.ImmutableMap;

/**
 * A schema of a relational data source: its tables (and views), as the data source's metadata
 * lists them, scanned in the JDBC convention of the source's dialect.
 */
public class VegaJdbcSchema extends AbstractSchema {

    private final JdbcDataSource mDataSource;

    private final CatalogSchema mCatalogSchema;

    private final JdbcConvention mConvention;

    private Map<String, Table> mTables;

    private VegaJdbcSchema(final JdbcDataSource theDataSource, final CatalogSchema theCatalogSchema, final JdbcConvention theConvention) {
        mDataSource = theDataSource;
        mCatalogSchema = theCatalogSchema;
        mConvention = theConvention;
    }

    /**
     * Makes the schema that holds the tables of the given catalog and schema of the data source,
     * to be added to the given parent under the schema's name.
     */
    public static Schema create(final SchemaPlus theParent, final CatalogSchema theCatalogSchema, final JdbcDataSource theDataSource) {
        // The last name part is used, so ['sales', 'public'] gives the name 'public', and an empty
        // name list fails here.
        final String aName = theCatalogSchema.names().get(theCatalogSchema.names().size() - 1);
        // The expression refers to the sub-schema by this name, so the schema has to be added to
        // the parent under the same name.
        final Expression aExpression = Schemas.subSchemaExpression(theParent, aName, VegaJdbcSchema.class);
        final JdbcConvention aConvention = JdbcConvention.of(theDataSource.getDialect().getCalciteDialect(), aExpression, aName);
        return new VegaJdbcSchema(theDataSource, theCatalogSchema, aConvention);
    }

    public JdbcConvention getConvention() {
        return mConvention;
    }

    public JdbcDataSource getDataSource() {
        return mDataSource;
    }

    @Override
    protected synchronized Map<String, Table> getTableMap() {
        // Built once under the object's lock, and later calls return the same map.
        if (mTables == null) {
            final ImmutableMap.Builder<String, Table> aTables = ImmutableMap.builder();
            for (QualifiedTableName aTable : mDataSource.getTables(mCatalogSchema)) {
                aTables.put(aTable.getTableName(), new VegaJdbcTable(this, aTable));
            }
            // When two listed tables share a name, the last one is kept instead of the build
            // failing.
            mTables = aTables.buildKeepingLast();
        }
        return mTables;
    }

    @Override
    public boolean isMutable() {
        // Tables cannot be added to this schema through Calcite.
        return false;
    }
}
