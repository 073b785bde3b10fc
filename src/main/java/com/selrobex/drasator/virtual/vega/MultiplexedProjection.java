/*
 * Re-exposes the bindings of a flat source query under target variables, one branch per
 * source-to-target mapping, so a single source row can supply values for several rows of targets.
 * The expanded form is a union with one branch per mapping; it is built lazily on the first call
 * to getExpanded and cached in mExpandedQuery. getRelNode, getVarBindings, getVarInfo, bind and
 * the term-map constrain all delegate to it. join, and constrain with an expression that uses no
 * target variable, instead push the work into the flat source and wrap the result in a new
 * instance with the same mappings. toPlanNode gives a separate plan form, built directly from the
 * flat source's plan.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.ArbitrarySortedMapComparator;
import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.SimpleVarInfo;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.drasator.stark.Value;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.calcite.rel.RelNode;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Sets;
import shadow.com.google.common.google.common.collect.Streams;

/**
 * A RelQuery that projects variables of a flat source query onto multivalued target variables.
 * Most operations delegate to the expanded form: a union with one query per source-to-target mapping.
 */
public class MultiplexedProjection extends AbstractRelQuery implements ToPlanNode {

  /**
   * Supplies the term maps and variable positions that buildExpanded copies onto target variables,
   * and receives join and constrain calls that leave every target variable untouched.
   */
  private final RelQuery mFlatRelQuery; // the flat source of this RelQuery: guaranteed not to be a MultiplexedProjection
  private final ImmutableSet<Integer> mDirectVars; // those vars that don't have multiplexed data
  /**
   * Each map is keyed by source variable with the target as value. Each mapping becomes one
   * projection expression in toPlanNode and one union branch in buildExpanded.
   */
  private final Set<SortedMap<Integer, Integer>> mMultiplexedSrcTgtMappings; // mappings that look like {1 3; 2 4} for (x, y) -> (z, w)
  /**
   * Built in the constructor from the values of every mapping: {1 3; 2 4} and {5 3} give {3, 4}.
   */
  private final ImmutableSet<Integer> mMultiplexedTargetVars; // the projected-out variables
  /**
   * Stays null until getExpanded first runs. join and constrain return new instances, which build
   * their own expansion.
   */
  private RelQuery mExpandedQuery; // lazily initialize

  public MultiplexedProjection(RelBuilderContext relBldCtx,
                               RelQuery flatRelQuery, RelQueryVarInfo expandedVarInfo,
                               ImmutableSet<Integer> directVars,
                               Set<SortedMap<Integer, Integer>> multiplexedSrcTgtMappings) {
    super(relBldCtx, expandedVarInfo);
    // Rejects nesting, so the source's unbind, bind and term maps are never this class's
    // delegating versions.
    Preconditions.checkArgument(!(flatRelQuery instanceof MultiplexedProjection));
    mFlatRelQuery = flatRelQuery;
    mDirectVars = directVars;
    mMultiplexedSrcTgtMappings = multiplexedSrcTgtMappings;
    mMultiplexedTargetVars = mMultiplexedSrcTgtMappings.stream().flatMap(m -> m.values().stream()).collect(ImmutableSet.toImmutableSet());
  }

  @Override
  public PlanNode toPlanNode(Function<RelQuery, PlanNode> toPlanNode) {
    ImmutableList.Builder<ProjectionExpression> proj = ImmutableList.builder();
    mMultiplexedSrcTgtMappings.forEach(p -> {
      ProjectionExpression.Builder expr = ProjectionExpression.builder();
      mDirectVars.forEach(expr::add);
      // Adds each entry as a (source, target) pair in ascending source order, after the direct
      // variables, which pass through unchanged.
      p.entrySet().forEach(Functional.mapEntryBiConsumer(expr::add));
      proj.add(expr.build());
    });

    // ANDs a bound test for every target variable, in ascending order so the expression does not
    // depend on set order. Targets {4, 3} give bound(?3) && bound(?4). If there are no target
    // variables, the reduce is empty and get() throws NoSuchElementException.
    Expression boundFilter = mMultiplexedTargetVars.stream().sorted()
      .map(Expressions::variable)
      .map(Expressions::bound)
      .map(Expression.class::cast) // need to cast or the next line doesn't typecheck
      .reduce(Expressions::and)
      .get();

    // The filter's output variables are the direct variables plus the target variables.
    return PlanNodes.filter(boundFilter,
      PlanNodes.projection(Projection.project(proj.build()), toPlanNode.apply(mFlatRelQuery)),
      ImmutableSet.<Integer>builder().addAll(mDirectVars).addAll(mMultiplexedTargetVars).build());
  }

  /**
   * Unbinds every source variable of every mapping from the flat query, then builds one branch per
   * mapping. Each branch binds the mapping's targets to the source's term map and position, using
   * OTHER when no position is known. For mappings {1 3; 2 4} and {5 3}, the base unbinds 1, 2 and
   * 5. Branch one binds 3 to the term map of 1 and 4 to that of 2; branch two binds 3 to the term
   * map of 5. The throwing combiner is never called, because these streams are sequential.
   */
  private RelQuery buildExpanded() {
    // unbind all source variables of the mappings, then for each mapping bind its targets to the
    // term maps of the corresponding sources and union the resulting queries
    RelQuery baseQuery = mMultiplexedSrcTgtMappings.stream()
      .flatMap(m -> m.keySet().stream())
      .reduce(mFlatRelQuery, RelQuery::unbind, Functional.throwingCombiner());

    List<RelQuery> expansionQueries = mMultiplexedSrcTgtMappings.stream()
      .map(projExpr ->
        projExpr.entrySet().stream().map(Pair.fromMapEntry())
          .reduce(baseQuery, (q, mapping) ->
            q.bind(mapping.second, mFlatRelQuery.getRawVarBindings().get(mapping.first),
              mFlatRelQuery.getVarInfo().getPosition(mapping.first).orElse(SimpleVarInfo.VarPosition.OTHER)).get(),
            Functional.throwingCombiner()))
      .collect(Collectors.toList());

    return RelQuery.unionOf(mRelBldCtx, expansionQueries);
  }

