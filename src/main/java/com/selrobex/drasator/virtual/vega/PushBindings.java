/*
 * Evaluates a relational query once per batch of argument solutions, pushing each batch's
 * join-variable values into the query as a filter. nextOperator indexes a batch by join key and
 * asks addJoinBindings to OR per-solution constraints onto a local copy of the query. It then
 * projects the result through addProjectionToBoundQuery and runs it with mExecuteQuery. The
 * results are either returned directly or hash-joined back with the batch. mBoundQuery and
 * mBoundQueryProjection are built on the first batch and reused by later ones.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.LazyValues;
import com.selrobex.drasator.plan.eval.operator.IteratorOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.eval.operator.impl.EmptyOp;
import com.selrobex.drasator.plan.eval.operator.impl.HashJoinOp;
import com.selrobex.drasator.plan.eval.operator.impl.IteratorOp;
import com.selrobex.drasator.plan.eval.operator.util.LinkedSolutionLookupTable;
import com.selrobex.drasator.plan.eval.service.AbstractBatchingJoinArgIterator;
import com.selrobex.drasator.virtual.vega.calcite.ReduceNullTestsAndBooleanCaseRule;
import com.selrobex.drasator.virtual.vega.calcite.RexReplaceFieldsRefs;
import com.selrobex.drasator.virtual.vega.calcite.VegaFilterProjectTransposeRule;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.rules.CoreRules;
import org.apache.calcite.rex.RexNode;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Sets;

public class PushBindings extends AbstractBatchingJoinArgIterator {

  private final RelBuilderContext mRelBldCtx;
  private final Function<RelQuery, SolutionIterator<Solution>> mExecuteQuery;

  /**
   * Null until the first addProjectionToBoundQuery call. After that, only its RelNode changes per
   * batch; the variable bindings stay those computed on the first call.
   */
  private RelQuery mBoundQuery;
  /**
   * Field references created against the first batch's filtered RelNode and reused for every later
   * projection.
   */
  private Collection<RexNode> mBoundQueryProjection;
  /**
   * Every batch filters this local copy, never the RelNode of the query passed to the constructor.
   */
  private final RelQuery mThreadLocalQuery;
  /**
   * Maps source field indices to projected positions. Its key order fixes the projected column
   * order.
   */
  private final SortedMap<Integer, Integer> mFieldsToProjectionIdx;
  private final int []mJoinKeys;

  public PushBindings(ExecutionContext theExecutionContext, Operator theArg,
                      RelQuery theRelQuery,
                      RelBuilderContext relBldCtx,
                      Function<RelQuery, SolutionIterator<Solution>> executeQuery,
                      int batchSize,
                      Set<Integer> theArgAssuredVars) {

    // Join variables are those assured on both sides. A query assuring {1, 2, 3} and an argument
    // assuring {2, 3, 5} join on {2, 3}.
    super(theExecutionContext, theArg,
          theArgAssuredVars,
          Sets.intersection(theRelQuery.getAssuredVars(),theArgAssuredVars), // join on variables assured both in theArg and in theRelQuery
          batchSize);
    Preconditions.checkArgument(theArgAssuredVars!=null, "Must know the assured variables of the argument in PushBindings.");

    mRelBldCtx = relBldCtx;
    mExecuteQuery = executeQuery;

    // local copy of the query's RelNode which the bindings of each batch are added to
    mThreadLocalQuery = new SimpleRelQuery(mRelBldCtx, mRelBldCtx.toLocalRelNode(theRelQuery.getRelNode()),
                                      new RelQueryVarInfo(theRelQuery.getVarBindings(), theRelQuery.getAssuredVars()));
    mFieldsToProjectionIdx = mThreadLocalQuery.getFieldToProjectionIdx();

    // The same keys index the batch table and drive the hash join, in mAssuredJoinVars iteration
    // order.
    mJoinKeys = mAssuredJoinVars.stream().mapToInt(Integer::valueOf).toArray();
  }

  @Override
  @VisibleForTesting
  protected Operator nextOperator() {
    // A null return means no further operator can be produced.
    if (!mArgBatchIterator.hasNext()) { // no more argument batches
      return null;
    }

    Iterator<Solution> currBatchSolIterator = mArgBatchIterator.next();
    // Collect the batch into a SolutionTable keyed on the join variables, which can be iterated
    // over again by the join operator built afterwards, and record whether it had duplicate keys.
    SolutionTable.SolutionTableBuilder filteredSolutionsBuilder = LinkedSolutionLookupTable.uniqueOnKeyCheckTableBuilder(true, mJoinKeys);
    boolean duplicatesFree=true;
    while (currBatchSolIterator.hasNext()) {
      Solution current = currBatchSolIterator.next();
      // add runs before the && check, so every solution is stored even after a duplicate key has
      // already cleared the flag.
      duplicatesFree = filteredSolutionsBuilder.add(current) && duplicatesFree;
    }
    SolutionTable filteredSolutions = filteredSolutionsBuilder.build();

    // Filters are built from the indexed table, so each stored solution contributes one
    // constraint.
    Optional<RelQuery> addBindingsResult = addJoinBindings(mThreadLocalQuery, mExecutionContext.getMappings(), filteredSolutions.stream());

    // If no solution can match, the query is never executed.
    if (!addBindingsResult.isPresent()) {
      return new EmptyOp(mExecutionContext);
    }

    RelQuery boundQuery = addBindingsResult.get();

    boundQuery = addProjectionToBoundQuery(boundQuery, mFieldsToProjectionIdx);

    SolutionIterator<Solution> serviceOp = mExecuteQuery.apply(boundQuery);
    Set<Integer> allVars = boundQuery.getVarBindings().keySet();

    // if duplicates-free and the bound query covers all the assured arg variables, we can just return its results;
    // if not, we'll need to join them with the arg solutions again
    Set<Integer> commonUnassuredVars = Sets.difference(Sets.intersection(mArg.getVars(), mThreadLocalQuery.getVarInfo().getAllVars()), mAssuredJoinVars);
    if (allVars.containsAll(mArgAssuredVars) && duplicatesFree && commonUnassuredVars.isEmpty()) {
      return new IteratorOp(mExecutionContext, serviceOp, allVars);
    } else {
      // The hash join needs at least one key to match result rows back to batch solutions.
      Preconditions.checkArgument(mJoinKeys.length>0, "No join variable in PushBindings.");

      IteratorOperator serviceIterator = new IteratorOp(mExecutionContext, serviceOp, allVars) {
        @Override
        public LazyValues mayGenerateLazyValues() {
          return LazyValues.Yes; // to avoid copies
        }
      };
      return new HashJoinOp(mExecutionContext, serviceIterator, filteredSolutions, null, mArg.getVars(), false, null, mJoinKeys);
    }
  }

  /**
   * Add bindings to a query, given the solutions we'd like to join with.
   * In this implementation, this is done by adding constraints to the RelNode of the query.
   *
   * @return The new bound query, or empty if no rows will ever be returned using this bound query.
   */
  @VisibleForTesting
  Optional<RelQuery> addJoinBindings(RelQuery query,
                                     final MappingDictionary mappingDict,
                                     final Stream<Solution> solutions) {

    // For each solution, every join variable's term map is compared with the solution's value,
    // adding equality constraints to fc. Because reduce with logicalAnd consumes all elements,
    // each comparison runs even after a false. A solution that cannot match yields null, as can an
    // unconstrained one, and both are dropped.
    Stream<RexNode> filters = solutions
      .map(soln -> {
        final FieldConstraints.Builder fc = new FieldConstraints.Builder();
        boolean matches =
          mAssuredJoinVars
            .stream()
            .map(v -> Pair.createFromFirst(v, query.getVarBindings()::get))
            .map(Pair.liftOverFirst(v -> soln.getValue(v, mappingDict).value()))
            .map(p -> p.second.compareTo(Optional.of(mRelBldCtx), p.first, fc))
            .reduce(true, Boolean::logicalAnd);
        return matches ?
          fc.build().toRexNode(mRelBldCtx) // can be null as well
          : null;
      })
      .filter(Objects::nonNull);

    // ORs the per-solution conditions. With three solutions and one mismatch, the result is an OR
    // of two constraints. When no solution survives, the literal false makes the method return
    // empty.
    RexNode filterCondition =
      filters
        .reduce(mRelBldCtx.mRelBuilder::or)
        .map(RexReplaceFieldsRefs::transform)
        .orElse(mRelBldCtx.mRelBuilder.literal(false)); // no solution matches

    if (filterCondition.isAlwaysFalse()) {
      return Optional.empty();
    }

    RelNode filteredRel = mRelBldCtx.mRelBuilder.push(query.getRelNode())
      .filter(filterCondition)
      .build();

    // These rules move the filter below projections and aggregates and simplify it, so that
    // RelUtil.isEmpty can recognise a query that returns no rows.
    filteredRel = mRelBldCtx.applyRules(filteredRel,
      VegaFilterProjectTransposeRule.PRESERVE_SINGLETON,
      CoreRules.FILTER_MERGE,
      CoreRules.FILTER_REDUCE_EXPRESSIONS,
      ReduceNullTestsAndBooleanCaseRule.ForFilter.INSTANCE,
      CoreRules.FILTER_AGGREGATE_TRANSPOSE
    );

    return RelUtil.isEmpty(filteredRel) ? Optional.empty() : Optional.of(query.replaceRelNode(filteredRel));
  }

  /**
   * nextOperator always passes mFieldsToProjectionIdx here. That is why bindings remapped on the
   * first call stay valid when later calls only swap the RelNode.
   */
  RelQuery addProjectionToBoundQuery(RelQuery theRelQuery, SortedMap<Integer, Integer> fieldToProjIdx) {
    // the projection and the bound query are built once and reused for later batches
    mRelBldCtx.mRelBuilder.push(theRelQuery.getRelNode());
    if (mBoundQueryProjection == null) {
      mBoundQueryProjection = fieldToProjIdx.keySet()
        .stream()
        .map(mRelBldCtx.mRelBuilder::field)
        .collect(Collectors.toList());
    }
    RelNode relNode = mRelBldCtx.mRelBuilder.project(mBoundQueryProjection).build();

    if (mBoundQuery == null) {
      // Rewrites each term map's field references to projected positions. With {2 0; 5 1}, a
      // reference to field 5 becomes field 1.
      Map<Integer, TermMap> projectedVarBinding = Maps.transformValues(theRelQuery.getVarBindings(),
        TermMap.liftOverFieldRefs(FieldRef.liftOverField(fieldToProjIdx::get))
          ::apply);
      mBoundQuery = new SimpleRelQuery(mRelBldCtx, relNode, new RelQueryVarInfo(projectedVarBinding, theRelQuery.getAssuredVars()).mergeVarPositions(theRelQuery.getVarInfo()));
    }
    else {
      mBoundQuery = mBoundQuery.replaceRelNode(relNode);
    }
    return mBoundQuery;
  }

}
