/*
 * Specialises the MSSQL dialect for a dedicated Synapse pool. It reports its own platform, turns
 * off VALUES lists, recursive CTEs and foreign keys, and asks for offsets to be handled manually.
 * Table index lookup is inherited unchanged. TRIM is written by a TrimUnparser built with (true,
 * false), SELECTs are rewritten by ConstantGroupByTransformer.noEmptyGroupingSetSupport(), and
 * other calls go straight to VegaMssqlDialect.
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
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;

/**
 * Dialect for Synapse Azure warehousing platform.
 *
 * Builds on the MSSQL dialect.
 *
 */
public class VegaSynapseDedicatedDialect extends VegaMssqlDialect {

    public VegaSynapseDedicatedDialect(SqlDialect.Context context) {
        super(context);
    }

    @Override
    public DatabasePlatform getDb() {
        return DatabasePlatform.SYNAPSE_DEDICATED;
    }

    @Override
    public boolean supportsValuesList() {
        return false;
    }


    @Override
    public boolean supportsRecursiveCte() {
        return false;
    }

    @Override
    public boolean supportsForeignKeys() {
        return false;
    }

    @Override
    public boolean requiresManualOffset() {
        return true;
    }

    @Override
    public JdbcTableIndexInfo getTableIndexInfo(Connection theConnection, String theCatalogName, String theSchemaName, String theTableName, LinkedHashMap<String, ColumnMetadata> theColumns) throws SQLException {
        // Delegates unchanged to VegaMssqlDialect, so any SQLException it throws reaches the
        // caller.
        return super.getTableIndexInfo(theConnection, theCatalogName, theSchemaName, theTableName, theColumns);
    }

    @Override
    public void unparseCall(SqlWriter writer, SqlCall call, int leftPrec, int rightPrec) {
        if (call.getOperator() == SqlStdOperatorTable.TRIM) {
            new TrimUnparser(true, false).unparseTrim(writer, call, leftPrec, rightPrec);
        }
        else if (call.getKind() == SqlKind.SELECT) {
            // The transformed SELECT still goes through VegaMssqlDialect.unparseCall, so that
            // dialect's own rewrites are applied on top of this one.
            super.unparseCall(
                    writer,
                    ConstantGroupByTransformer.noEmptyGroupingSetSupport().transform((SqlSelect) call),
                    leftPrec, rightPrec);
        }
        else {
            super.unparseCall(writer, call, leftPrec, rightPrec);
        }
    }
}
