package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Plans;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.ValueClash;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ParentAwareExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.And;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.Not;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.filter.expr.SameTerm;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;

import java.util.Collections;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Iterators;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Queues;
import shadow.com.google.common.google.common.collect.Sets;

@OptionalOptimizer
public class EqVarsInFilterOptimizer extends VisitingPlanNodeOptimizer {

    private static final Logger LOGGER = LoggerFactory.getLogger(EqVarsInFilterOptimizer.class);

    public static final String NAME = "inline.equality";

    @Override
    public String name() {

        return NAME;
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {

        // after visiting we execute optimizers that may benefit for constant replacement
        return new EqVarsVisitor(theContext, () -> Collections.singletonList(new ConstantOptimize(() -> ImmutableList.of(new InlineBindAndSingletonValues(), new EqVarsInFilterOptimizer()))));
    }

    static int nameOf(Expression theProvider) {

        if (theProvider instanceof Variable) {
            return ((Variable) theProvider).getName();
        }

        // Any non-variable gives -1. Callers only pass expressions already checked to be a
        // Variable.
        return -1;
    }

    static class EquivalenceGroup {

        QueryTerm mCanonical;

        Set<Integer> mVars;

        public EquivalenceGroup(QueryTerm theTerm) {

            mCanonical = theTerm;
            mVars = new HashSet<>();

            if (mCanonical instanceof Variable) {
                mVars.add(mCanonical.getName());
            }
        }

        QueryTerm canonical() {

            return mCanonical;
        }

        Set<Integer> vars() {

            return mVars;
        }

        static QueryTerm pick(QueryTerm theTerm1, QueryTerm theTerm2, Predicate<QueryTerm> isInlinable) {

            // constants are best
            if (theTerm1 instanceof Constant) {
                return theTerm1;
            } else if (theTerm2 instanceof Constant) {
                return theTerm2;
            }

            if (isInlinable.test(theTerm1)) {
                if (!isInlinable.test(theTerm2)) {
                    return theTerm1;
                }
            } else if (isInlinable.test(theTerm2)) {
                // An inlinable term beats a non-inlinable one. When both or neither are inlinable,
                // the choice falls through to the lower variable name so that it is deterministic.
                return theTerm2;
            }

            return theTerm1.getName() <= theTerm2.getName() ? theTerm1 : theTerm2;
        }

        static QueryTerm pick(EquivalenceGroup theGroup1, EquivalenceGroup theGroup2, Predicate<QueryTerm> isInlinable) {

            return pick(theGroup1.canonical(), theGroup2.canonical(), isInlinable);
        }

        static EquivalenceGroup merge(EquivalenceGroup theGroup1, EquivalenceGroup theGroup2, Predicate<QueryTerm> isInlinable) {

            // A missing group on either side means the other is returned as it is, without
            // copying.
            if (theGroup1 == null) {
                return theGroup2;
            } else if (theGroup2 == null) {
                return theGroup1;
            }

            // constants are best
            QueryTerm canonical = pick(theGroup1, theGroup2, isInlinable);

            EquivalenceGroup merged = new EquivalenceGroup(canonical);
            merged.mVars.addAll(theGroup1.mVars);
            merged.mVars.addAll(theGroup2.mVars);

            return merged;
        }

        @Override
        public String toString() {

            return "EquivalenceGroup canonical=" + mCanonical + " vars=" + mVars;
        }
    }

    static class EquivalenceGroupSet {

        private final Map<Integer, QueryTerm> mCanonical;

        private final Map<QueryTerm, EquivalenceGroup> mGroups;

        private final Set<QueryTerm> mInlineSafe;

        public EquivalenceGroupSet() {

            mCanonical = new HashMap<>();
            mGroups = new HashMap<>();
            mInlineSafe = new HashSet<>();
        }

        /**
         * Shallow copy: EquivalenceGroup instances are shared with the source. mark() only ever
         * stores freshly merged groups and never changes an existing group's vars, so the copies
         * stay independent.
         */
        public EquivalenceGroupSet copy() {

            EquivalenceGroupSet copy = new EquivalenceGroupSet();
            copy.mGroups.putAll(mGroups);
            copy.mCanonical.putAll(mCanonical);
            copy.mInlineSafe.addAll(mInlineSafe);

            return copy;
        }

        boolean isEmpty() {

            return mCanonical.isEmpty();
        }

        void forEachEquivalent(QueryTerm term, IntConsumer consumer) {

            // The term must be a current canonical key, or get() finds no group. The term's own
            // name is skipped, so only other members are reported.
            mGroups.get(term).vars().forEach(var -> {
                if(var != term.getName()) {
                    consumer.accept(var);
                }
            });
        }

        /**
         * putIfAbsent keeps an existing group and an existing canonical mapping. Later marks merge
         * into them rather than resetting them.
         */
        private void add(QueryTerm theTerm) {

            // add self-var
            mGroups.putIfAbsent(theTerm, new EquivalenceGroup(theTerm));

            if (theTerm instanceof Variable) {
                mCanonical.putIfAbsent(theTerm.getName(), theTerm);
            }
        }

        public Map<Integer, QueryTerm> getRename() {

            return mCanonical;
        }

        public QueryTerm canonical(Integer theVar) {

            return mCanonical.get(theVar);
        }

        /**
         * Only projected variables are kept, each re-marked to its current canonical. Inline
         * safety is carried over through the predicate on mInlineSafe.
         */
        public EquivalenceGroupSet project(Set<Integer> projected) {

            // result will contain mapping only for those vars that are projected
            final EquivalenceGroupSet copy = new EquivalenceGroupSet();

            // one cannot rename projected so constants won't be captured
            mCanonical.forEach((var, canonical) -> {if (projected.contains(var)) {copy.mark(var, canonical, mInlineSafe::contains);}});

            return copy;
        }

        boolean isInlineSafe(QueryTerm term) {

            return mInlineSafe.contains(term);
        }

        void markInlineSafe(QueryTerm term) {

            mInlineSafe.add(term);
        }

        public void mark(int theName, QueryTerm theTerm, Predicate<QueryTerm> isInlinable) {

            // The clash check runs before anything is added, so a ValueClash leaves this set
            // unchanged.
            checkConsistency(theName, theTerm);
            QueryTerm variable = new Variable(theName);

            add(variable);
            add(theTerm);

            // Inline safety is contagious. If either side is inlinable, both the variable and the
            // term become inline-safe.
            if (isInlinable.test(theTerm) || isInlinable.test(Expressions.variable(theName))) {
                markInlineSafe(Expressions.variable(theName));
                markInlineSafe(theTerm);
            }

            QueryTerm canonical1 = mCanonical.get(theName);
            QueryTerm canonical2 = theTerm instanceof Constant ? theTerm : mCanonical.get(theTerm.getName());

            EquivalenceGroup group1 = mGroups.get(canonical1);
            EquivalenceGroup group2 = mGroups.get(canonical2);
            EquivalenceGroup merged = EquivalenceGroup.merge(group1, group2, this::isInlineSafe);

            // unify canonical
            merged.vars().forEach(var -> mCanonical.put(var, merged.canonical()));

            // remove old
            mGroups.remove(canonical1);
            mGroups.remove(canonical2);
            // clean up structure example - ?x ?y , ?x !=?y
            mGroups.remove(variable);
            mGroups.remove(theTerm);

            // put merged
            mGroups.put(merged.canonical(), merged);
        }

        private void checkConsistency(int var, QueryTerm term) {

            if (term.isConstant()) {
                QueryTerm canonical = mCanonical.get(var);

                if (Expressions.isConstant(canonical) && !canonical.equals(term)) {
                    // A variable already equal to one constant cannot be equated with a different
                    // one. The resulting ValueClash makes the scope produce no solutions.
                    throw new ValueClash(var, canonical.getValue().value(), term.getValue().value());
                }
            }
        }

        @Override
        public String toString() {

            final StringBuilder sb = new StringBuilder();
            sb.append("canonical\n");
            mCanonical.forEach((k, v) -> sb.append("\t")
                                           .append(k)
                                           .append(" -> ")
                                           .append(v)
                                           .append("\n"));
            sb.append("groups\n");
            mGroups.forEach((k, v) -> sb.append("\t")
                                        .append(k)
                                        .append(" -> ")
                                        .append(v)
                                        .append("\n"));
            return sb.toString();
        }
    }

    private static final class EqVarsVisitor extends OptimizingVisitor {

        // context available via visitor context but we use it a lot so its easier to keep a reference
        private final OptimizationContext mContext;

        private final Deque<EquivalenceGroupSet> mEqVarSets = Queues.newArrayDeque();

        // tracking for nodes that are already processed wrt. specific EquivalenceGroupSet
        // this structure helps us not to rename in particular subtree if we already did so
        private final IdentityHashMap<EquivalenceGroupSet, Set<PlanNode>> mProcessedNodes = new IdentityHashMap<>();

        private Set<Constant> mSensitiveConstants;

        private boolean mConstantClash = false;

        public EqVarsVisitor(OptimizationContext theContext, Supplier<List<PlanNodeOptimizer>> theDownstream) {

            super(EnumSet.of(OptimizingVisitor.Flag.OPTIMIZE_SERVICE_BODY, OptimizingVisitor.Flag.SINGLETON_SCOPES), theDownstream);

            mContext = theContext;
            // The root set guarantees that mEqVarSets.peek() is non-null during traversal.
            beginRecursion(new EquivalenceGroupSet());
        }

        @Override
        protected ReuseDecisionFunction getReuseDecisionFunction() {

            // Once a clash is seen, the flag stays set for this visitor, and no reuse is allowed.
            if (mConstantClash) {
                // in case of clashing constants no further optimizations of any kind are to be performed
                return ReuseDecisionFunctions.NEVER_REUSE;
            }

            return ReuseDecisionFunctions.combine(mReuseFunction, ReuseDecisionFunctions.reuseIfAllInlinable(mSensitiveConstants));
        }

        @Override
        protected PlanNode transform(ServicePlanNode theNode) {

            // we can expect some renaming regardless of the parent and we have no control
            // over where service body is going to be inlined -> for safety we start with empty set
            return withNewEqVarSet(() -> super.transform(theNode), evs -> new EquivalenceGroupSet());
        }

        @Override
        protected PlanNode transform(ScopeNode scope) {

            EquivalenceGroupSet eqVarSet = mEqVarSets.peek();

            // With no known equivalences, nothing can be renamed, so the plain transform is used.
            if (eqVarSet == null || eqVarSet.isEmpty()) {
                return super.transform(scope);
            }

            ScopeNode.ScopeNodeBuilder builder = scope.toBuilder().clearNodes();
            scope.getAllNodes().forEach(node -> {

                PlanNode child = transform(node, this);

                // Each child is transformed first and then renamed with this scope's set, unless
                // it was already processed for this set.
                Map<Integer, QueryTerm> replaceMap = getReplaceMap(eqVarSet, child);
                builder.join(replaceMap.isEmpty() ? child : replace(child, replaceMap));
            });

            final ScopeNode replaced = builder.build();
            BindPlanNode.BindPlanNodeBuilder bindBuilder = PlanNodes.bind().arg(replaced);

            // effect of renaming in current scope is materialized in compensation bind node
            // we tack information which variables are assured to keep assured info and which definitely loose it
            // ASSURED means that variable was already bound and because it appears in all scopes it can be safely renamed
            // NONASSURED means that variables is bound after renaming
            eqVarSet.getRename().forEach((var, term) -> {
                // do not process already equivalent variables
                // this can happen e.g if we rename ?x to ?y and join ?x = ?y
                if (scope.getAllVars().contains(var) && (!replaced.getAllVars().contains(var) || Sets.difference(scope.getAssuredVars(), replaced.getAssuredVars()).contains(var))) {
                    // An assured variable equal to a constant binds all its equivalents to that
                    // constant, so they stay bound after renaming.
                    if (term.isConstant() && scope.getAssuredVars().contains(var)) {
                        // whenever variable is assured and equivalent to constant we extract var <- c (bind step)
                        // but variables equivalent to it should be preserved (e.g if c1 ==  ?x and c1 == ?y then
                        // we preserve ?x and ?y as bound to c and remove ?x <- c1 and ?y <- c1 from rename
                        eqVarSet.forEachEquivalent(term, eqVar -> {bindBuilder.bindTo(eqVar, term);});
                    } else {
                        // in other cases careful care need be taken to preserve renamed variable
                        bindBuilder.bindTo(var, term);
                    }
                }
            });

            final PlanNode result = bindBuilder.getBindings().isEmpty() ? replaced : bindBuilder.build();

            // The result is marked processed for every set on the stack, so enclosing scopes do
            // not rename the same subtree again through getReplaceMap.
            mEqVarSets.forEach(evs -> {
                Set<PlanNode> processed = mProcessedNodes.get(evs);
                if (!eqVarSet.isEmpty() && processed != null) {
                    processed.add(result);
                } else {
                    assert false;
                }
            });

            return result;
        }

        private PlanNode replace(PlanNode node, Map<Integer, QueryTerm> replaceMap) {

            recordSensitiveConstants(replaceMap);

            final PlanNode result = PlanNodeVarReplacer.create().filter()
                                                       .vars(replaceMap)
                                                       //binds are problematic wrt. undefined-s - they need need to be recreated downstream
                                                       .insertBind(false)
                                                       .nonReusableServiceReplacedHandler(() -> mReuseFunction = ReuseDecisionFunctions.NEVER_REUSE).replace(node);

            // mTransformed is set only on an actual change, so the optimizer is not reported as
            // having done work when nothing changed.
            if (!result.equals(node)) {
                mTransformed = true;
            }

            return result;
        }

        @Override
        protected PlanNode transform(ProjectionPlanNode theNode) {

            // we are safe to propagate eqvarset further but we must do projection on all eqsets
            // projections can contain renamed variables so we need use correct current-pushed value
            return withNewEqVarSet(() -> super.transform(theNode), evs -> evs.project(theNode.getProjection()
                                                                                             .getProjectedVariables()));
        }

        @Override
        protected PlanNode transform(GroupPlanNode theNode) {

            // Grouping changes which variables exist above it, so equivalences from outside are
            // not carried into the group.
            return withNewEqVarSet(() -> super.transform(theNode), evs -> new EquivalenceGroupSet());
        }

        @Override
        protected void pathVisit(PropertyPathPlanNode old, PropertyPathPlanNode.PropertyPathPlanNodeBuilder builder) {

            // in order to pass along knowledge about equality of variables
            // we perform necessary modifications inside the supplied transform function
        }

        private PlanNode withNewEqVarSet(Supplier<PlanNode> transformer, Function<EquivalenceGroupSet, EquivalenceGroupSet> eqVarFunc) {

            // peek() gives the innermost set. The stack is never empty here, because the
            // constructor pushes a root set.
            beginRecursion(eqVarFunc.apply(mEqVarSets.peek()));

            // The finally keeps mEqVarSets and mProcessedNodes balanced even when a ValueClash
            // escapes the transformer.
            try {
                return transformer.get();
            } finally {
                endRecursion();
            }
        }

        // equality can be pushed to both sides of optional
        @Override
        protected PlanNode transform(JoinPlanNode theNode) {

            if (theNode.getConstraint() != null) {
                // Only outer joins carry a constraint here.
                assert theNode.isOuter();

                // left is expected to be smaller -> we derive var equivalence information on left
                final ExpressionVisitor visitor = new ExpressionVisitor(mContext, to -> to.isConstant() || theNode.getLeft()
                                                                                                                   .getAssuredVars()
                                                                                                                   .contains(to.getName()));

                Root root = new Root(theNode.getConstraint());

                root.accept(visitor);

                EquivalenceGroupSet prevEqVarSet = mEqVarSets.peek();
                EquivalenceGroupSet eqVarSet;

                try {
                    eqVarSet = visitor.copyToEqVarSet(prevEqVarSet);
                } catch (ValueClash clash) {
                    handleClash(clash, theNode.getRight());
                    return transformChild(theNode.getLeft());
                }

                if (eqVarSet == prevEqVarSet) {
                    return super.transform(theNode);
                }

                // left is sufficiently optimized with current eqvarset
                PlanNode left = transformChild(theNode.getLeft());

                beginRecursion(eqVarSet);

                try {
                    // and here we modify right side & constraint to inline variables
                    PlanNode right = transformChild(theNode.getRight());

                    Expression constraint = dropEqExpressions(root, right, visitor.mEqExpressions, eqVarSet);

                    return theNode.toBuilder()
                                  .left(left)
                                  .right(right)
                                  .constraint(Expressions.True()
                                                         .equals(constraint) ? null : constraint)
                                  //left constraints may produce bindings preserving asserted variables in right
                                  .joinKey(-1)
                                  .build();
                } catch (ValueClash clash) {
                    handleClash(clash, theNode.getRight());
                    return left;
                } finally {
                    endRecursion();
                }
            }

            return super.transform(theNode);
        }

        // go through the expression tree, search for equivalences and replace child instances in `arg` subtree
        @Override
        protected PlanNode transform(FilterPlanNode theNode) {

            // the first step is to calculate eqvarset out of filter expression
            Root root = new Root(theNode.getConstraint());
            ExpressionVisitor visitor = new ExpressionVisitor(mContext, to -> to.isConstant() || theNode.getArg()
                                                                                                        .getAssuredVars()
                                                                                                        .contains(to.getName()));
            root.accept(visitor);

            EquivalenceGroupSet prevEqVarSet = mEqVarSets.peek();
            EquivalenceGroupSet eqVarSet;

            try {
                eqVarSet = visitor.copyToEqVarSet(prevEqVarSet);
            } catch (ValueClash clash) {
                handleClash(clash, theNode.getArg());
                return createEmpty();
            }

            if (eqVarSet == prevEqVarSet) {
                return super.transform(theNode);
            }

            beginRecursion(eqVarSet);

            try {
                // now we keep transforming arg with joined equivalences
                PlanNode arg = transformChild(theNode.getArg());
                Expression constraint = dropEqExpressions(root, arg, visitor.mEqExpressions, eqVarSet);

                return Expressions.True()
                                  .equals(constraint) ? arg : theNode.toBuilder()
                                                                     .arg(arg)
                                                                     .constraint(constraint)
                                                                     .build();
            } catch (ValueClash clash) {
                handleClash(clash, theNode.getArg());
                return createEmpty();
            } finally {
                endRecursion();
            }
        }

        private void beginRecursion(EquivalenceGroupSet eqVarSet) {

            mEqVarSets.push(eqVarSet);
            mProcessedNodes.put(eqVarSet, Sets.newIdentityHashSet());
        }

        private void endRecursion() {

            mProcessedNodes.remove(mEqVarSets.pop());
        }

        private Expression dropEqExpressions(Root expr, PlanNode arg, Map<Expression, Pair<Integer, QueryTerm>> eqExprs, EquivalenceGroupSet eqVarSet) {

            expr.accept(new ParentAwareExpressionVisitor() {
                @Override
                protected void visitWithArgs(Expression exprWithArgs) {

                    // only exact jvm instances are replaced
                    // when in trouble compare with `is`
                    Pair<Integer, QueryTerm> varTerm = eqExprs.get(exprWithArgs);

                    if (varTerm != null) {
                        // An equality is replaced by True only if the subtree binds either side to
                        // its canonical term. Otherwise the filter is kept, because the rename may
                        // not have happened there.
                        if (isBoundToInSubtree(arg, varTerm.first, eqVarSet.canonical(varTerm.first)) || varTerm.second.isVariable() && isBoundToInSubtree(arg, varTerm.second.getName(), eqVarSet.canonical(varTerm.second.getName()))) {
                            // if there is a bind then we can safely assume that there is an equality
                            getParent().replaceArg(exprWithArgs, Expressions.True());
                        }
                    } else {
                        super.visitWithArgs(exprWithArgs);
                    }
                }

                @Override
                public void visit(And and) {

                    // Children are visited first, so True produced for nested equalities is folded
                    // away here. Example: AND(True, ?x > 1) becomes ?x > 1.
                    super.visit(and);
                    // all positive contains can be removed
                    if (and.getFirstArg()
                           .equals(Expressions.True())) {
                        getParent().replaceArg(and, and.getSecondArg());
                    } else if (and.getSecondArg()
                                  .equals(Expressions.True())) {
                        getParent().replaceArg(and, and.getFirstArg());
                    }
                }
            });

            return expr.getArg();
        }

        private void handleClash(ValueClash clash, PlanNode node) {

            mConstantClash = true;

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Constant values clash {} != {} for variable {}, query scope \n{}\nwill not produce any solutions",
                             clash.getFirst(),
                             clash.getSecond(),
                             mContext.getPlanVarInfo()
                                     .getName(clash.getVariable()),
                             new ExplainRenderer().render(node, mContext.getPlanVarInfo()));
            }
        }

