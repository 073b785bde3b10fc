package com.drasator.spark.datasource;

import com.drasator.spark.utils.ConnectionUtils;
import com.drasator.spark.utils.ERUtils;

import java.util.Map;

import org.apache.spark.sql.connector.catalog.Table;
import org.apache.spark.sql.connector.catalog.TableProvider;
import org.apache.spark.sql.connector.expressions.Transform;
import org.apache.spark.sql.sources.DataSourceRegister;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.sql.util.CaseInsensitiveStringMap;

/**
 * An implementation of a Spark SQL datasource for Drasator databases, registered under the short name {@code drasator}.
 *
 * <p>
 * The schema is inferred from the connection options unless one is given; entity resolution jobs use their own query schema.
 * </p>
 */
public class DrasatorSource implements TableProvider, DataSourceRegister {
    @Override
    public StructType inferSchema(CaseInsensitiveStringMap options) {
        // Entity resolution options take precedence over inferring the schema from the connection.
        if (ERUtils.isEntityResolutionJob(options)) {
            return ERUtils.getERQuerySchema(options);
        } else {
            return ConnectionUtils.inferSchema(options);
        }
    }
    @Override
    public Table getTable(StructType schema, Transform[] partitioning, Map<String, String> options) {
        return new DrasatorTable(schema, options);
    }
    @Override
    public boolean supportsExternalMetadata() {
        // Lets callers supply their own schema, which then reaches getTable in place of
        // inferSchema.
        return true;
    }
    @Override
    public String shortName() {
        return "drasator";
    }
}
