/*
 * Translates query-plan operators over a Cassandra source into Calcite relational queries, and
 * keeps each step only if it can still be rendered as CQL. Each translate override builds a
 * candidate RelQuery with the shared RelBuilder. It then checks the candidate with
 * RexToCqlExprConverter on expressions or with RelToCqlConverter on the whole tree. Either
 * converter throws UnsupportedTranslation for what it cannot express, and the override then
 * returns unaryFallback for the operator and its untranslated input. Every RelBuilder push must be
 * matched by a build before returning, because the builder stack lives in the shared context.
 */
package com.selrobex.drasator.virtual.vega.cassandra;

import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.virtual.ValueGeneratorFactory;
import com.selrobex.drasator.virtual.vega.AggregateTranslator;
import com.selrobex.drasator.virtual.vega.BindTranslator;
import com.selrobex.drasator.virtual.vega.ConjunctiveQuery;
import com.selrobex.drasator.virtual.vega.ExprToRexNode;
import com.selrobex.drasator.virtual.vega.LocalJoinUnionVirtualTranslator;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelExecutor;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.SimpleRelQuery;
import com.selrobex.drasator.virtual.vega.TranslationResult;
import com.selrobex.drasator.virtual.vega.UnsupportedTranslation;
import com.selrobex.drasator.virtual.vega.VirtualGraphMetadata;
import com.selrobex.drasator.virtual.vega.VirtualServiceQuery;
import com.selrobex.drasator.virtual.vega.VirtualTranslations;
import com.selrobex.drasator.virtual.vega.mapping.MappedPredicateIndex;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rex.RexNode;

public class CassandraVirtualTranslator extends LocalJoinUnionVirtualTranslator {

  public CassandraVirtualTranslator(final RelBuilderContext theRelBldCtx,
                                    final MappedPredicateIndex theMppdPredIndex,
                                    final VirtualGraphMetadata theMetadata,
                                    final RelExecutor theRelExecutor,
                                    final boolean theSilent) {
    super(theRelBldCtx, theMppdPredIndex, theMetadata, theRelExecutor, new ValueGeneratorFactory.ValueGeneratorFactoryImpl(), theSilent);
  }

  @Override
  protected PlanNode toVirtualServiceQuery(final RelQuery q) {
    // The last VirtualServiceQuery argument is false exactly when the query's top node is an
    // Aggregate.
    return PlanNodes.service().silent(mSilent).query(
        new VirtualServiceQuery(mRelBldCtx, null, q, mMetadata, mRelExecutor, mValueGeneratorFactory,
            !(q.getRelNode() instanceof Aggregate))).build();
  }

  @Override
  public TranslationResult translate(final ProjectionPlanNode theNode, final RelQuery theArg) {
    final SimpleRelQuery relQuery = VirtualTranslations.translateProjectionOfVars(mRelBldCtx, theNode, theArg);

    // A null from translateProjectionOfVars sends the projection to unaryFallback.
    return relQuery == null ? unaryFallback(theNode, theArg) : asTranslationResult(relQuery);
  }

  @Override
  public TranslationResult translate(final FilterPlanNode planNode, final RelQuery theArg) {
    final RelNode relNode = theArg.getRelNode();

    // Pushed first so the filter below applies to relNode; every early return pops it with build()
    // to leave the shared builder stack unchanged.
    mRelBldCtx.mRelBuilder.push(relNode);

    final RexNode aConstraint =
        mRelBldCtx.simplifyPredicate(ExprToRexNode.translate(mRelBldCtx, planNode.getConstraint(), theArg.getVarBindings()::get));
    // A constant-false constraint turns the branch into an empty plan, and a constant-true one is
    // dropped, so the input query comes back unchanged.
    if (aConstraint.isAlwaysFalse()) {
      mRelBldCtx.mRelBuilder.build(); // pop relNode
      return TranslationResult.of(PlanNodes.empty());
    } else if (aConstraint.isAlwaysTrue()) {
      mRelBldCtx.mRelBuilder.build(); // pop relNode
      return asTranslationResult(theArg);
    } else {
      try {
        // The call throws UnsupportedTranslation when the condition has no CQL form.
        validateExpression(aConstraint, relNode);
      } catch (UnsupportedTranslation e) {
        mRelBldCtx.mRelBuilder.build(); // pop relNode
        return unaryFallback(planNode, theArg);
      }
    }

    mRelBldCtx.mRelBuilder.filter(aConstraint);

    // build() pops the new filter node; RelToCqlConverter then checks the whole tree, and it
    // rejects, for instance, a filter placed directly over another filter.
    final RelQuery relQuery = theArg.replaceRelNode(mRelBldCtx.mRelBuilder.build());

    return validateAndTranslateOrUnaryFallback(planNode, theArg, relQuery);
  }

  @Override
  public TranslationResult translate(final GroupPlanNode theNode, final RelQuery theArg) {
    // The grouped query is kept only if RelToCqlConverter accepts it, which needs the aggregate at
    // the top and each function to be COUNT, MAX, MIN, SUM or AVG.
    RelQuery translated =
        new AggregateTranslator(mRelBldCtx,
            theNode.getGroupVars(),
            theNode.getAggregates(),
            theArg).translate();
    return validateAndTranslateOrUnaryFallback(theNode, theArg, translated);
  }

