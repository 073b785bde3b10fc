/*
 * Turns group, bind, projection and filter plan nodes over MongoDB data into relational
 * expressions. For any node it cannot express, it returns the inherited unary fallback instead.
 * Bind and filter expressions first pass through RexToMongoDbExprConverter purely as a check: an
 * UnsupportedTranslation from it selects the fallback, and the converted result is discarded.
 * Filter translation pushes to and pops from the RelBuilder held in mRelBldCtx.
 */
package com.selrobex.drasator.virtual.vega.mongodb;

import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ProjectionPlanNode;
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
import com.selrobex.drasator.virtual.vega.VirtualTranslations;
import com.selrobex.drasator.virtual.vega.calcite.FilterJoinRule;
import com.selrobex.drasator.virtual.vega.mapping.MappedPredicateIndex;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.rules.CoreRules;
import org.apache.calcite.rex.RexNode;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * The virtual translator that translates SPARQL plan nodes into relational expressions for MongoDB
 *
 */
public class MongoDbVirtualTranslator extends LocalJoinUnionVirtualTranslator {

    /**
     * Forwarded to each converter built for validation.
     */
    private final boolean mSupportsExpr;

    public MongoDbVirtualTranslator(RelBuilderContext relBldCtx,
                                    MappedPredicateIndex mappedPredicateIndex,
                                    VirtualGraphMetadata metadata,
                                    RelExecutor relExecutor,
                                    boolean silent,
                                    boolean supportsExpr) {
        super(relBldCtx, mappedPredicateIndex, metadata, relExecutor, new MongoDbValueGeneratorFactory(), silent);
        this.mSupportsExpr = supportsExpr;
    }

    private void validateExpression(RexNode expr) {
        // Every input reference maps to a PathRef with an empty path and the whole expression's
        // type; the converted result is dropped, and only a thrown UnsupportedTranslation matters.
        new RexToMongoDbExprConverter(mRelBldCtx.mRelBuilder::getRexBuilder, i -> new PathRef(ImmutableList.of(), expr.getType()), mSupportsExpr).translateExpr(expr);
    }

    @Override
    public TranslationResult translate(GroupPlanNode theNode, RelQuery theArg) {
        try {
            // An aggregation that cannot be expressed throws UnsupportedTranslation, which leads
            // to the unary fallback.
            RelQuery translated = new AggregateTranslator(mRelBldCtx, theNode.getGroupVars(), theNode.getAggregates(), theArg).translate();
            return asTranslationResult(translated);
        } catch (UnsupportedTranslation ex) {
            return unaryFallback(theNode, theArg);
        }
    }

    @Override
    public TranslationResult translate(BindPlanNode theNode, RelQuery theArg) {
        if (theArg instanceof ConjunctiveQuery) {
            // A conjunctive query is converted first, so both the bind translation and the
            // fallback receive the converted query.
            theArg = mRelBldCtx.cqToSimpleRelQuery((ConjunctiveQuery) theArg);
        }
        try {
            return asTranslationResult(
                    BindTranslator
                            .create(mRelBldCtx, theArg, this::validateExpression)
                            .translate(theNode.getBindings()));
        } catch (UnsupportedTranslation ex) {
            return unaryFallback(theNode, theArg);
        }
    }

    @Override
    public TranslationResult translate(ProjectionPlanNode theNode, RelQuery theArg) {
        // A null result from translateProjectionOfVars selects the fallback; anything else is
        // wrapped as the result.
        SimpleRelQuery relQuery = VirtualTranslations.translateProjectionOfVars(mRelBldCtx, theNode, theArg);
        return relQuery == null
                ? unaryFallback(theNode, theArg)
                : asTranslationResult(relQuery);
    }

    @Override
    public TranslationResult translate(FilterPlanNode theNode, RelQuery theArg) {
        // The input is pushed onto the shared builder here; each early return below calls build()
        // to pop it again, so the builder's stack is left as it was found.
        mRelBldCtx.mRelBuilder.push(theArg.getRelNode());

        final RexNode aConstraint = mRelBldCtx.simplifyPredicate(ExprToRexNode.translate(mRelBldCtx, theNode.getConstraint(), theArg.getVarBindings()::get));
        // A predicate that simplifies to constant false, such as 1 = 2, turns the whole node into
        // an empty plan.
        if (aConstraint.isAlwaysFalse()) {
            mRelBldCtx.mRelBuilder.build();
            return TranslationResult.of(PlanNodes.empty());
        }

        // will check if the expression supported by MongoDB. Throws Unsupported translation otherwise.
        try {
            validateExpression(aConstraint);
        } catch (UnsupportedTranslation e) {
            mRelBldCtx.mRelBuilder.build();
            return unaryFallback(theNode, theArg);
        }

        RelNode aRelNode = mRelBldCtx.mRelBuilder.filter(aConstraint).build();

        // These rules push the new filter through projections and into join conditions before it
        // replaces the input query's node.
        aRelNode = mRelBldCtx.applyRules(aRelNode,
                CoreRules.FILTER_PROJECT_TRANSPOSE,
                FilterJoinRule.FILTER_ON_JOIN);

        return asTranslationResult(theArg.replaceRelNode(aRelNode));
    }

}
