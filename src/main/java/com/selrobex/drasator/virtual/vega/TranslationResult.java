/*
 * Holds the outcome of a translation as either a plan node or a relational query, with one
 * interface to turn it into a plan node, test emptiness, set cardinality and order alternatives.
 * of(PlanNode) runs the empty-node optimizer first and returns the shared EMPTY when the optimized
 * node is Empty. Plan-node results compare by their scan nodes and then by their service nodes.
 * Relational-query results rank above plan-node results and compare among themselves through
 * RelQuery.compareTo.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.index.ScanComparator;
import com.selrobex.drasator.plan.optimizer.EmptyNodeOptimize;
import com.selrobex.drasator.plan.util.ScanCollector;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nonnull;

import org.apache.calcite.util.Util;

import shadow.com.google.common.google.common.collect.Ordering;

public abstract class TranslationResult implements Comparable<TranslationResult>{
  public enum Type {
    RelQuery, PlanNode
  }

  /**
   * SINGLETON is initialised before EMPTY, so it relies on the singleton node not optimizing to
   * Empty; otherwise of() would return the still-null EMPTY.
   */
  public static final TranslationResult SINGLETON = of(PlanNodes.singleton());
  public static final TranslationResult EMPTY = new PlanNodeTranslationResult(PlanNodes.empty());
  public abstract PlanNode toPlanNode();

  /**
   * Only RelQueryTranslationResult overrides this to return its query.
   */
  public Optional<RelQuery> getRelQuery() {
    return Optional.empty();
  }

  public abstract Type getType();

  public abstract boolean isEmpty();

  /**
   * Mutates the wrapped node or query and returns this.
   */
  public abstract TranslationResult setCardinality(Cardinality n);

  public static TranslationResult of(PlanNode unoptimizedNode) {
    // Empty subtrees are pruned before the emptiness check, so a plan that reduces entirely to
    // Empty yields the shared EMPTY instance.
    final PlanNode node = TransformingPlanNodeVisitor.transform(unoptimizedNode, new EmptyNodeOptimize.Visitor());
    if (node.getType() == PlanNodeType.Empty) {
      return EMPTY;
    }
    return new PlanNodeTranslationResult(node);
  }

  /**
   * No optimization is applied here, and the converter runs only when toPlanNode is called.
   */
  public static TranslationResult of(RelQuery relQuery, Function<RelQuery, PlanNode> toPlanNode) {
    return new RelQueryTranslationResult(toPlanNode, relQuery);
  }

  private static class PlanNodeTranslationResult extends TranslationResult {
    private final PlanNode mNode;

    public PlanNodeTranslationResult(PlanNode node) {
      mNode = node;
    }

    @Override
    public PlanNode toPlanNode() {
      return mNode;
    }

    @Override
    public Type getType() {
      return Type.PlanNode;
    }

    @Override
    public TranslationResult setCardinality(Cardinality n) {
      // The node is mutated in place, so on the shared EMPTY instance this affects every holder of
      // EMPTY.
      mNode.setCardinality(n);
      return this;
    }

    @Override
    public boolean isEmpty() {
      return mNode.getType() == PlanNodeType.Empty;
    }

    @Override
    public int compareTo(@Nonnull TranslationResult o) {
      // Currently, we extract a tree of scan nodes and then compare.

      if (this == o) {
        return 0;
      }
      // For a result of another class, the comparison is delegated to it and negated. Against a
      // RelQueryTranslationResult, which returns 1, this gives -1.
      if (!o.getClass().equals(getClass())) {
        return o.compareTo(this) * -1;
      }

      if (mNode.equals(o.toPlanNode())) {
        return 0;
      }

      final List<ScanNode> thisScans = ScanCollector.collect(mNode);
      final List<ScanNode> otherScans = ScanCollector.collect(o.toPlanNode());
      // Scan lists are compared element by element with ScanComparator, and a list that is a
      // prefix of the other ranks lower.
      final int scanComp = Ordering.from(ScanComparator.instance()).lexicographical().compare(thisScans, otherScans);
      if (scanComp == 0) {
        // scans are the same, but query is different.
        // Compare based on included services.
        final Set<PlanNode> thisServices = PlanNodes.findAll(mNode, PlanNodes.is(ServicePlanNode.class), PlanNodes.DEFAULT_TRAVERSE);
        final Set<PlanNode> otherServices = PlanNodes.findAll(o.toPlanNode(), PlanNodes.is(ServicePlanNode.class), PlanNodes.DEFAULT_TRAVERSE);
        // Service nodes are compared by their toString values, element by element in the sets'
        // iteration order.
        return Ordering.usingToString().<PlanNode>lexicographical().compare(thisServices, otherServices);
      } else {
        return scanComp;
      }
    }

    @Override
    public String toString() {
      return String.format("TranslationResult<PlanNode>:\n%s", PlanUtil.toString(mNode));
    }
  }

  public static class RelQueryTranslationResult extends TranslationResult {
    private final Function<RelQuery, PlanNode> mToPlanNode;
    private final RelQuery mRelQuery;

    public RelQueryTranslationResult(Function<RelQuery, PlanNode> toPlanNode, RelQuery relQuery) {
      mToPlanNode = toPlanNode;
      mRelQuery = relQuery;
    }

    @Override
    public PlanNode toPlanNode() {
      // A query implementing ToPlanNode builds its own plan and receives the converter; any other
      // query is passed to the converter directly.
      if (mRelQuery instanceof ToPlanNode) {
        return ((ToPlanNode) mRelQuery).toPlanNode(mToPlanNode);
      } else {
        return mToPlanNode.apply(mRelQuery);
      }
    }

    @Override
    public Optional<RelQuery> getRelQuery() {
      return Optional.of(mRelQuery);
    }

    @Override
    public Type getType() {
      return Type.RelQuery;
    }

    @Override
    public boolean isEmpty() {
      return mRelQuery.isEmpty();
    }

    @Override
    public TranslationResult setCardinality(Cardinality n) {
      mRelQuery.setCardinality(n);
      return this;
    }

    @Override
    public int compareTo(@Nonnull TranslationResult o) {
      // A RelQuery result ranks above any non-RelQuery result.
      if (o.getType() == Type.RelQuery) {
        // Type.RelQuery is reported by RelQueryTranslationResult, whose getRelQuery is always
        // present.
        return mRelQuery.compareTo(o.getRelQuery().get());
      } else {
        return 1;
      }
    }

    @Override
    public String toString() {
      // The label uses the query's class name after the last dot, so a class a.b.SqlQuery prints
      // as TranslationResult<SqlQuery>.
      return String.format("TranslationResult<"+Util.last(Arrays.asList(mRelQuery.getClass().getName().split("\\.")))+">:\n%s", mRelQuery.toString());
    }
  }
}
