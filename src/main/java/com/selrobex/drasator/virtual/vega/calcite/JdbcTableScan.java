/*
 * A leaf scan in the JDBC convention that carries the `VegaJdbcTable` it reads. When the JDBC
 * implementor walks the tree, it emits a FROM clause naming that table.
 */
package com.selrobex.drasator.virtual.vega.calcite;

import java.util.List;

import org.apache.calcite.adapter.jdbc.JdbcConvention;
import org.apache.calcite.adapter.jdbc.JdbcImplementor;
import org.apache.calcite.adapter.jdbc.JdbcRel;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.rel2sql.SqlImplementor;

import shadow.com.google.common.google.common.collect.ImmutableList;

public class JdbcTableScan extends TableScan implements JdbcRel {
	
	/**
	 * The table named in generated SQL. The constructor asserts it is non-null.
	 */
	final VegaJdbcTable jdbcTable;

	protected JdbcTableScan(final RelOptCluster cluster,
	                     final RelOptTable table,
	                     final VegaJdbcTable jdbcTable,
	                     final JdbcConvention jdbcConvention) {
		// The scan takes the cluster's traits plus the given JDBC convention, and carries no
		// hints.
		super(cluster, cluster.traitSet().plus(jdbcConvention), ImmutableList.of(), table);
		this.jdbcTable = jdbcTable;
		assert jdbcTable != null;
		recomputeDigest();
	}

	@Override
	public RelNode copy(final RelTraitSet traitSet, final List<RelNode> inputs) {
		return copy(inputs, getCluster());
	}

	public VegaJdbcTable getJdbcTable() {
		return jdbcTable;
	}

	/**
	 * Lets a copy move to another cluster while keeping the same table, JDBC table and convention.
	 * As a leaf, it accepts no inputs.
	 */
	public RelNode copy(final List<RelNode> inputs, final RelOptCluster cluster) {
		assert inputs.isEmpty();
		return new JdbcTableScan(cluster, table, jdbcTable, (JdbcConvention) getConvention());
	}

	@Override
	public SqlImplementor.Result implement(final JdbcImplementor implementor) {
		// Produces only a FROM clause naming the table, and passes no alias map.
		return  implementor.result(this.jdbcTable.tableName(), ImmutableList.of(SqlImplementor.Clause.FROM), this, null);
	}
}