  @Override
  public Optional<RelQuery> join(RelQuery other) {
    // If the other query binds any of the multiplexed target variables, join against the expanded query.
    // Otherwise join the flat source and keep the multiplexed projection on top.
     if (!Sets.intersection(mMultiplexedTargetVars, other.getRawVarBindings().keySet()).isEmpty()) {
       return RelQuery.join(getExpanded(), other);
     }

     Optional<RelQuery> newQuery = mFlatRelQuery.join(other);
     // An empty flat join result is returned as it stands, without wrapping.
     if (newQuery.isEmpty()) {
       return newQuery;
     }

     // The other side's variables come from the flat side of the join, so they become direct
     // variables that the projection keeps unchanged.
     ImmutableSet<Integer> newDirectVars =
       ImmutableSet.<Integer>builder()
         .addAll(mDirectVars)
         .addAll(other.getRawVarBindings().keySet())
         .build();
     // Assured variables are the union of the expanded query's and the other side's. Calling
     // getExpanded here builds this instance's expansion even on this flat path. Variable
     // positions are merged from this query first, then from the other.
     RelQueryVarInfo newVarInfo = new RelQueryVarInfo(newQuery.get().getVarBindings(), Sets.union(getExpanded().getAssuredVars(), other.getAssuredVars()))
       .mergeVarPositions(getVarInfo())
       .mergeVarPositions(other.getVarInfo());

     return Optional.of(new MultiplexedProjection(mRelBldCtx, newQuery.get(), newVarInfo, newDirectVars, mMultiplexedSrcTgtMappings));
  }

  /**
   * Builds the expansion once and caches it for every later call on this instance.
   */
  private RelQuery getExpanded() {
    if (mExpandedQuery == null) {
      mExpandedQuery = buildExpanded();
    }
    return mExpandedQuery;
  }

  @Override
  public RelNode getRelNode() {
    return getExpanded().getRelNode();
  }

  @Override
  public ImmutableMap<Integer, TermMap> getVarBindings() {
    return getExpanded().getVarBindings();
  }

  @Override
  public RelQueryVarInfo getVarInfo() {
    return getExpanded().getVarInfo();
  }

  @Override
  public boolean isEmptyGuaranteed() {
    // Answers from the flat source alone, so no expansion is built.
    return mFlatRelQuery.isEmptyGuaranteed();
  }

  @Override
  public Optional<? extends RelQuery> bind(int var, TermMap tm, boolean allowNull, SimpleVarInfo.VarPosition theVarPosition) {
    // Records the position on this instance before delegating. The query returned is derived from
    // the expansion, not from this object.
    addVarPosition(var, theVarPosition);
    return getExpanded().bind(var, tm, allowNull, theVarPosition);
  }

  @Override
  public RelQuery unbind(int var) {
    return this; // intentional: unbinding is not supported on this object
  }

  @Override
  public Optional<? extends RelQuery> constrain(TermMap tm, Value val) {
    return getExpanded().constrain(tm, val);
  }

  @Override
  public Optional<? extends RelQuery> constrain(Expression expr) {
    // Collects the names of all variables in the expression, so they can be tested against the
    // target variables.
    Set<Integer> variables = Expressions.variables(expr).stream().map(Variable::getName).collect(Collectors.toSet());
    if (!Sets.intersection(variables, mMultiplexedTargetVars).isEmpty()) {
      // the expression uses multiplexed variables: constrain the expanded query instead
      RelQuery q = getExpanded();
      return q.constrain(expr);
    } else {
      Optional<? extends RelQuery> constrained = mFlatRelQuery.constrain(expr);
      // The wrapper reuses this instance's var info, which comes from the expansion. The direct
      // variables and the mappings stay the same.
      return constrained.map(q -> new MultiplexedProjection(mRelBldCtx, constrained.get(), getVarInfo(), mDirectVars, mMultiplexedSrcTgtMappings));
    }
  }

  @Override
  public RelQuery.Implementations order() {
    return RelQuery.Implementations.MULTIPLEXED;
  }

  @Override
  public int compareTo(@Nonnull RelQuery o) {
    if (o == this) {
      return 0;
    }
    // Comparison order: implementation order first, then number of mappings, then the mappings
    // pairwise, then the flat source queries.
    int c = compareOrder(o);
    if (c == 0) {
      MultiplexedProjection other = (MultiplexedProjection) o;
      int thisSize = mMultiplexedSrcTgtMappings.size();
      int otherSize = other.mMultiplexedSrcTgtMappings.size();
      c = Integer.compare(thisSize, otherSize);
      if (c == 0) {
        ArbitrarySortedMapComparator<Integer, Integer> comparator =
          new ArbitrarySortedMapComparator<>();

        // The sizes are equal at this point, so zip pairs every mapping in each set's iteration
        // order. The first non-zero map comparison decides the result.
        Optional<Integer> mappingComparison = Streams.zip(mMultiplexedSrcTgtMappings.stream(),
          other.mMultiplexedSrcTgtMappings.stream(), Pair::create)
          .map(Pair.pairBiFunction(comparator::compare))
          .filter(i -> i != 0)
          .findFirst();
        c = mappingComparison
          .orElseGet(() -> mFlatRelQuery.compareTo(other.mFlatRelQuery));
      }
    }
    return c;
  }

}
