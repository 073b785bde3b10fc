/*
 * Translates plan operators over Elasticsearch-backed relational queries. Each operator is pushed
 * into the relational tree only when the result can still become an Elasticsearch search query;
 * otherwise it goes to the unary fallback. Projection, group and order build the new tree first
 * and then validate it as a whole with RelToEsQueryConverter. Filter and bind first check their
 * expressions with PredicateAnalyzerTranslator, and bind also asks the executor to explain the
 * result. Slice is pushed without a conversion check. Methods that push onto the shared relational
 * builder pop it with build() on each return path, so the builder's stack is left as it was found.
 */
package com.selrobex.drasator.virtual.vega.elasticsearch;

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
import com.selrobex.drasator.virtual.vega.elasticsearch.calcite.PredicateAnalyzerTranslator;
import com.selrobex.drasator.virtual.vega.elasticsearch.calcite.RelToEsQueryConverter;
import com.selrobex.drasator.virtual.vega.mapping.MappedPredicateIndex;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttleImpl;
import org.apache.calcite.rel.logical.LogicalAggregate;
import org.apache.calcite.rel.logical.LogicalFilter;
import org.apache.calcite.rel.logical.LogicalSort;
import org.apache.calcite.rel.rules.CoreRules;
import org.apache.calcite.rex.RexNode;
import org.apache.commons.lang3.mutable.MutableBoolean;

/**
 * Package-private; ElasticsearchVirtualGraph creates one per builder context.
 */
@SuppressWarnings("Duplicates")
class ElasticsearchVirtualTranslator extends LocalJoinUnionVirtualTranslator {

    public ElasticsearchVirtualTranslator(RelBuilderContext relBldCtx, MappedPredicateIndex mappedPredicateIndex,
                                          VirtualGraphMetadata metadata, RelExecutor relExecutor, boolean silent) {
        // Each translator gets its own new default value generator factory.
        super(relBldCtx, mappedPredicateIndex, metadata, relExecutor, new ValueGeneratorFactory.ValueGeneratorFactoryImpl(), silent);
    }

    @Override
    protected PlanNode toVirtualServiceQuery(RelQuery q) {
        // Whether the service query accepts a join argument is decided once, here, from the
        // relational tree as it stands.
        return PlanNodes.service()
                        .silent(mSilent)
                        .query(new VirtualServiceQuery(mRelBldCtx, null, q, mMetadata, mRelExecutor, mValueGeneratorFactory, supportsJoinArg(q)))
                        .build();
    }

    // A join argument is supported unless a filter lies beneath an aggregate, sort or other non-project node
    private boolean supportsJoinArg(RelQuery relQuery) {
        // The walk runs immediately through get(); the anonymous Supplier only gives the visitor a
        // place to hold the result flag.
        return new Supplier<Boolean>() {
            private MutableBoolean supportsJoinArg = new MutableBoolean(true);
            @Override
            public Boolean get() {
                relQuery.getRelNode().accept(new RelShuttleImpl() {
                    // One flag covers the whole walk, not each branch. For example, Project over
                    // Aggregate over Filter gives false, while Project over Filter over a scan
                    // gives true.
                    MutableBoolean projectOnly = new MutableBoolean(true);

                    @Override
                    public RelNode visit(LogicalFilter filter) {
                        // Once the flag is set, this filter's inputs are not walked further.
                        if (projectOnly.isFalse()) {
                            supportsJoinArg.setFalse();
                            return filter;
                        }
                        return super.visit(filter);
                    }

                    @Override
                    public RelNode visit(LogicalAggregate node) {
                        projectOnly.setFalse();
                        return super.visit(node);
                    }

                    @Override
                    public RelNode visit(LogicalSort node) {
                        projectOnly.setFalse();
                        return super.visit(node);
                    }

                    @Override
                    public RelNode visit(RelNode node) {
                        // Reached only for node kinds that RelShuttleImpl has no dedicated visit
                        // method for.
                        projectOnly.setFalse();
                        return super.visit(node);
                    }
                });
                return supportsJoinArg.booleanValue();
            }
        }.get();
    }