        private void recordSensitiveConstants(Map<Integer, QueryTerm> theRename) {

            // Every rename map seen is recorded. Constants assigned to variables without
            // identity equality make the plan depend on the constant's value, so plans containing
            // them must not be reused blindly.
            if (mSensitiveConstants == null) {
                mSensitiveConstants = Sets.newHashSet();
            }
            // constants that are inlinable and that can cause mismatch use VALUE identity
            // we cannot reuse query plans that contains it
            // otherwise results of the query call may vary depending on what query was called before
            // example `in`[?a] where `in` is defined by `SELECT * WHERE { ?x a ?y }` vs. `in`:("<a>")
            // optimized plan is for first query is evaluated for second as well
            PlanVarInfo varInfo = mContext.getPlanVarInfo();

            theRename.entrySet()
                     .stream()
                     .filter(entry -> !varInfo.isVarWithEqualityAsIdentity(entry.getKey()) && Expressions.isConstant(entry.getValue()))
                     .map(Map.Entry::getValue)
                     .forEach(t -> mSensitiveConstants.add((Constant) t));
        }

        private static boolean isBoundToInSubtree(PlanNode root, int var, QueryTerm term) {

            if (isBoundTo(root, var, term)) {
                return true;
            }

            Iterator<Pair<PlanNode, PlanNode>> nodeParents = JoinedOperators.of(Iterators.singletonIterator(root), n -> true);

            while (nodeParents.hasNext()) {
                // Looks through the nodes reachable by JoinedOperators from the root for a
                // matching bind.
                if (isBoundTo(nodeParents.next().first, var, term)) {
                    return true;
                }
            }

            return false;
        }

