/*
 * Estimates join output row counts for the planner. For inner, left and right joins with a
 * non-empty ON condition, getRowCount splits the condition into side filters and adds not-null
 * filters on the join keys. It then asks the metadata query for key NDVs, input row counts, key
 * uniqueness and side selectivities. Which side is unique on its equality columns picks the
 * formula, and non-unique inner joins over a nested join use a selectivity taken from that join's
 * inputs. Every other case falls back to RelMdUtil.getJoinRowCount.
 */
package com.selrobex.drasator.virtual.vega.calcite;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.virtual.vega.RelUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinInfo;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.metadata.BuiltInMetadata;
import org.apache.calcite.rel.metadata.MetadataDef;
import org.apache.calcite.rel.metadata.MetadataHandler;
import org.apache.calcite.rel.metadata.ReflectiveRelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMdUtil;
import org.apache.calcite.rel.metadata.RelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.util.BuiltInMethod;
import org.apache.calcite.util.ImmutableBitSet;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Row count estimation for inner, left and right joins with an ON-condition, taking the uniqueness
 * of the equi-join columns, the NDVs of the join keys and the selectivity of the side filters into account.
 * Other joins fall back to {@code RelMdUtil.getJoinRowCount}.
 */
public class DrasatorRelMdRowCount implements MetadataHandler<BuiltInMetadata.RowCount> {
	/**
	 * Registers this handler for the row-count metadata method; the reflective provider dispatches
	 * to getRowCount by its Join parameter type.
	 */
	public static final RelMetadataProvider SOURCE = ReflectiveRelMetadataProvider.reflectiveSource(BuiltInMethod.ROW_COUNT.method, new DrasatorRelMdRowCount());

	public @Nullable Double getRowCount(Join rel, RelMetadataQuery mq) {
		List<RexNode> initJoinFilters = RelOptUtil.conjunctions(rel.getCondition());
		if (!initJoinFilters.isEmpty() &&
				(rel.getJoinType() == JoinRelType.INNER ||
				  rel.getJoinType() == JoinRelType.LEFT ||
				  rel.getJoinType() == JoinRelType.RIGHT)) {
			List<RexNode> leftFilters = new ArrayList<>();
			List<RexNode> rightFilters = new ArrayList<>();
			List<RexNode> joinFilters = new ArrayList<>(initJoinFilters);
			// For a left join only right-side conjuncts are pushed, since an ON filter on the
			// preserved left input does not remove its rows; right joins mirror this.
			RelOptUtil.classifyFilters(rel, joinFilters, false,
					!rel.getJoinType().generatesNullsOnRight(), !rel.getJoinType().generatesNullsOnLeft(),
					joinFilters, leftFilters, rightFilters);

			// leftKeys and rightKeys hold the paired equi-join column indexes, each relative to
			// its own input.
			JoinInfo info = rel.analyzeCondition();
			final RexBuilder rexBuilder = rel.getCluster().getRexBuilder();
			// add not-null filters for the join keys
			if (rel.getJoinType() != JoinRelType.LEFT) {
				// Inner and right joins drop left rows with null keys, so the left keys get
				// not-null filters; a left join keeps those rows.
				info.leftKeys.stream().map(key -> (RexCall) RelUtil.makeNotNull(rexBuilder, rel.getLeft(), key).orElse(null))
						.forEach(leftFilters::add);
			}
			if (rel.getJoinType() != JoinRelType.RIGHT) {
				// Mirrors the left case: only a right join keeps right rows whose keys are null.
				info.rightKeys.stream().map(key -> (RexCall) RelUtil.makeNotNull(rexBuilder, rel.getRight(), key).orElse(null))
						.forEach(rightFilters::add);
			}
			// Passing true makes an empty filter list compose to null rather than a TRUE literal.
			RexNode leftPred =
					RexUtil.composeConjunction(rexBuilder, leftFilters, true);
			RexNode rightPred =
					RexUtil.composeConjunction(rexBuilder, rightFilters, true);

			ImmutableBitSet lhsBitset = ImmutableBitSet.of(info.leftKeys);
			ImmutableBitSet rhsBitset = ImmutableBitSet.of(info.rightKeys);
			// NDVs of the full key sets, with no predicate; either may be null when unknown.
			Double leftNdv = mq.getDistinctRowCount(rel.getLeft(), lhsBitset, null);
			Double leftCount = mq.getRowCount(rel.getLeft());
			Double rightNdv = mq.getDistinctRowCount(rel.getRight(), rhsBitset, null);
			Double rightCount = mq.getRowCount(rel.getRight());

			if (leftCount == null || rightCount == null) {
				return RelMdUtil.getJoinRowCount(mq, rel, rel.getCondition());
			}
			// The left input's field count is the offset separating left from right column indexes
			// in the condition.
			Pair<ImmutableBitSet, ImmutableBitSet> equalityBitSets = getColumnEqualityBitSets(initJoinFilters, rel.getLeft().getRowType().getFieldCount());
			boolean leftUnique = RelMdUtil.areColumnsDefinitelyUnique(mq, rel.getLeft(), equalityBitSets.first);
			boolean rightUnique = RelMdUtil.areColumnsDefinitelyUnique(mq, rel.getRight(), equalityBitSets.second);
			Double leftSelectivity = mq.getSelectivity(rel.getLeft(), leftPred);
			Double rightSelectivity = mq.getSelectivity(rel.getRight(), rightPred);
			Double otherFilterSelectivity = (leftSelectivity == null || rightSelectivity == null) ? null :
				leftSelectivity * rightSelectivity;
			// If either side selectivity is unknown, the side filters are ignored (factor 1.0).
			otherFilterSelectivity = otherFilterSelectivity == null ? 1.0 : otherFilterSelectivity;
			if (leftUnique && rightUnique) {
				// Unique on both sides, each row matches at most one row on the other side, so the
				// smaller input bounds the result.
				return otherFilterSelectivity * Math.min(leftCount, rightCount);
			} else if (leftUnique) {
				if (rel.getJoinType() == JoinRelType.RIGHT) {
					// A right join keeps every right row, and a unique left key gives each at most
					// one match, so the count is the right count.
					return otherFilterSelectivity * rightCount;
				}
				// Each left key value matches about rightCount / rightNdv rows; e.g. leftNdv 50,
				// rightCount 1000, rightNdv 100 give min(50 * 10, 1000) = 500 before the filter
				// factor.
				return otherFilterSelectivity * ((leftNdv != null && rightNdv != null && rightNdv > 0) ? Math.min(leftNdv * (rightCount / rightNdv), rightCount) : rightCount);
			} else if (rightUnique) {
				if (rel.getJoinType() == JoinRelType.LEFT) {
					return otherFilterSelectivity * leftCount;
				}
				return otherFilterSelectivity * ((leftNdv != null && rightNdv != null && leftNdv > 0) ? Math.min(rightNdv * (leftCount / leftNdv), leftCount) : leftCount);
			} else if (rel.getJoinType() == JoinRelType.INNER && (rel.getLeft() instanceof Join || rel.getRight() instanceof Join)) {
				double leftEstimate = leftNdv == null ? leftCount : leftNdv;
				double rightEstimate = rightNdv == null ? rightCount : rightNdv;
				double selectivity = Math.min(
						// the ON condition is more important
						outermostJoinSelectivity(rel, leftEstimate, rightEstimate, mq),
						// as are the side filters
						otherFilterSelectivity);
				// E.g. estimates 100 and 200 with selectivity 0.01 give 200 rows.
				return selectivity * leftEstimate * rightEstimate;
			}
		}
		return RelMdUtil.getJoinRowCount(mq, rel, rel.getCondition());
	}

