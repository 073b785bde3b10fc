/*
 * Estimates distinct row counts for the planner's metadata queries, and SOURCE registers it as a
 * reflective handler. For table scans the inherited estimate comes first. Only when that estimate
 * is null and the scan is a JdbcTableScan does the JDBC table's index information supply a figure,
 * which is then scaled by the predicate's selectivity. Joins delegate to Calcite's join helper.
 */
package com.selrobex.drasator.virtual.vega.calcite;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.JdbcTableIndexInfo;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.metadata.ReflectiveRelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMdDistinctRowCount;
import org.apache.calcite.rel.metadata.RelMdUtil;
import org.apache.calcite.rel.metadata.RelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.BuiltInMethod;
import org.apache.calcite.util.ImmutableBitSet;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * For JDBC table scans whose distinct row count is otherwise unknown, we first check if there is an
 * index with all columns given, and otherwise return the product of the NDVs.
 */

public class DrasatorRelMdDistinctRowCount extends RelMdDistinctRowCount {
	private DrasatorRelMdDistinctRowCount() {}

	/**
	 * Exposes this handler to a metadata provider chain; the private constructor makes this the
	 * only instance.
	 */
	public static final RelMetadataProvider SOURCE =
			ReflectiveRelMetadataProvider.reflectiveSource(
					BuiltInMethod.DISTINCT_ROW_COUNT.method, new DrasatorRelMdDistinctRowCount());

	private @Nullable
	Double computeDistinctRowCountInternal(JdbcTableScan scan, RelMetadataQuery mq, ImmutableBitSet groupKey) {
		final JdbcTableIndexInfo indexInfo = scan.getJdbcTable().getTableIndexInfo();
		final Cardinality card = indexInfo.distinctValues(groupKey);
		if (card.isKnown()) {
			return card.value();
		}

		// Fallback: multiply the single-column NDVs; one unknown column abandons the estimate and
		// yields null.
		double ndvProduct = 1.0;
		boolean allNdv = true;
		for (int i : groupKey) {
			final Cardinality ndvCard = indexInfo.distinctValues(ImmutableBitSet.of(i));
			if (!ndvCard.isKnown()) {
				allNdv = false;
				break;
			} else {
				ndvProduct *= ndvCard.value();
			}
		}
		if (allNdv) {
			// The product is capped by the row count, e.g. NDVs 10 and 20 give 200, but a 150-row
			// scan returns 150.
			return Math.min(ndvProduct, mq.getRowCount(scan).doubleValue());
		}
		return null;
	}

	// see RelMdDistinctRowCount.java
	@Override public @Nullable
	Double getDistinctRowCount(TableScan rel,
								RelMetadataQuery mq,
								ImmutableBitSet groupKey,
								RexNode predicate) {
		final Double rowCount = mq.getRowCount(rel);

		if (rowCount == null) {
			return null;
		}

		Double selectivity = mq.getSelectivity(rel, predicate);
		// With an empty group key the result is the filtered row count, e.g. 1000 rows at
		// selectivity 0.1 give 100.
		if (groupKey.isEmpty() && selectivity != null) {
			return rowCount * selectivity;
		}

		// The cast selects the inherited RelNode overload instead of recursing into this one.
		Double ndv = getDistinctRowCount((RelNode)rel, mq, groupKey, predicate);
		if (ndv == null && rel instanceof JdbcTableScan) {
			ndv = computeDistinctRowCountInternal((JdbcTableScan)rel, mq, groupKey);
			// Index-derived counts ignore the predicate, so they are scaled by its selectivity
			// when one is known.
			if (ndv != null && selectivity != null) {
				ndv *= selectivity;
			}
		}
		return ndv;
	}

	@Override public @Nullable
	Double getDistinctRowCount(Join rel, RelMetadataQuery mq, ImmutableBitSet groupKey,
			@Nullable RexNode predicate) {
		return RelMdUtil.getJoinDistinctRowCount(mq, rel, rel.getJoinType(), groupKey,
				predicate, true);
	}
}