        private static boolean isBoundTo(PlanNode node, int var, QueryTerm term) {

            if (node instanceof BindPlanNode) {
                BindPlanNode bind = (BindPlanNode) node;

                Expression boundTo = bind.getBindings().get(var);

                // Variables match by term equality, and constants match by their underlying value.
                return Expressions.isVariable(term) && term.equals(boundTo) || Expressions.isConstant(boundTo) && Expressions.isConstant(term) && ((Constant) boundTo).getValue()
                                                                                                                                                                   .value()
                                                                                                                                                                   .equals(term.getValue()
                                                                                                                                                                               .value());
            }

            return false;
        }

        @SuppressWarnings("BooleanMethodIsAlwaysInverted")
        private static boolean canBeRenamedTo(Variable from, QueryTerm to, PlanNode node, EquivalenceGroupSet eqVarSet) {

            // cannot rename var to itself
            if (isBoundTo(node, from.getName(), to)) {
                return false;
            }

            // The variable must be used in the node, and at least one side must be inline-safe.
            return PlanUtil.usedBy(node, from.getName()) && (eqVarSet.isInlineSafe(from) || eqVarSet.isInlineSafe(to));
        }

        private Map<Integer, QueryTerm> getReplaceMap(EquivalenceGroupSet eqVarSet, PlanNode node) {

            if (hasBeenProcessed(eqVarSet, node)) {
                return Collections.emptyMap();
            }

            return eqVarSet.getRename()
                           .entrySet()
                           .stream()
                           .filter(e -> e.getValue()
                                         .getName() != e.getKey())
                           .filter(e -> canBeRenamedTo(Expressions.variable(e.getKey()), e.getValue(), node, eqVarSet))
                           .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        }

