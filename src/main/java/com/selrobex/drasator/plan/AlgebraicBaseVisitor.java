package com.selrobex.drasator.plan;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Sets;

/**
 *
 * Visitor that remembers {@link PlanNode}  scope for algebraic operations.
 * In general the following distributivity rules are valid:
 * a * (b + c) = (a * b) + (a * c)
 *
 * Here + is algebraic union of scopes and * is algebraic cartesian product of scopes.
 * The visitor implementation generically follows the same rules.
 *
 */
public abstract class AlgebraicBaseVisitor<T extends Set<PlanNode>> extends CancellablePlanNodeVisitor {

    /**
     * Default scope number threshold
     */
    public static final int DEFAULT_SCOPE_NUMBER_THRESHOLD = 32;

    /**
     * Turns a plain node set into the scope type T; every scope the visitor builds goes through
     * it.
     */
    private final Function<Set<PlanNode>,T> mScopeSupplier;

    /**
     * stores scopes visited up to the current point
     */
    List<T> mScopes = Lists.newArrayList();

    /**
     * limits scope numbers to restrict cost of enumeration
     */
    private final int mMaxScopeNumber;

    /**
     * Constructor for visitor
     *
     * @param theMaxScopeSize max number of scopes kept after each step
     * @param theSupplier creates a scope from a set of plan nodes
     */
    public AlgebraicBaseVisitor(int theMaxScopeSize, Function<Set<PlanNode>,T> theSupplier) {
        // Bound handed to getScopes after each step; with the default of 32 one product step can
        // reach 32 * 32 = 1024 scopes before pruning.
        mMaxScopeNumber = theMaxScopeSize;
        mScopeSupplier = theSupplier;
    }

    /**
     * Returns the scopes collected so far
     *
     * @return a list of the scopes
     */
    public List<T> getScopes() {
        return mScopes;
    }

    /**
     * Returns an atomic scope of a single pattern
     *
     * @param theNode a pattern to create scope for
     * @return scope
     */
    protected T scopeOf(PlanNode theNode) {
        return mScopeSupplier.apply(Collections.singleton(theNode));
    }

    /**
     * Returns a scope from a set of plan nodes
     *
     * @param theNodes the nodes of the scope
     * @return scope
     */
    protected T scopeOf(Set<PlanNode> theNodes) {
        return mScopeSupplier.apply(theNodes);
    }

    /**
     * Combines two scopes into a single scope containing the nodes of both
     *
     * @param theFirst the first scope
     * @param theSecond the second scope
     * @return the combined scope
     */
    protected T scopeOf(T theFirst, T theSecond) {
        return scopeOf(ImmutableSet.<PlanNode>builder()
                                   .addAll(theFirst)
                                   .addAll(theSecond)
                                   .build());
    }

    @Override
    protected void defaultVisit(final PlanNode theNode) {
        // A node with no algebraic rule replaces all current scopes with one atomic scope holding
        // only itself.
        mScopes = Lists.newArrayListWithExpectedSize(1);
        mScopes.add(scopeOf(theNode));
    }

    @Override
    public void visit(final ProjectionPlanNode theNode) {
        theNode.getArg().accept(this);
    }

    @Override
    public void visit(final OrderPlanNode theNode) {
        theNode.getArg().accept(this);
    }

    @Override
    public void visit(final BindPlanNode theNode) {
        theNode.getArg().accept(this);
    }

    @Override
    public void visit(final SortPlanNode theNode) {
        theNode.getArg().accept(this);
    }

    @Override
    public void visitJoin(final JoinPlanNode theJoin) {
        /**
         * inner joins are handled algebraically, outer joins are treated as a single scope
         *
         */
        if (!theJoin.isOuter()) {
            visitInnerJoin(theJoin);
        }
        else {
            defaultVisit(theJoin);
        }
    }

    /*
    Inner join: the scopes of both sides are pruned and then multiplied.
     */
    void visitInnerJoin(final JoinPlanNode theJoin) {
        // Cleared before each side because visiting a child overwrites mScopes, and the left
        // result must not leak into the right.
        mScopes = Collections.emptyList();
        theJoin.getLeft()
               .accept(this);
        // Each side is pruned before multiplying, so the product holds at most max * max scopes.
        List<T> aLeftScopes = getScopes(mScopes, mMaxScopeNumber);

        mScopes = Collections.emptyList();
        theJoin.getRight()
               .accept(this);
        List<T> aRightScopes = getScopes(mScopes, mMaxScopeNumber);

        /*
        combine every left scope with every right scope
         */
        mScopes = getCartesianProduct(aLeftScopes, aRightScopes);

    }