    @Override
    public TranslationResult translate(ProjectionPlanNode theNode, RelQuery theArg) {
        // A null result from the projection helper becomes a unary fallback in
        // validateAndTranslateOrUnaryFallback.
        SimpleRelQuery relQuery = VirtualTranslations.translateProjectionOfVars(mRelBldCtx, theNode, theArg);
        return validateAndTranslateOrUnaryFallback(theNode, theArg, relQuery);
    }

    /**
     * If the filter expression cannot be translated to an Elasticsearch search query,
     * then the unary-fallback strategy is used.
     */
    @Override
    public TranslationResult translate(FilterPlanNode planNode, RelQuery theArg) {
        RelNode relNode = theArg.getRelNode();
        // Pushed before translation, so each return path below must pop it with build().
        mRelBldCtx.mRelBuilder.push(relNode);
        
        // Variables resolve through the argument's bindings. Simplification can reduce the
        // constraint to a literal, so a filter that can never match becomes an empty plan without
        // querying Elasticsearch.
        RexNode aConstraint = mRelBldCtx.simplifyPredicate(ExprToRexNode.translate(mRelBldCtx, planNode.getConstraint(), theArg.getVarBindings()::get));

        if (aConstraint.isAlwaysFalse()) {
            mRelBldCtx.mRelBuilder.build(); // pop
            return TranslationResult.of(PlanNodes.empty());
        }
        if (aConstraint.isAlwaysTrue()) {
            mRelBldCtx.mRelBuilder.build(); // pop
            return asTranslationResult(theArg);
        }
        
        // check the filter expression is translatable to an Elasticsearch search query, if not, 
        // then use the unary-fallback strategy
        try {
            // Checked before the filter is added, so a constraint the analyzer rejects never
            // enters the tree.
            validateFilterExpression(aConstraint, relNode);
        } catch (UnsupportedTranslation e) {
            mRelBldCtx.mRelBuilder.build(); // pop
            return unaryFallback(planNode, theArg);
        }

        mRelBldCtx.mRelBuilder.filter(aConstraint);
        // Moves the filter below projections and merges adjacent filters; the rewritten tree is
        // still fully validated below.
        relNode = mRelBldCtx.applyRules(mRelBldCtx.mRelBuilder.build(), CoreRules.FILTER_PROJECT_TRANSPOSE, CoreRules.FILTER_MERGE);
        RelQuery relQuery = theArg.replaceRelNode(relNode);
        return validateAndTranslateOrUnaryFallback(planNode, theArg, relQuery);
    }

    private void validateFilterExpression(RexNode expr, RelNode relNode) {
        // The input row's field names let the analyzer resolve input references by position.
        List<String> fieldNames = relNode.getRowType().getFieldNames();
        PredicateAnalyzerTranslator translator = new PredicateAnalyzerTranslator(fieldNames);
        // Used only for what it throws: callers turn an UnsupportedTranslation into a fallback,
        // and the translated result is discarded.
        translator.translateMatch(mRelBldCtx.mRelBuilder.getRexBuilder(), expr);
    }

    @Override
    public TranslationResult translate(GroupPlanNode theNode, RelQuery theArg) {
        // A null result from the aggregate translator leads to the unary fallback.
        RelQuery translated = new AggregateTranslator(mRelBldCtx, theNode.getGroupVars(), theNode.getAggregates(), theArg).translate();
        return validateAndTranslateOrUnaryFallback(theNode, theArg, translated);
    }

    @Override
    public TranslationResult translate(OrderPlanNode theNode, RelQuery theArg) {
        // only plain variables are pushed down as sort fields
        List<RexNode> sortFields = new ArrayList<>();
        for (OrderBy orderBy : theNode.getOrder()) {
            Expression expr = orderBy.getExpression();
            // One non-variable expression sends the whole order node to the fallback, e.g. ORDER
            // BY ?a STR(?b).
            if (!(expr instanceof Variable))
                return unaryFallback(theNode, theArg);
            TermMap termMap = theArg.getVarBindings().get(((Variable) expr).getName());
            // A variable can map to several field references; all are added in order, each with
            // that variable's direction.
            termMap.getFieldRefs()
                   .forEach(fr -> sortFields.add(orderBy.isAscending() ? fr : mRelBldCtx.mRelBuilder.desc(fr)));
        }
        mRelBldCtx.mRelBuilder.push(theArg.getRelNode());
        mRelBldCtx.mRelBuilder.sort(sortFields);
        RelQuery relQuery = theArg.replaceRelNode(mRelBldCtx.mRelBuilder.build());
        return validateAndTranslateOrUnaryFallback(theNode, theArg, relQuery);
    }

