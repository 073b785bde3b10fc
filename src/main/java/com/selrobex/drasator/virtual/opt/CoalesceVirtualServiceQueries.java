/*
 * Rewrites a query plan so that operators over virtual service queries that share a virtual
 * translator are folded into one relational query, and leaves update nodes as they are. The
 * Visitor walks the plan and tracks the push-filters strategy set by hint nodes. At each other
 * node it may push and pull filters, then hands the whole subtree to a new LocalFallbackTranslator
 * that wraps a CoalescingVirtualTranslator. That translator tags each virtual service's base query
 * with that service's translator, and offers every operator to the tagged translator first. A
 * result that stays a relational query is tagged again; any other result goes down the generic
 * VirtualTranslator path, so only queries of the same translator are merged.
 */
package com.selrobex.drasator.virtual.opt;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.NaryPlanNode;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ReducedPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.SimpleVarInfo;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.UnnestPlanNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizingVisitor;
import com.selrobex.drasator.plan.optimizer.OptionalOptimizer;
import com.selrobex.drasator.plan.optimizer.PullFilters;
import com.selrobex.drasator.plan.optimizer.VisitingPlanNodeOptimizer;
import com.selrobex.drasator.plan.update.AddPlanNode;
import com.selrobex.drasator.plan.update.ClearPlanNode;
import com.selrobex.drasator.plan.update.CopyPlanNode;
import com.selrobex.drasator.plan.update.CreatePlanNode;
import com.selrobex.drasator.plan.update.DeleteDataPlanNode;
import com.selrobex.drasator.plan.update.InsertDataPlanNode;
import com.selrobex.drasator.plan.update.LoadPlanNode;
import com.selrobex.drasator.plan.update.ModifyPlanNode;
import com.selrobex.drasator.plan.update.UpdatePlanNode;
import com.selrobex.drasator.query.hints.CoreHints;
import com.selrobex.drasator.query.hints.Hint;
import com.selrobex.drasator.query.hints.Hints;
import com.selrobex.drasator.virtual.vega.LocalFallbackTranslator;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.RelQueryVarInfo;
import com.selrobex.drasator.virtual.vega.TranslationResult;
import com.selrobex.drasator.virtual.vega.VirtualServiceQuery;
import com.selrobex.drasator.virtual.vega.VirtualTranslator;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.drasator.stark.Value;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.calcite.rel.RelNode;

import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.Iterables;

/**
 * Coalesces virtual service queries that share the same virtual translator into a single query where possible.
 */
@OptionalOptimizer
public class CoalesceVirtualServiceQueries extends VisitingPlanNodeOptimizer {

    /**
     * Name reported by name(); used to refer to this optimizer.
     */
    public static final String VIRTUAL_COALESCE_OPTIMIZER_NAME = "virtual.coalesce";
    
    /**
     * When true, hint nodes no longer change the push-filters strategy in the Visitor, and the
     * translator's filter handling no longer honours an OFF strategy. Defaults to false.
     */
    public static final Option<Boolean> IGNORE_FILTER_HINTS = Option.create("ignore.filter.hints", false);