        private boolean hasBeenProcessed(EquivalenceGroupSet eqVarSet, PlanNode node) {

            Set<PlanNode> forEvs = mProcessedNodes.get(eqVarSet);

            if (forEvs != null) {
                return forEvs.contains(node);
            } else {
                assert false;
            }

            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Unexpected plan node during optimization of equality filters:\n{}", new ExplainRenderer().render(node, mContext.getPlanVarInfo()));
            }

            // An unknown set is treated as already processed, so no renaming is applied to the
            // node.
            return true;
        }
    }

    private static void replaceExpression(Expression theExpr, Expression theParent, Expression theNewExpr) {

        theParent.replaceArg(theExpr, theNewExpr);
    }

    private static class ExpressionVisitor extends ParentAwareExpressionVisitor {

        private static final EnumSet<InlineSafety> INLINABLE = EnumSet.of(InlineSafety.ALWAYS, InlineSafety.CONSTANT_SPECIFIC);

        private final OptimizationContext mContext;

        // we preserve identity EQ(a,b), SameTerm(a,b) as we try to preserve reference of query nodes if possible
        // map instead of list to prevent cases like EQ(a,b) & EQ(b,a)
        private final Map<Expression, Pair<Integer, QueryTerm>> mEqExpressions;
        private final Predicate<QueryTerm> mTargetCheck;

        private ValueClash mClash = null;

        public ExpressionVisitor(OptimizationContext theContext, Predicate<QueryTerm> theCheck) {

            mEqExpressions = Maps.newHashMap();
            mContext = theContext;
            mTargetCheck = theCheck;
        }

        private Predicate<QueryTerm> isInlinable() {

            if (mContext.getExecutionContext()
                        .get(Plans.EQUALITY_IDENTITY)) {
                // inline all constants if equality identity is used globally
                return term -> INLINABLE.contains(InlineSafety.forExpression(term, v -> true));
            }

            return term -> INLINABLE.contains(InlineSafety.forExpression(term, mContext.getPlanVarInfo()));
        }

        /**
         * Returns the same instance when no equality was collected. Callers compare with == to
         * detect "no new equivalences" and skip the push.
         */
        EquivalenceGroupSet copyToEqVarSet(EquivalenceGroupSet eqVarSet) {

            if (mEqExpressions.isEmpty()) {
                return eqVarSet;
            }

            // A constant clash only surfaces here, after at least one rename candidate exists. It
            // propagates out of the filter or join transform and is handled there.
            if (mClash != null) {
                throw mClash;
            }

            EquivalenceGroupSet copy = eqVarSet.copy();
            Predicate<QueryTerm> inlinable = isInlinable();
            mEqExpressions.forEach((expr, fromTo) -> {
                copy.mark(fromTo.first, fromTo.second, inlinable);
                // SameTerm compares by term identity, so both sides become inline-safe even when
                // the inlinability check would reject them.
                if (expr instanceof SameTerm) {
                    copy.markInlineSafe(Expressions.variable(fromTo.first));
                    copy.markInlineSafe(fromTo.second);
                }
            });

            return copy;
        }

        private void addRenameCandidate(int theVar, QueryTerm theTerm,  Expression theSource) {

            // The target must be a constant or a variable assured by the node the filter or
            // optional constraint applies to. Otherwise the rename could introduce an unbound
            // variable.
            if (mTargetCheck.test(theTerm)) {
                // cannot inline from/to already inlined variable (in this iteration)
                mEqExpressions.put(theSource, Pair.create(theVar, theTerm));
            }
        }

        void inlineEquality(Expression theExpr) {

            Expression aLeft = theExpr.getArgs()
                                      .get(0);
            Expression aRight = theExpr.getArgs()
                                       .get(1);

            boolean aLeftVar = aLeft instanceof Variable;
            boolean aRightVar = aRight instanceof Variable;
            boolean aLeftConstant = aLeft instanceof Constant;
            boolean aRightConstant = aRight instanceof Constant;

            // Two differing constants are recorded as a clash with no variable, shown as -1.
            if (aLeftConstant && aRightConstant && !aLeft.equals(aRight)) {
                mClash = new ValueClash(-1, ((Constant) aLeft).getValue()
                                                              .value(), ((Constant) aRight).getValue()
                                                                                           .value());
            }

            // Both directions are tried, but mEqExpressions is keyed by the expression. When both
            // sides are variables and both pass the target check, the right-hand pair overwrites
            // the left-hand one.
            if (aLeftVar && (aRightVar || aRightConstant)) {
                addRenameCandidate(EqVarsInFilterOptimizer.nameOf(aLeft), (QueryTerm) aRight, theExpr);
            }

            if (aRightVar && (aLeftVar || aLeftConstant)) {
                addRenameCandidate(EqVarsInFilterOptimizer.nameOf(aRight), (QueryTerm) aLeft, theExpr);
            }
        }

        @Override
        public void visit(SameTerm theExpr) {

            inlineEquality(theExpr);
        }

        @Override
        public void visit(Compare theCompare) {

            if (theCompare.getOp() == Compare.Op.EQ) {
                inlineEquality(theCompare);
            }
        }

        @Override
        public void visit(Not theExpr) {
            // inside not we accept only contains for exists, otherwise ignore
            if (theExpr.getArg() instanceof Exists) {
                super.visitWithArgs(theExpr);
            }
        }

        @Override
        public void visit(Exists theExpr) {

            // The subquery is optimized separately with its own equivalence state. The expression
            // is replaced only when a new plan instance comes back.
            PlanNode aLookup = new EqVarsInFilterOptimizer().optimizeNode(theExpr.getNode(), mContext);

            if (aLookup != theExpr.getNode()) {
                // either instance replaced or visit is run again
                // so we exit in order to prevent further stack growth
                EqVarsInFilterOptimizer.replaceExpression(theExpr, getParent(), Expressions.exists(aLookup));
            }
        }

        @Override
        public void visit(And and) {

            // no need to look into NOT, contains true will be dropped upstream
            super.visitWithArgs(and);
        }

        /**
         * Left empty on purpose, so the visit only descends through AND, NOT(EXISTS), SameTerm and
         * EQ. An equality under OR or another operator does not hold for every solution and must
         * not be collected.
         */
        @Override
        protected void visitWithArgs(Expression expr) {
            // since we are not acting on NOTs we skip everything else
            // AND just needs to be handled since we need to remove True exprs (e.g ~EXISTS(...) or EXISTS(..)
        }
    }
}