  @Override
  public TranslationResult translate(final OrderPlanNode theNode, final RelQuery theArg) {
    final List<RexNode> sortFields = new ArrayList<>();
    // A variable's term map can hold several field references, and each becomes a sort key in the
    // same direction. A non-variable expression exits into unaryFallback before anything is pushed
    // on the builder.
    for (OrderBy orderBy : theNode.getOrder()) {
      Expression expr = orderBy.getExpression();
      if (expr instanceof Variable) {
        TermMap termMap = theArg.getVarBindings().get(((Variable) expr).getName());
        termMap.getFieldRefs().forEach(fr -> sortFields.add(orderBy.isAscending() ?
            fr :
            mRelBldCtx.mRelBuilder.desc(fr)));
      } else {
        return unaryFallback(theNode, theArg);
      }
    }

    mRelBldCtx.mRelBuilder.push(theArg.getRelNode());
    mRelBldCtx.mRelBuilder.sort(sortFields);

    final RelQuery relQuery = theArg.replaceRelNode(mRelBldCtx.mRelBuilder.build());

    return validateAndTranslateOrUnaryFallback(theNode, theArg, relQuery);
  }

  @Override
  public TranslationResult translate(final BindPlanNode theNode, final RelQuery theArg) {
    TranslationResult translationResult = translateBind(theNode, theArg);
    RelQuery arg = theArg;

    // If the bind produced a ConjunctiveQuery with projection expressions and the input is also a
    // ConjunctiveQuery, the input is flattened with cqToSimpleRelQuery and the bind is retried.
    if (translationResult.getType() == TranslationResult.Type.RelQuery
        && translationResult.getRelQuery().get() instanceof ConjunctiveQuery
        && !((ConjunctiveQuery) translationResult.getRelQuery().get()).getProjExprs().isEmpty()) {
      if (theArg instanceof ConjunctiveQuery) {
        arg = mRelBldCtx.cqToSimpleRelQuery((ConjunctiveQuery) theArg);
        translationResult = translateBind(theNode, arg);
      }
    }

    if (translationResult.getType() == TranslationResult.Type.RelQuery) {
      // check again if the produced query can actually be translated into CQL query
      try {
        mRelExecutor.explain(translationResult.getRelQuery().get());
      } catch (RuntimeException e) {
        // arg is the flattened input whenever the retry above ran.
        return super.translate(theNode, arg);
      }
    }

    return translationResult;
  }

  private TranslationResult translateBind(final BindPlanNode theNode, final RelQuery theArg) {
    final RelNode relNode = theArg.getRelNode();
    try {
      // The validator runs RexToCqlExprConverter against relNode; an UnsupportedTranslation from
      // it aborts the whole bind.
      return asTranslationResult(BindTranslator.create(mRelBldCtx, theArg, expr -> validateExpression(expr, relNode))
          .translate(theNode.getBindings()));
    } catch (final UnsupportedTranslation ex) {
      return unaryFallback(theNode, theArg);
    }
  }

  @Override
  public TranslationResult translate(final SlicePlanNode theNode, final RelQuery theArg) {
    final long offset = theNode.getOffset();
    final long limit = theNode.hasLimit() ? theNode.getLimit() : -1L;

    // RelBuilder.limit takes ints, so larger bounds are not pushed down.
    if (offset > Integer.MAX_VALUE || limit > Integer.MAX_VALUE) {
      return unaryFallback(theNode, theArg);
    }

    mRelBldCtx.mRelBuilder.push(theArg.getRelNode());
    mRelBldCtx.mRelBuilder.limit((int) offset, (int) limit);

    final RelQuery relQuery = theArg.replaceRelNode(mRelBldCtx.mRelBuilder.build());

    // RelToCqlConverter folds the offset into one LIMIT and skips no rows, so a positive offset is
    // applied again in a slice. E.g. offset 10 and limit 5 give LIMIT 15, and the slice then drops
    // the first 10 rows.
    if (offset > 0) {
      return TranslationResult.of(PlanNodes.slice(toPlanNode(relQuery), offset, -1L));
    } else {
      return asTranslationResult(relQuery);
    }
  }

  @Override
  protected boolean getAddNotNullFiltersVirtually() {
    return false;
  }

  private void validateExpression(RexNode expr, RelNode relNode) {
    // The CQL text is discarded; only the exception matters.
    new RexToCqlExprConverter(relNode).translateExpr(expr);
  }

  private TranslationResult validateAndTranslateOrUnaryFallback(UnaryPlanNode theNode, RelQuery theArg, RelQuery theTranslatedRelQueryToValidate) {
    try {
      // The generated string is discarded; an UnsupportedTranslation makes the operator fall back
      // to the untranslated input.
      new RelToCqlConverter(true).convert(theTranslatedRelQueryToValidate.getRelNode());
    } catch (UnsupportedTranslation e) {
      return unaryFallback(theNode, theArg);
    }

    return asTranslationResult(theTranslatedRelQueryToValidate);
  }
}
