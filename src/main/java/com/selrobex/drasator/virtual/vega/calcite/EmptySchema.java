/*
 * A shared RelOptSchema with no tables, which gives relational tables built during translation a
 * schema and a type factory without tying them to any source.
 */
package com.selrobex.drasator.virtual.vega.calcite;

import java.util.List;

import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelOptSchema;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeSystem;
import org.apache.calcite.sql.type.SqlTypeFactoryImpl;

/**
 * A schema without tables, for the tables made up during translation (a VALUES block, a path
 * result) that belong to no source schema.
 */
public final class EmptySchema implements RelOptSchema {

    public static final EmptySchema INSTANCE = new EmptySchema();

    /**
     * One SQL type factory on Calcite's default type system, shared by every caller through the
     * singleton.
     */
    private final RelDataTypeFactory mTypeFactory = new SqlTypeFactoryImpl(RelDataTypeSystem.DEFAULT);

    private EmptySchema() {
    }

    @Override
    public RelOptTable getTableForMember(final List<String> theNames) {
        // Always null, since no name resolves to a table here.
        return null;
    }

    @Override
    public RelDataTypeFactory getTypeFactory() {
        return mTypeFactory;
    }

    @Override
    public void registerRules(final RelOptPlanner thePlanner) {
    }
}