    @Override
    public TranslationResult translate(BindPlanNode theNode, RelQuery theArg) {
        TranslationResult translationResult = translateBind(theNode, theArg);
        RelQuery arg = theArg;
        if (translationResult.getType() == TranslationResult.Type.RelQuery) {
            RelQuery relQuery = translationResult.getRelQuery().get();
            // a conjunctive query with projected expressions is retried over the simple rel query of the argument
            if (relQuery instanceof ConjunctiveQuery && !((ConjunctiveQuery) relQuery).getProjExprs().isEmpty() && theArg instanceof ConjunctiveQuery) {
                arg = mRelBldCtx.cqToSimpleRelQuery((ConjunctiveQuery) theArg);
                translationResult = translateBind(theNode, arg);
            }
        }
        if (translationResult.getType() == TranslationResult.Type.RelQuery) {
            try {
                // Explain serves as a final check: any runtime failure hands the node to the
                // superclass translation instead.
                mRelExecutor.explain(translationResult.getRelQuery().get());
                return translationResult;
            } catch (RuntimeException e) {
                return super.translate(theNode, arg);
            }
        }
        return translationResult;
    }

    private TranslationResult translateBind(BindPlanNode theNode, RelQuery theArg) {
        RelNode relNode = theArg.getRelNode();
        try {
            // Each expression the bind translator checks is validated against the input's field
            // names, exactly as filter constraints are.
            return asTranslationResult(BindTranslator.create(mRelBldCtx, theArg, expr -> validateFilterExpression(expr, relNode)).translate(theNode.getBindings()));
        } catch (UnsupportedTranslation ex) {
            return unaryFallback(theNode, theArg);
        }
    }

    @Override
    public TranslationResult translate(SlicePlanNode theNode, RelQuery theArg) {
        long offset = theNode.getOffset();
        // -1 stands for "no limit" here and is passed through to the builder unchanged.
        long limit = theNode.hasLimit() ? theNode.getLimit() : -1;
        // offset and limit must fit in an int
        if (offset > Integer.MAX_VALUE || limit > Integer.MAX_VALUE) 
            return unaryFallback(theNode, theArg);
                
        // an offset without a limit is not pushed down
        if ((limit == -1) && (offset > 0))
            return unaryFallback(theNode, theArg);

        // For example, offset 10 with limit 5 becomes limit(10, 5), and offset 0 with no limit
        // becomes limit(0, -1). An offset of 3000000000 exceeds int range and falls back earlier.
        mRelBldCtx.mRelBuilder.push(theArg.getRelNode());
        mRelBldCtx.mRelBuilder.limit((int) offset, (int) limit);
        RelQuery relQuery = theArg.replaceRelNode(mRelBldCtx.mRelBuilder.build());
        // Unlike the other operators, the sliced tree is returned without a RelToEsQueryConverter
        // check.
        return asTranslationResult(relQuery);
    }

    private TranslationResult validateAndTranslateOrUnaryFallback(UnaryPlanNode theNode, RelQuery theArg, 
                                                                  RelQuery theTranslatedRelQueryToValidate) {
        // A null query means the operator could not be expressed relationally, so the fallback is
        // used.
        if (theTranslatedRelQueryToValidate == null)
            return unaryFallback(theNode, theArg);
        try {
            RelToEsQueryConverter query = new RelToEsQueryConverter();
            // The converted query is discarded. Only UnsupportedTranslation triggers the fallback;
            // other runtime exceptions propagate to the caller.
            query.convert(theTranslatedRelQueryToValidate.getRelNode());
        } catch (UnsupportedTranslation e) {
            return unaryFallback(theNode, theArg);
        }
        return asTranslationResult(theTranslatedRelQueryToValidate);
    }
}