    /*
    Algebraic visit is only possible if no service needs input bindings from the argument - otherwise it's a single scope
     */
    void visitServiceJoin(final ServiceJoinPlanNode theJoin){
        // Splitting is allowed only if no service input binding is a variable of the argument;
        // otherwise the services depend on the argument and the whole join stays one scope.
        if(Sets.intersection(
                theJoin.getServiceNodes()
                        .stream()
                        .map(ServicePlanNode::getQuery)
                        .flatMap(sq->sq.getRequiredInputBindings().stream())
                        .collect(Collectors.toSet()),
                theJoin.getArg().getAllVars()).isEmpty()){
            /*
                each service joined with the argument contributes its own scopes
             */
            List<T> newScope = new ArrayList<>();

            for(PlanNode service: theJoin.getServiceNodes()){
                mScopes = Collections.emptyList();
                // Distributes the argument over the services: arg * (s1 + s2) = arg * s1 + arg *
                // s2, each term collected below.
                visitNaryScope(Arrays.asList(service, theJoin.getArg()));
                newScope.addAll(mScopes);
            }
            mScopes = newScope;
        } else{
            defaultVisit(theJoin);
        }
    }

    /**
     * We do a cartesian product normalised to required max number of scopes
     *
     * @param theJoin a reference to a plan node
     */
    @Override
    public void visit(final NaryJoinPlanNode theJoin) {
        visitNaryScope(theJoin.getChildNodes());
    }

    /*
        Multiplies the scopes of all nodes, pruning the result after each step
     */
    void visitNaryScope(final Iterable<? extends PlanNode> theNodes){
        // Null means no child seen yet, so the first child's scopes are taken as they are instead
        // of multiplied.
        List<T> aScopeAcc = null;
        for(PlanNode aChild : theNodes){
            aChild.accept(this);
            List<T> aChildScopes = getScopes(mScopes, mMaxScopeNumber);
            if (aScopeAcc == null) {
                aScopeAcc = aChildScopes;
            }
            else  {
                aScopeAcc = getCartesianProduct(aScopeAcc, aChildScopes);
                // Pruning after every product keeps the accumulator within the bound, so cost
                // grows linearly in the number of children rather than exponentially.
                aScopeAcc = getScopes(aScopeAcc, mMaxScopeNumber);
            }
        }
        // With no children the result is one scope over PlanNodes.singleton(), never an empty
        // list.
        mScopes = aScopeAcc == null ? Collections.singletonList(scopeOf(PlanNodes.singleton())) : aScopeAcc;
    }

    private List<T> getCartesianProduct(final List<T> theLeftScopes, final List<T> theRightScopes) {
        // Size is left times right, for example 3 left and 2 right scopes give 6 combined scopes.
        List<T> aScopes = Lists.newArrayListWithExpectedSize(theLeftScopes.size() * theRightScopes.size());
        for(T aLeftScope: theLeftScopes){
            for(T aRightScope: theRightScopes){
                // Nodes shared by both sides appear once in the combined scope because it is built
                // as a set.
                aScopes.add(scopeOf(aLeftScope, aRightScope));
            }
        }
        return aScopes;
    }

    /**
     * A scope-aware filtering function, that receives a set of scopes, prunes them based on some logic and returns
     * reduced set.
     * Implement this method to specify a scope approximation algorithm. A simple implementation could be to pick
     * {@code theMaxScope} elements at random.
     *
     * @param theScopes the scopes to prune
     * @param theMaxScope the maximum number of scopes
     * @return the pruned scopes
     */
    protected abstract List<T> getScopes(List<T> theScopes, int theMaxScope);

    /**
     * For union the scopes of all children are collected
     * @param theNode a reference to a plan node
     */
    @Override
    public void visit(final UnionPlanNode theNode) {
        List<T> newScope = new ArrayList<>();
        for(PlanNode childNode : theNode.getChildNodes()){
            // Reset per child so each branch contributes only its own scopes.
            mScopes = Collections.emptyList();
            childNode.accept(this);
            // Union concatenates the branch lists; equal scopes from different branches are all
            // kept.
            newScope.addAll(mScopes);
        }
        mScopes = newScope;
    }

    @Override
    public void visit(final EmptyNode theNode) {
        defaultVisit(theNode);
    }

    @Override
    public void visit(ScopeNode theNode) {
        // A scope node is multiplied out like an n-ary join over all its nodes.
        visitNaryScope(theNode.getAllNodes());
    }

    /**
     * {@link Scope} is just a wrapper for set of plan node to provide equals, hashCode based on the wrapped set
     */
    public static class Scope extends AbstractSet<PlanNode> {

        Set<PlanNode> mNodes;

        public Scope(Set<PlanNode> theNodes) {
            // The set is kept as given, not copied.
            mNodes = theNodes;
        }

        @Override
        public int size() {
            return mNodes.size();
        }

        @Override
        public boolean contains(final Object theO) {
            return mNodes.contains(theO);
        }

        @Override
        public Iterator<PlanNode> iterator() {
            return mNodes.iterator();
        }

        @Override
        public boolean isEmpty() {
            return mNodes.isEmpty();
        }

        @Override
        public boolean equals(Object atheO) {
            if( atheO==null )
                return false;
            if(this==atheO)
                return true;
            if (atheO instanceof Scope) {
                return mNodes.equals(((Scope) atheO).mNodes);
            }
            else if (atheO instanceof Collection){
                // Comparison with any other collection is left to the wrapped set, so a Scope
                // equals a plain Set of the same nodes.
                return mNodes.equals(atheO);
            }else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            // Delegating keeps hashCode consistent with equals, including against plain sets.
            return mNodes.hashCode();
        }
    }
}