	// the smaller of the selectivities driven by the nested joins on either side
	private static double outermostJoinSelectivity(Join rel, double lhsCount, double rhsCount, RelMetadataQuery mq) {
		// A side that is not a join contributes a neutral factor of 1 to the minimum.
		double lhsDriven =
				rel.getLeft() instanceof Join ?
						outermostSelectivity((Join)rel.getLeft(), rhsCount, mq) : 1;
		double rhsDriven =
				rel.getRight() instanceof Join ?
						outermostSelectivity((Join)rel.getRight(), lhsCount, mq) : 1;
		return
				Math.min(lhsDriven, rhsDriven);
	}

	private static double outermostSelectivity(Join join, double otherSideCount, RelMetadataQuery mq) {
		// The other side's estimate over the nested join's cross-product size, e.g. 50 against
		// inputs of 100 and 200 rows gives 50 / 20000 = 0.0025.
		return otherSideCount / (join.getLeft().estimateRowCount(mq) * join.getRight().estimateRowCount(mq));
	}

	// get columns where equality constraints are used
	// used for the uniqueness checks
	private Pair<ImmutableBitSet, ImmutableBitSet> getColumnEqualityBitSets(List<RexNode> conjunctions, int offset) {
		ImmutableBitSet.Builder lhsBuilder = ImmutableBitSet.builder();
		ImmutableBitSet.Builder rhsBuilder = ImmutableBitSet.builder();
		for (RexNode pred : conjunctions) {
			// Only EQUALS conjuncts count; every input reference among their operands is marked,
			// whichever side it belongs to.
			if (pred.isA(SqlKind.EQUALS)) {
				List<RexNode> args = ((RexCall)pred).getOperands();
				List<RexInputRef> frs =
						args.stream().filter(n -> n instanceof RexInputRef).map(n -> (RexInputRef)n).collect(Collectors.toList());
				for (RexInputRef fr : frs) {
					// Indexes below the offset belong to the left input; the rest shift back to
					// right-input positions, e.g. with 4 left fields index 6 becomes right column
					// 2.
					if (fr.getIndex() < offset) {
						lhsBuilder.set(fr.getIndex());
					} else {
						rhsBuilder.set(fr.getIndex() - offset);
					}
				}
			}
		}
		return Pair.create(lhsBuilder.build(), rhsBuilder.build());
	}

	@Override public MetadataDef<BuiltInMetadata.RowCount> getDef() {
		return BuiltInMetadata.RowCount.DEF;
	}
}