    /**
     * Each optimization run gets its own Visitor, so the hint-driven strategy state is never
     * shared between runs.
     */
    @Override
    protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
        return new Visitor(theContext);
    }

    @Override
    public String name() {
        return VIRTUAL_COALESCE_OPTIMIZER_NAME;
    }

    /**
     * Plan visitor that passes update nodes through unchanged, tracks hint scopes, and translates
     * any other node it reaches as a whole subtree.
     */
    public static class Visitor extends OptimizingVisitor {

        /**
         * Supplies the IGNORE_FILTER_HINTS option and the execution context for each translator
         * built in defaultTransform.
         */
        private final OptimizationContext mContext;
        
        /**
         * Strategy in force for the subtree being visited; a HintNode replaces it only while its
         * argument is transformed.
         */
        private CoreHints.PushFilters.Strategy mPushFilterStrategy = CoreHints.PushFilters.Strategy.DEFAULT;
        
        Visitor(final OptimizationContext theContext) {
            mContext = theContext;
        }
        
        /**
         * Update operations are returned unchanged; the same holds for the other update node kinds
         * below.
         */
        @Override
        protected PlanNode transform(final AddPlanNode theNode) {
            return theNode;
        }

        @Override
        protected PlanNode transform(final CopyPlanNode theNode) {
            return theNode;
        }

        @Override
        protected PlanNode transform(ClearPlanNode theNode) {
            return theNode;
        }

        @Override
        protected PlanNode transform(final CreatePlanNode theNode) {
            return theNode;
        }

        @Override
        protected PlanNode transform(final InsertDataPlanNode theNode) {
            return theNode;
        }

        @Override
        protected PlanNode transform(final DeleteDataPlanNode theNode) {
            return theNode;
        }

        @Override
        protected PlanNode transform(final ModifyPlanNode theNode) {
            return theNode;
        }

        @Override
        protected PlanNode transform(final LoadPlanNode theNode) {
            return theNode;
        }

        /**
         * Unary, binary, n-ary and scope nodes all go straight to defaultTransform. That call
         * translates the whole subtree in one pass, so their children are not visited separately
         * by this visitor.
         */
        @Override
        protected PlanNode unaryTransform(final UnaryPlanNode theNode) {
            return defaultTransform(theNode);
        }

        @Override
        protected PlanNode binaryTransform(final BinaryPlanNode theNode) {
            return defaultTransform(theNode);
        }

        @Override
        protected PlanNode naryTransform(final NaryPlanNode theNode) {
            return defaultTransform(theNode);
        }

        @Override
        protected PlanNode transform(final ScopeNode theNode) {
            return defaultTransform(theNode);
        }

        /**
         * Applies the hint's push-filters strategy to the hint's argument subtree. The outer
         * strategy is put back afterwards, so sibling subtrees are not affected.
         */
        @Override
        protected PlanNode transform(HintNode theNode) {
            CoreHints.PushFilters.Strategy aOld = mPushFilterStrategy;

            // With IGNORE_FILTER_HINTS set, the strategy keeps its inherited value; from the
            // initial DEFAULT, filter pushing stays enabled whatever the hints say.
            if (!mContext.get(IGNORE_FILTER_HINTS)) {
                // Falls back to the current strategy when the node carries no push-filters hint.
                mPushFilterStrategy = Hints.getHintValue(theNode, CoreHints.PUSH_FILTERS, mPushFilterStrategy);
            }
            // Rebuilds the hint node around the transformed argument, so the hint itself stays in
            // the plan.
            try {
                return theNode.toBuilder().arg(transform(theNode.getArg(), this)).build();
            } finally {
                // Runs in finally, so an exception during the nested transform cannot leave a
                // hint's strategy applied to later nodes.
                mPushFilterStrategy = aOld;
            }
        }

        /**
         * Translates a whole non-update subtree, coalescing virtual service queries wherever their
         * translators match, and returns the resulting plan node.
         */
        @Override
        protected PlanNode defaultTransform(PlanNode theNode) {
            if (theNode instanceof UpdatePlanNode) {
                // update nodes are left as they are
                return theNode;
            }
            // A new translator per call means translator identity, which
            // CoalescingVirtualTranslator uses for equality, is limited to this one subtree. The
            // translator starts from the strategy in force at this node.
            LocalFallbackTranslator translator = new LocalFallbackTranslator(new CoalescingVirtualTranslator(mPushFilterStrategy, mContext.get(IGNORE_FILTER_HINTS)), mContext.getExecutionContext());
            // With strategy OFF, filters stay where they are and the subtree is translated as is.
            if (mPushFilterStrategy != CoreHints.PushFilters.Strategy.OFF) {
                // The filter pusher is given the same translator that later translates the
                // subtree.
                PushFiltersToVGs filterPusher = new PushFiltersToVGs(translator);
                theNode = filterPusher.optimizeNode(theNode, mContext);
                // Runs after pushing and before translation, so the translator sees filters in the
                // positions both passes leave them in.
                theNode = new PullFilters().optimizeNode(theNode, mContext);
            }
            // The translator must visit the node before getResult is read; the result is then
            // turned back into a plan node.
            theNode.accept(translator);
            return translator.getResult().toPlanNode();
        }
    }


    /**
     * Translator that keeps each relational query paired with the virtual translator of the
     * service it came from. It combines two queries only when their translators are equal, and
     * otherwise falls back to the inherited VirtualTranslator behaviour.
     */
    private static class CoalescingVirtualTranslator extends VirtualTranslator {
        /**
         * Strategy for the hint scope being translated; an OFF value switches off the custom
         * filter handling unless hints are ignored.
         */
        private CoreHints.PushFilters.Strategy mCurrentPushFilterStrategy;
        /**
         * Strategy saved by beginHint and restored by endHint; it holds one saved value only.
         */
        private CoreHints.PushFilters.Strategy mPreviousPushFilterStrategy;
        /**
         * Copied from the IGNORE_FILTER_HINTS option when the translator is built.
         */
        private final boolean mIgnoreFilterHints;

        public CoalescingVirtualTranslator(CoreHints.PushFilters.Strategy theCurrentPushFilterStrategy, boolean theIgnoreFilterHints) {
            mCurrentPushFilterStrategy = theCurrentPushFilterStrategy;
            mIgnoreFilterHints = theIgnoreFilterHints;
        }
        /**
         * Entry point for leaves: a virtual service query that names a translator becomes a tagged
         * relational query. Any other service node is passed through as a plan node.
         */
        @Override
        public TranslationResult translate(final ServicePlanNode theNode) {
            if (theNode.getQuery() instanceof VirtualServiceQuery) {
                VirtualServiceQuery aQuery = (VirtualServiceQuery) theNode.getQuery();
                VirtualTranslator virtualTranslator = aQuery.getVirtualTranslator();
                // Without a virtual translator there is nothing to coalesce with, so the node
                // falls through to the plain result below.
                if (virtualTranslator != null) {
                    return asTranslationResult(RelQueryWithContext.of(aQuery.getBaseRelQuery(), virtualTranslator));
                }
            }
            return TranslationResult.of(theNode);
        }
        
        /**
         * Offers the projection to the translator that owns the argument. A relational query
         * result keeps that translator's tag; otherwise the inherited projection translation is
         * used. The filter, group, order, reduced, distinct, bind, slice and unnest overrides
         * follow the same pattern.
         */
        @Override
        public TranslationResult translate(ProjectionPlanNode theNode, RelQuery argRaw) {
            // The cast holds because every relational query this translator produces comes wrapped
            // by RelQueryWithContext.of.
            RelQueryWithContext arg = (RelQueryWithContext) argRaw;
            TranslationResult res = arg.mVirtualTranslator.translate(theNode, arg.mRelQuery);
            if (res.getType() == TranslationResult.Type.RelQuery) {
                return asTranslationResult(RelQueryWithContext.of(res.getRelQuery().get(), arg.mVirtualTranslator));
            }
            return super.translate(theNode, argRaw);
        }
        
        /**
         * Called on entering a hint scope. It saves the current strategy and takes the
         * "push.filters" hint, or keeps the saved one when the hint is absent.
         */
        @Override
        public void beginHint(Map<String, Hint<?>> hints) {
            mPreviousPushFilterStrategy = mCurrentPushFilterStrategy;
            // The default is a new hint built from the previous strategy, so a scope without the
            // hint inherits the outer value.
            Hint filterStratgey = hints.getOrDefault("push.filters", CoreHints.PUSH_FILTERS.create(mPreviousPushFilterStrategy));
            mCurrentPushFilterStrategy = ((CoreHints.PushFilters.Strategy)filterStratgey.value());
            super.beginHint(hints);
        }

        /**
         * Restores the strategy saved by the matching beginHint; the assert requires that
         * beginHint has run first.
         */
        @Override
        public void endHint(Map<String, Hint<?>> hints) {
            assert mPreviousPushFilterStrategy != null;
            mCurrentPushFilterStrategy = mPreviousPushFilterStrategy;
            super.endHint(hints);
        }
        
        /**
         * Filters are offered to the owning translator unless an OFF strategy is in force and
         * hints are not ignored. In that case the filter goes through the inherited translation at
         * once.
         */
        @Override
        public TranslationResult translate(FilterPlanNode theNode, RelQuery argRaw) {
            if (!mIgnoreFilterHints && (mCurrentPushFilterStrategy == CoreHints.PushFilters.Strategy.OFF)) {
                // bubble up the default method without invoking our custom filter logic
                return super.translate(theNode, argRaw);
            }
            
            RelQueryWithContext arg = (RelQueryWithContext) argRaw;
            TranslationResult res = arg.mVirtualTranslator.translate(theNode, arg.mRelQuery);
            if (res.getType() == TranslationResult.Type.RelQuery) {
                return asTranslationResult(RelQueryWithContext.of(res.getRelQuery().get(), arg.mVirtualTranslator));
            }
            // A filter the owning translator resolves to an Empty plan node is returned directly,
            // so an empty result is kept instead of being translated again.
            if (res.toPlanNode().getType() == PlanNodeType.Empty) {
                return res;
            }
            // Any other non-relational result is dropped and the inherited filter translation is
            // used.
            return super.translate(theNode, argRaw);
        }

        @Override
        public TranslationResult translate(final GroupPlanNode theNode, RelQuery argRaw) {
            RelQueryWithContext arg = (RelQueryWithContext) argRaw;
            TranslationResult res = arg.mVirtualTranslator.translate(theNode, arg.mRelQuery);
            if (res.getType() == TranslationResult.Type.RelQuery) {
                return asTranslationResult(RelQueryWithContext.of(res.getRelQuery().get(), arg.mVirtualTranslator));
            }
            return super.translate(theNode, argRaw);
        }

        @Override
        public TranslationResult translate(final OrderPlanNode theNode, RelQuery argRaw) {
            RelQueryWithContext arg = (RelQueryWithContext) argRaw;
            TranslationResult res = arg.mVirtualTranslator.translate(theNode, arg.mRelQuery);
            if (res.getType() == TranslationResult.Type.RelQuery) {
                return asTranslationResult(RelQueryWithContext.of(res.getRelQuery().get(), arg.mVirtualTranslator));
            }
            return super.translate(theNode, argRaw);
        }

        @Override
        public TranslationResult translate(final ReducedPlanNode theNode, RelQuery argRaw) {
            RelQueryWithContext arg = (RelQueryWithContext) argRaw;
            TranslationResult res = arg.mVirtualTranslator.translate(theNode, arg.mRelQuery);
            if (res.getType() == TranslationResult.Type.RelQuery) {
                return asTranslationResult(RelQueryWithContext.of(res.getRelQuery().get(), arg.mVirtualTranslator));
            }
            return super.translate(theNode, argRaw);
        }

        @Override
        public TranslationResult translate(final DistinctPlanNode theNode, RelQuery argRaw) {
            RelQueryWithContext arg = (RelQueryWithContext) argRaw;
            TranslationResult res = arg.mVirtualTranslator.translate(theNode, arg.mRelQuery);
            if (res.getType() == TranslationResult.Type.RelQuery) {
                return asTranslationResult(RelQueryWithContext.of(res.getRelQuery().get(), arg.mVirtualTranslator));
            }
            return super.translate(theNode, argRaw);
        }

        @Override
        public TranslationResult translate(final BindPlanNode theNode, RelQuery argRaw) {
            RelQueryWithContext arg = (RelQueryWithContext) argRaw;
            TranslationResult res = arg.mVirtualTranslator.translate(theNode, arg.mRelQuery);
            if (res.getType() == TranslationResult.Type.RelQuery) {
                return asTranslationResult(RelQueryWithContext.of(res.getRelQuery().get(), arg.mVirtualTranslator));
            }
            return super.translate(theNode, argRaw);
        }

        @Override
        public TranslationResult translate(final SlicePlanNode theNode, RelQuery argRaw) {
            RelQueryWithContext arg = (RelQueryWithContext) argRaw;
            TranslationResult res = arg.mVirtualTranslator.translate(theNode, arg.mRelQuery);
            if (res.getType() == TranslationResult.Type.RelQuery) {
                return asTranslationResult(RelQueryWithContext.of(res.getRelQuery().get(), arg.mVirtualTranslator));
            }
            return super.translate(theNode, argRaw);
        }

        /**
         * Minus is coalesced only when both sides carry the same translator; otherwise the
         * inherited minus translation handles it.
         */
        @Override
        public TranslationResult translate(final MinusPlanNode theNode, RelQuery leftRaw, RelQuery rightRaw) {
            return binaryCoalesce(leftRaw, rightRaw, (rqs, vt) -> vt.translate(theNode, rqs.first, rqs.second), () -> super.translate(theNode, leftRaw, rightRaw));
        }

        /**
         * Each side is turned into a plan node by its own tagged translator through toPlanNode.
         */
        @Override
        public TranslationResult union(final RelQuery left, final RelQuery right) {
            // unions are not coalesced; each side becomes its own plan node
            return TranslationResult.of(PlanNodes.union(toPlanNode(left), toPlanNode(right)));
        }

        /**
         * The left join follows the same rule as minus: the owning translator is used only when
         * both sides share it.
         */
        @Override
        public TranslationResult translate(final JoinPlanNode leftJoin, RelQuery leftRaw, RelQuery rightRaw) {
            return binaryCoalesce(leftRaw, rightRaw, (rqs, vt) -> vt.translate(leftJoin, rqs.first, rqs.second), () -> super.translate(leftJoin, leftRaw, rightRaw));
        }

        /**
         * Merges n-ary join operands per translator and keeps operands of different translators
         * apart. With translators A, A and B, the two A queries are joined into one, and B stays
         * separate.
         */
        @Override
        public TranslationResult join(Collection<RelQuery> args) {
            // Duplicate keys are merged with RelQuery.join. Once a merge yields no query, that
            // key's value stays empty, because flatMap carries the empty Optional through any
            // later merges.
            Map<VirtualTranslator, Optional<RelQuery>> collect = args.stream()
                                                                     .map(RelQueryWithContext.class::cast)
                                                                     .collect(Collectors.toMap(q -> q.mVirtualTranslator,
                                                                                               Optional::of,
                                                                                               (x, y) -> x.flatMap(x2 -> y.flatMap(y2 -> RelQuery.join(x2, y2)))));

            // If any translator group failed to merge, the whole join translates to
            // TranslationResult.EMPTY.
            if (!collect.values()
                        .stream()
                        .allMatch(Optional::isPresent)) {
                return TranslationResult.EMPTY;
            }

            // A single group means every operand shared one translator, so the merged query stays
            // a tagged relational query and can be coalesced further up.
            if (collect.size() == 1) {
                return asTranslationResult(Iterables.getLast(collect.values()).get());
            }
            // Several groups each become a plan node through their own translator and are nested
            // pairwise into scopes. With no operands at all, the map is empty and the result is an
            // empty plan node.
            return TranslationResult.of(collect.values()
                                               .stream()
                                               .map(Optional::get)
                                               .map(this::toPlanNode)
                                               .reduce((acc, next) -> PlanNodes.scopeOf(acc, next))
                                               .orElse(PlanNodes.empty()));
        }

        /**
         * Shared logic for two-input operators: the internal translation runs with the shared
         * translator, and the fallback is supplied lazily so it runs only when the translators
         * differ.
         */
        private TranslationResult binaryCoalesce(RelQuery leftRaw,
                                                 RelQuery rightRaw,
                                                 BiFunction<Pair<RelQuery, RelQuery>, VirtualTranslator, TranslationResult> internalTranslation,
                                                 Supplier<TranslationResult> fallbackTranslation) {
            RelQueryWithContext left = (RelQueryWithContext) leftRaw;
            RelQueryWithContext right = (RelQueryWithContext) rightRaw;
            // Equality uses the translators' own equals; the CoalescingVirtualTranslator overload
            // below compares by identity.
            if (left.mVirtualTranslator.equals(right.mVirtualTranslator)) {
                TranslationResult res = internalTranslation.apply(Pair.create(left.mRelQuery, right.mRelQuery), left.mVirtualTranslator);
                if (res.getType() == TranslationResult.Type.RelQuery) {
                    return asTranslationResult(RelQueryWithContext.of(res.getRelQuery().get(), left.mVirtualTranslator));
                }
                // A non-relational result from the shared translator is returned as it is; the
                // fallback is not tried in that case.
                return res;
            }
            return fallbackTranslation.get();
        }
        /**
         * Property paths are not coalesced and stay as their original plan node.
         */
        @Override
        public TranslationResult translate(final PropertyPathPlanNode theNode, Function<PlanNode, TranslationResult> translator) {
            return TranslationResult.of(theNode);
        }

        /**
         * Only the translator that built a query can turn it back into a plan node, so this
         * delegates to the tag.
         */
        @Override
        public PlanNode toPlanNode(final RelQuery relQuery) {
            return ((RelQueryWithContext) relQuery).mVirtualTranslator.toPlanNode(relQuery);
        }

        /**
         * Scans are not translated; they are combined into a scope through PlanNodes and returned
         * as a plan node.
         */
        @Override
        public TranslationResult translate(final Iterable<ScanNode> theScans) {
            return TranslationResult.of(PlanNodes.nodeOrScopeUnwrapped(PlanNodes.scopeOf(theScans)));
        }

        @Override
        public TranslationResult translate(UnnestPlanNode theNode, RelQuery theArg) {
            RelQueryWithContext arg = (RelQueryWithContext) theArg;
            TranslationResult res = arg.mVirtualTranslator.translate(theNode, arg.mRelQuery);
            if (res.getType() == TranslationResult.Type.RelQuery) {
                return asTranslationResult(RelQueryWithContext.of(res.getRelQuery().get(), arg.mVirtualTranslator));
            }
            return super.translate(theNode, theArg);
        }

        @Override
        protected boolean equals(final VirtualTranslator o) {
            // only equal to itself
            return o == this;
        }

        /**
         * Decorator that pairs a relational query with its owning translator. Every method that
         * returns a new query wraps the result again with the same translator, so the tag survives
         * binding, constraining, joining and RelNode replacement.
         */
        private static class RelQueryWithContext implements RelQuery {
            private final RelQuery mRelQuery;
            private final VirtualTranslator mVirtualTranslator;

            private RelQueryWithContext(RelQuery relQuery, VirtualTranslator virtualTranslator) {
                this.mRelQuery = relQuery;
                this.mVirtualTranslator = virtualTranslator;
            }

            /**
             * Changes the wrapped query in place and returns this wrapper, not the result of the
             * inner call.
             */
            @Override
            public RelQuery setCardinality(Cardinality theCardinality) {
                mRelQuery.setCardinality(theCardinality);
                return this;
            }

            @Override
            public Cardinality getCardinality() {
                return mRelQuery.getCardinality();
            }

            @Override
            public RelNode getRelNode() {
                return mRelQuery.getRelNode();
            }

            @Override
            public ImmutableMap<Integer, TermMap> getVarBindings() {
                return mRelQuery.getVarBindings();
            }

            @Override
            public RelQueryVarInfo getVarInfo() {
                return mRelQuery.getVarInfo();
            }

            @Override
            public boolean isEmptyGuaranteed() {
                return mRelQuery.isEmptyGuaranteed();
            }

            @Override
            public Optional<? extends RelQuery> bind(int var, TermMap tm, boolean allowNull, SimpleVarInfo.VarPosition theVarPosition) {
                return mRelQuery.bind(var, tm, allowNull, theVarPosition).map(q -> of(q, mVirtualTranslator));
            }

            @Override
            public RelQuery unbind(int var) {
                return of(mRelQuery.unbind(var), mVirtualTranslator);
            }

            @Override
            public RelQuery clearBindings() {
                return of(mRelQuery.clearBindings(), mVirtualTranslator);
            }

            @Override
            public Optional<? extends RelQuery> constrain(TermMap tm, Value val) {
                return mRelQuery.constrain(tm, val).map(q -> of(q, mVirtualTranslator));
            }

            @Override
            public Optional<? extends RelQuery> constrain(Expression expr) {
                return mRelQuery.constrain(expr).map(q -> of(q, mVirtualTranslator));
            }

            /**
             * Reports COALESCE_INTERNAL instead of the wrapped query's value.
             */
            @Override
            public Implementations order() {
                return Implementations.COALESCE_INTERNAL;
            }

            /**
             * Joins with the inner query of the other side if it is wrapped too. The result keeps
             * this side's translator, so callers must make sure both sides belong to it.
             */
            @Override
            public Optional<RelQuery> join(RelQuery other) {
                if (other instanceof RelQueryWithContext) {
                    other = ((RelQueryWithContext) other).mRelQuery;
                }
                return RelQuery.join(mRelQuery, other).map(q -> new RelQueryWithContext(q, mVirtualTranslator));
            }

            @Override
            public String getBindingsString() {
                return mRelQuery.getBindingsString();
            }

            @Override
            public RelQuery replaceRelNode(RelNode r) {
                return of(mRelQuery.replaceRelNode(r), mVirtualTranslator);
            }

            @Override
            public boolean solutionsDistinctForVars(Set<Integer> vars) {
                return mRelQuery.solutionsDistinctForVars(vars);
            }

            @Override
            public Cardinality distinctValues(int var) {
                return mRelQuery.distinctValues(var);
            }

            @Override
            public int compareTo(@Nonnull RelQuery o) {
                return mRelQuery.compareTo(o);
            }

            /**
             * Wraps a query once: an already wrapped query is returned as it is. The assert checks
             * that it already carries the requested translator.
             */
            public static RelQueryWithContext of(RelQuery q, VirtualTranslator vt) {
                if (q instanceof RelQueryWithContext) {
                    assert((RelQueryWithContext)q).mVirtualTranslator.equals(vt);
                    return (RelQueryWithContext) q;
                }
                
                return new RelQueryWithContext(q, vt);
            }

            /**
             * Prefixes the wrapped query's text with the simple class name of the owning
             * translator.
             */
            @Override
            public String toString() {
                return "Translator=" + mVirtualTranslator.getClass().getSimpleName() + "\n" + mRelQuery.toString();
            }
        }
    }
}
