/*
 * Specialises the MSSQL dialect for serverless Synapse. It reports its own platform and turns off
 * foreign keys, recursive CTEs and cardinality estimates, and it inherits table index lookup
 * unchanged. Only TRIM is rewritten here, through a TrimUnparser built with (true, false). Unlike
 * the dedicated variant, SELECTs get no grouping transform and reach VegaMssqlDialect as they are.
 */
package com.selrobex.drasator.virtual.vega.dialect;

import com.selrobex.drasator.virtual.vega.calcite.TrimUnparser;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.ColumnMetadata;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.JdbcTableIndexInfo;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;

import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;

/**
 * Dialect for Synapse Azure warehousing platform.
 *
 */
public class VegaSynapseServerlessDialect extends VegaMssqlDialect {

    public VegaSynapseServerlessDialect(SqlDialect.Context context) {
        super(context);
    }

    @Override
    public DatabasePlatform getDb() {
        return DatabasePlatform.SYNAPSE_SERVERLESS;
    }

    @Override
    public boolean supportsForeignKeys() {
        return false;
    }

    @Override
    public boolean providesCardinalityEstimates() {
        // Returns false here, whereas the dedicated Synapse dialect keeps whatever
        // VegaMssqlDialect reports.
        return false;
    }

    @Override
    public boolean supportsRecursiveCte() {
        return false;
    }

    @Override
    public JdbcTableIndexInfo getTableIndexInfo(Connection theConnection, String theCatalogName, String theSchemaName, String theTableName, LinkedHashMap<String, ColumnMetadata> theColumns) throws SQLException {
        // Delegates unchanged to VegaMssqlDialect, and any SQLException propagates to the caller.
        return super.getTableIndexInfo(theConnection, theCatalogName, theSchemaName, theTableName, theColumns);
    }

    @Override
    public void unparseCall(SqlWriter writer, SqlCall call, int leftPrec, int rightPrec) {
        if (call.getOperator() == SqlStdOperatorTable.TRIM) {
            new TrimUnparser(true, false).unparseTrim(writer, call, leftPrec, rightPrec);
        }
        else {
            super.unparseCall(writer, call, leftPrec, rightPrec);
        }
    }
}
