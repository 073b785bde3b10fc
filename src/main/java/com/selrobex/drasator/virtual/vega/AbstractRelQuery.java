/*
 * Base for relational queries that wraps a builder context and the variable info. It works out
 * distinctness and distinct-value estimates by asking the context's metadata query about the
 * RelNode columns that variables bind to. A join first turns this query into a conjunctive query
 * and passes it to RelQuery.join. Replacing the RelNode or moving to another context gives a new
 * SimpleRelQuery with the same bindings, while setCardinality changes this object in place and
 * returns it.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.SimpleVarInfo;
import com.selrobex.drasator.virtual.vega.mapping.ConstantTermMap;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.util.ImmutableBitSet;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;

public abstract class AbstractRelQuery implements RelQuery {

  protected final RelBuilderContext mRelBldCtx;
  /**
   * Starts as unknown until setCardinality stores an estimate; distinctValues reads its value.
   */
  protected Cardinality mCardinality = Cardinality.UNKNOWN;
  /**
   * Holds the bindings, assured vars and var positions; addVarPosition changes it.
   */
  private final RelQueryVarInfo mVarInfo;

  public AbstractRelQuery(RelBuilderContext theRelBldCtx, RelQueryVarInfo theVarInfo) {
    mRelBldCtx = theRelBldCtx;
    mVarInfo = theVarInfo;
  }

  @Override
  public Optional<RelQuery> join(RelQuery other) {
    return RelQuery.join(ConjunctiveQueries.toCq(mRelBldCtx, this), other);
  }

  /**
   * Set cardinality.
   *
   * @param theCardinality the cardinality to set
   * @return the relational query
   */
  @Override
  public RelQuery setCardinality(Cardinality theCardinality) {
    mCardinality = theCardinality;
    return this;
  }

  @Override
  public Cardinality getCardinality() {
    return mCardinality;
  }

  @Override
  public RelQueryVarInfo getVarInfo() {
    return mVarInfo;
  }

  @Override
  public boolean solutionsDistinctForVars(Set<Integer> vars) {
    ImmutableBitSet.Builder fields = ImmutableBitSet.builder();
    // Collects the column index of every field referenced by the bindings of the requested vars;
    // e.g. var 2 bound to a template over columns 0 and 3 gives the bit set {0, 3}.
    getVarBindings().entrySet().stream()
        .filter(e -> vars.contains(e.getKey()))
        .map(Map.Entry::getValue)
        .map(TermMap::getFieldRefs)
        .flatMap(Collection::stream)
        .map(FieldRef::getField)
        .forEach(fields::set);
    var result = mRelBldCtx.metadataQuery(mq -> mq.areColumnsUnique(getRelNode(), fields.build()));
    // The metadata query returns null when it cannot decide, which counts as not distinct.
    return result != null && result;
  }

  @Override
  public Cardinality distinctValues(int var) {
    // A constant binding has exactly one value, whatever the row count.
    if (getVarBindings().get(var) instanceof ConstantTermMap) {
      return Cardinality.of(1.0, Accuracy.PROBABLY_ACCURATE);
    }
    // If the var alone is unique per row, the distinct count equals the row count; otherwise the
    // row count is only an upper bound and is marked as possibly off.
    if (solutionsDistinctForVars(Collections.singleton(var))) {
      return Cardinality.of(getCardinality().value(), Accuracy.PROBABLY_ACCURATE);
    }
    return Cardinality.of(getCardinality().value(), Accuracy.POSSIBLY_OFF);
  }

  @Override
  public String toString() {
    // Prints the plan, then one "?name <- binding" line per var, or nothing after Vars= when there
    // are no bindings.
    return String.format("RelNode=%n%sVars=%s", RelOptUtil.toString(getRelNode()),
        getVarBindings().size() == 0 ? "" : "\n" + getBindingsString());
  }

  @Override
  public String getBindingsString() {
    return getVarBindings().entrySet().stream()
        .map(e -> String.format("?%s <- %s", mRelBldCtx.getVarName(e.getKey()), e.getValue()))
        .collect(Collectors.joining("\n"));
  }

  protected boolean addVarPosition(int var, SimpleVarInfo.VarPosition theVarPosition) {
    // A null position is ignored and reported as not added.
    return theVarPosition == null ? false : mVarInfo.add(var, theVarPosition);
  }

  @Override
  public RelQuery replaceRelNode(RelNode r) {
    // Keeps the bindings and assured vars and merges in this query's var positions, so only the
    // plan changes.
    return new SimpleRelQuery(mRelBldCtx, r,
                              new RelQueryVarInfo(getVarBindings(), getAssuredVars()).mergeVarPositions(mVarInfo));
  }

  @Override
  public RelQuery clearBindings() {
    // This base class does not support dropping bindings.
    throw new UnsupportedOperationException();
  }

  public RelQuery toThreadLocalQuery(RelBuilderContext theRelBldCtx, UnaryOperator<RelNode> f) {
    // The copy carries no assured vars, so this query must not have any.
    Preconditions.checkArgument(mVarInfo.getAssuredVars().isEmpty());
    // The new query gets the transformed plan and the same bindings under the other context, with
    // an empty assured set.
    return new SimpleRelQuery(theRelBldCtx, f.apply(getRelNode()),
                              new RelQueryVarInfo(getVarBindings(), ImmutableSet.of()));
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof RelQuery) {
      // Equality is delegated to compareTo, so any RelQuery that compares as equal counts as
      // equal.
      return compareTo((RelQuery) obj) == 0;
    }
    return false;
  }

}
