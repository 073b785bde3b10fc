/*
 * Estimates predicate selectivity for table scans and joins. For a scan, conjuncts that equate a
 * column with a literal are collected as columns and the rest kept as a remainder. Unique columns
 * then give one row; otherwise the estimate is 1/NDV of those columns times the remainder's
 * selectivity, found by a recursive metadata query. Joins other than semi joins multiply the side
 * selectivities of pushed filters by a guess for what stays on the join.
 */
package com.selrobex.drasator.virtual.vega.calcite;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.metadata.ReflectiveRelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMdSelectivity;
import org.apache.calcite.rel.metadata.RelMdUtil;
import org.apache.calcite.rel.metadata.RelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.util.BuiltInMethod;
import org.apache.calcite.util.ImmutableBitSet;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Selectivity of table scans uses the NDVs of the columns compared to constants,
 * and selectivity of non-semi joins combines the pushed-down side filters with a guess for the rest.
 */
public class DrasatorRelMdSelectivity
    extends RelMdSelectivity
{
  /**
   * Registers this handler for the selectivity metadata method.
   */
  public static final RelMetadataProvider SOURCE =
      ReflectiveRelMetadataProvider.reflectiveSource(
          BuiltInMethod.SELECTIVITY.method, new DrasatorRelMdSelectivity());

  public
  @Override
  Double getSelectivity(TableScan tableScan, RelMetadataQuery mq, RexNode predicate) {
    // A null predicate filters nothing; the recursive call below with a null remainder relies on
    // this.
    if (predicate == null) {
      return 1.0;
    }
    List<RexNode> remainder = new ArrayList<>();
    // Fills remainder with conjuncts that are not equalities against literals, e.g. $0 = 5 AND $2
    // > 3 gives columns {0} and remainder [$2 > 3].
    ImmutableBitSet columns = getConstantsEqualityConditionColumns(predicate, remainder);
    Double rowCount = mq.getRowCount(tableScan);

    if (columns.isEmpty() || rowCount == null) {
      return DrasatorRelMdUtil.guessSelectivity(predicate);
    }

    if (RelMdUtil.areColumnsDefinitelyUnique(mq, tableScan, columns)) {
      // Unique columns fixed to constants match at most one row, e.g. 0.001 for a 1000-row table;
      // the remainder is not applied here.
      return 1 / rowCount;
    } else {
      RexNode remainingPred =
          remainder.isEmpty() ?
              null :
              RexUtil.composeConjunction(
                  tableScan.getCluster().getRexBuilder(), remainder, true);
      Double ndv = mq.getDistinctRowCount(tableScan, columns, null);
      Double selectivity = mq.getSelectivity(tableScan, remainingPred);
      selectivity = selectivity == null ? DrasatorRelMdUtil.guessSelectivity(predicate) : selectivity;
      if (ndv != null && ndv > 0) {
        // E.g. NDV 20 and remainder selectivity 0.5 give 0.025.
        return (1 / ndv) * selectivity;
      }
    }

    // Reached when the NDV is unknown or zero.
    return DrasatorRelMdUtil.guessSelectivity(predicate);
  }

  @Override
  public @Nullable
  Double getSelectivity(Join rel, RelMetadataQuery mq, @Nullable RexNode predicate) {
    if (rel.isSemiJoin()) {
      // Semi joins keep Calcite's handling.
      return super.getSelectivity(rel, mq, predicate);
    } else {
      List<RexNode> initJoinFilters = RelOptUtil.conjunctions(predicate);
      List<RexNode> leftFilters = new ArrayList<>();
      List<RexNode> rightFilters = new ArrayList<>();
      List<RexNode> joinFilters = new ArrayList<>();
      // Pushed conjuncts are removed from initJoinFilters, and pushed reports whether any moved;
      // only sides that are not null-generating receive them.
      boolean
          pushed =
          RelOptUtil.classifyFilters(rel, initJoinFilters, false,
              !rel.getJoinType().generatesNullsOnRight(), !rel.getJoinType()
                  .generatesNullsOnLeft(), joinFilters,
              leftFilters, rightFilters);

      RexBuilder
          rexBuilder =
          rel.getCluster().getRexBuilder();
      double selectivity = 1.0;
      if (pushed) {
        selectivity *= mq.getSelectivity(rel.getLeft(),
            RexUtil.composeConjunction(rexBuilder, leftFilters, true));
        selectivity *= mq.getSelectivity(rel.getRight(),
            RexUtil.composeConjunction(rexBuilder, rightFilters, true));
      }

      // The conjuncts that could not be pushed get only the heuristic guess.
      List<RexNode> nonPushableAndJoinFilter =
          Stream.concat(initJoinFilters.stream(), joinFilters.stream())
              .collect(Collectors.toList());
      if (!nonPushableAndJoinFilter.isEmpty()) {
        selectivity *= DrasatorRelMdUtil.guessSelectivity(
            RexUtil.composeConjunction(rexBuilder,
              nonPushableAndJoinFilter, true));
      }
      return selectivity;
    }
  }

  private ImmutableBitSet getConstantsEqualityConditionColumns(RexNode condition, List<RexNode> remainder) {
    ImmutableBitSet.Builder builder = ImmutableBitSet.builder();
    switch (condition.getKind()) {
      case EQUALS:
        if (condition instanceof RexCall) {
          List<RexNode> args = ((RexCall)condition).getOperands();
          Optional<RexInputRef> fr = args.stream().filter(n -> n instanceof RexInputRef).findFirst().map(n -> (RexInputRef)n);
          Optional<RexLiteral> val = args.stream().filter(n -> n instanceof RexLiteral).findFirst().map(n -> (RexLiteral)n);
          if (fr.isPresent() && val.isPresent()) {
            builder.set(fr.get().getIndex());
          }
        }
        break;
      case AND:
        if (condition instanceof RexCall) {
          ((RexCall)condition).getOperands().forEach(o -> builder.addAll(getConstantsEqualityConditionColumns(o, remainder)));
        }
        break;
      default:
        remainder.add(condition);
        break;
    }
    return builder.build();
  }
}
