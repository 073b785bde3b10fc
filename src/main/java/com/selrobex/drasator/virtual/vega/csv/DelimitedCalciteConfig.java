/*
 * Sets up a Calcite framework whose default schema "DELIMITED" holds one table, named by the empty
 * string, with a nullable VARCHAR column for each header name in the given order. The primary key
 * names become a bit set of column positions, exposed through the table's statistic.
 * getOrderedColumnNames builds that column list from a header map. newRelBldCtx combines the
 * config, the default dialect and a CqToRelNode-based builder into a RelBuilderContext.
 */
package com.selrobex.drasator.virtual.vega.csv;

import com.selrobex.drasator.virtual.vega.CqToRelNode;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.calcite.VegaStatistic;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.schema.Schema;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.schema.Statistic;
import org.apache.calcite.schema.Table;
import org.apache.calcite.schema.impl.AbstractSchema;
import org.apache.calcite.schema.impl.AbstractTable;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.tools.FrameworkConfig;
import org.apache.calcite.tools.Frameworks;
import org.apache.calcite.util.ImmutableBitSet;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * Configures calcite for processing of delimited files, with every column as a nullable
 * VARCHAR and an asserted primary key.
 */
class DelimitedCalciteConfig {

    private final FrameworkConfig mConfig;

    DelimitedCalciteConfig(List<String> columnNames, Set<String> primaryKey) {
        // A root schema without Calcite's metadata schema; only the DELIMITED sub-schema is added.
        final SchemaPlus rootSchema = Frameworks.createRootSchema(false);
        final Schema schema = newSchema(columnNames, primaryKey);
        rootSchema.add("DELIMITED", schema);
        mConfig = Frameworks.newConfigBuilder()
                            .defaultSchema(rootSchema.getSubSchema("DELIMITED"))
                            .build();
    }

    private static Schema newSchema(List<String> columnNames, Set<String> primaryKey) {
        // Computed once up front, so a key column missing from the header fails at construction
        // rather than on first table lookup.
        final ImmutableBitSet primaryKeyBitSet = computePrimaryKey(columnNames, primaryKey);

        return new AbstractSchema() {
            @Override
            protected Map<String, Table> getTableMap() {
                final Table table = new AbstractTable() {
                    @Override
                    public Statistic getStatistic() {
                        // Only the primary key bit set carries information; the row count is zero
                        // and the other lists are empty.
                        return new VegaStatistic(0.0, Collections.emptyList(),
                                primaryKeyBitSet, Collections.emptyList());
                    }
                    @Override
                    public RelDataType getRowType(RelDataTypeFactory typeFactory) {
                        final RelDataTypeFactory.Builder fieldInfo = typeFactory.builder();
                        for (String columnName : columnNames) {
                            final RelDataType sqlType =
                                    typeFactory.createSqlType(SqlTypeName.VARCHAR);
                            // nullable(true) applies to the field just added, so every column
                            // accepts nulls.
                            fieldInfo.add(columnName, sqlType)
                                     .nullable(true);
                        }
                        return fieldInfo.build();
                    }
                };
                // The single table is registered under the empty name.
                return Collections.singletonMap("", table);
            }
        };
    }

    private static ImmutableBitSet computePrimaryKey(List<String> columnNames,
                                                     Set<String> primaryKey) {
        final ImmutableBitSet.Builder builder = ImmutableBitSet.builder();
        // Each key column must match a header name exactly, or an IllegalArgumentException lists
        // the valid names; e.g. columns [id, name] with key {name} set bit 1.
        primaryKey.forEach(column -> {
            int index = columnNames.indexOf(column);
            Preconditions.checkArgument(index != -1, "Primary key column not found in header: " + column +
                    "  Possible values are: " + columnNames);
            builder.set(index);
        });
        return builder.build();
    }

    static List<String> getOrderedColumnNames(Map<String, Integer> headerMap) {
        // Headers map names to column indexes; order the names by index.
        final Integer maxColumn = headerMap.values()
                                           .stream()
                                           .max(Comparator.naturalOrder())
                                           .orElse(0);
        // Gaps in the indexes leave null entries, e.g. {a:0, c:2} gives [a, null, c]; if two names
        // share an index, the last one written wins.
        final String[] columnNames = new String[maxColumn + 1];
        headerMap.forEach((name, index) -> columnNames[index] = name);
        // A fixed-size list backed by the array.
        return Arrays.asList(columnNames);
    }

    RelBuilderContext newRelBldCtx() {
        return new RelBuilderContext(mConfig, VegaSqlDialect.getDefault(),
                                     (rbc, cq) -> new CqToRelNode(rbc, cq).build());
    }
}
