/*
 * Represents a plan node that joins a set of child plan nodes, optionally under a query context,
 * together with the builder that assembles such nodes. The builder collects children in insertion
 * order through its join methods, which dispatch on each node's type. Nested scopes are merged in
 * or kept whole depending on their context, scans and other nodes are added directly, and any
 * empty node marks the whole result as empty. createNode then unions the children's variable sets
 * and builds the node, while toBuilder feeds a node's children back through join so the node can
 * be edited and rebuilt.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;

import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import shadow.com.google.common.google.common.base.Predicates;
import shadow.com.google.common.google.common.collect.Collections2;
import shadow.com.google.common.google.common.collect.FluentIterable;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * <p>A plan node that represents a "scoping" operation, i.e. a join of a set of plan nodes, optionally
 * within a context.</p>
 * <p>A {@code ScopeNode} can contain {@link ScanNode}s as well as other joined nodes.</p>
 */

/* default */ final class ScopeNodeImpl extends AbstractPlanNode implements ScopeNode {

    /**
     * The nodes of the subgraph
     */
    private final Set<PlanNode> mNodes;

    /**
     * The target context
     */
    private final QueryTerm mContext;

    /**
     * Create a new {@link ScopeNode}
     *
     * @param nodes    the nodes that make up this scope
     * @param theContext the context in which to evaluate the scope
     * @param theCost     the cost associated with evaluating this planNode
     * @param theCardinality the estimated cardinality of this plan node
     */
    /* default */ ScopeNodeImpl(Set<PlanNode> nodes, QueryTerm theContext,
                        ImmutableSet<Integer> theSubjVars, ImmutableSet<Integer> thePredVars,
                        ImmutableSet<Integer> theObjVars, ImmutableSet<Integer> theContextVars,
                        ImmutableSet<Integer> theAssuredVars,
                        ImmutableSet<Integer> theAllVars,

                        double theCost, Cardinality theCardinality) {
        super(theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);
        // The set is kept exactly as passed in; createNode sometimes hands over the builder's own
        // set.
        mNodes = nodes;
        mContext = theContext;
    }

    /**
     * Create a new instance of the given flow node that is a copy of the give one.
     *
     * @param theScopeNode the node to copy
     */
    /* default */ ScopeNodeImpl(final ScopeNodeImpl theScopeNode) {
        super(theScopeNode);
        // Both fields are assigned by reference, so the copy shares the child set and the context
        // object with the source node.
        mNodes = theScopeNode.mNodes;
        mContext = theScopeNode.mContext;
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public PlanNodeType getType() {
        return PlanNodeType.Scope;
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public ScopeNodeBuilder toBuilder() {
        // Children are joined before the context, cost and cardinality are set, so the stored
        // cardinality is applied only after the resetCardinality call that each join makes. The
        // builder's context is still null while the children are joined, so a nested scope with a
        // non-null context stays a separate child instead of being merged.
        return new ScopeNodeBuilderImpl()
                .join(mNodes)
                .context(getContext())
                .cost(getCost())
                .cardinality(getCardinality());
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public void accept(final PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public ScopeNode copy() {
        return new ScopeNodeImpl(this);
    }

    /**
     * Called by equals on the other node, which must accept this one as a ScopeNodeImpl.
     */
    @Override
    protected boolean canEquals(Object theObj) {
        return theObj instanceof ScopeNodeImpl;
    }

    @Override
    public int hashCode() {
        // Only the child set is hashed. equals also requires equal child sets, so equal nodes
        // always get the same hash.
        return Objects.hash(mNodes);
    }

    @Override
    public boolean equals(Object theObj) {
        if (theObj == null) {
            return false;
        }

        if (theObj == this) {
            return true;
        }

        if (theObj instanceof ScopeNodeImpl) {
            ScopeNodeImpl aNode = (ScopeNodeImpl) theObj;
            // Children are compared as sets, so their order does not matter, and then the
            // superclass state is compared; the context field is not compared here.
            return aNode.canEquals(this)
                   && Objects.equals(mNodes, aNode.mNodes)
                   && super.equals(theObj);
        }

        return false;
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public Iterable<ScanNode> getScans() {
        // FluentIterable.filter is a lazy view that reads the current child set on each iteration;
        // this method and getJoined split the children into scans and non-scans with no overlap.
        return FluentIterable.from(mNodes)
                             .filter(ScanNode.class);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public Iterable<PlanNode> getJoined() {
        return FluentIterable.from(mNodes)
                             .filter(Predicates.not(theNode -> theNode instanceof ScanNode));
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public Collection<PlanNode> getAllNodes() {
        // Returns the stored set itself rather than a copy, the same object that getChildNodes
        // returns.
        return mNodes;
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public Iterable<PlanNode> getLeafNodes() {
        // This filter is independent of the scan/non-scan split used by getScans and getJoined.
        return FluentIterable.from(mNodes)
                             .filter(theNode -> theNode instanceof LeafNode);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public int getSize() {
        return mNodes.size();
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public Set<PlanNode> getChildNodes() {
        return mNodes;
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public String toString() {
        // mCardinality comes from the superclass, and the context part is appended only when a
        // context is set.
        if (mContext == null) {
            return "Scope[" + mCardinality + "]";
        }
        else {
            return "Scope[" + mCardinality + "](" + mContext + ")";
        }
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public boolean contains(PlanNode theNode) {
        return mNodes.contains(theNode);
    }

    @Override
    public QueryTerm getContext() {
        return mContext;
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public ScopeNode setCardinality(Cardinality theCardinality) {
        // Updates this node in place through the superclass and returns this, which narrows the
        // return type to ScopeNode for chaining.
        super.setCardinality(theCardinality);

        return this;
    }

    /**
     * Default {@link ScopeNodeBuilder} implementation.
     */
    /* default */  static final class ScopeNodeBuilderImpl extends AbstractPlanNodeBuilder<ScopeNode> implements ScopeNodeBuilder {

        /**
         * The sub-nodes for the scope
         */
        private final Set<PlanNode> mNodes = Sets.newLinkedHashSet();

        /**
         * True if any of the sub-nodes contain the empty node.
         */
        private boolean mIsEmpty = false;

        /**
         * The context for this Scope
         */
        private QueryTerm mContext;

        /**
         * True if the contexts should be checked so that different context don't get smashed together
         */
        private boolean mPreserveContext = true;

        /**
         * {@inheritDoc}
         */
        @Override
        public ScopeNodeBuilder cost(double theCost) {
            // Narrows the inherited return type so callers can keep chaining scope-specific calls.
            return (ScopeNodeBuilder) super.cost(theCost);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ScopeNodeBuilder cardinality(Cardinality theCardinality) {
            return (ScopeNodeBuilder) super.cardinality(theCardinality);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ScopeNodeBuilder addScan(ScanNode theNode) {
            // Adds the scan directly, without join's type dispatch or its resetCardinality call; a
            // scan equal to one already present is not added again.
            mNodes.add(theNode);
            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ScopeNodeBuilder addScans(Iterable<ScanNode> theNodes) {
            Iterables.addAll(mNodes, theNodes);
            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ScopeNodeBuilder removeScan(ScanNode theNode) {
            mNodes.remove(theNode);
            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ScopeNodeBuilder removeJoin(PlanNode theNode) {
            // Either branch only removes the node from the set; the empty flag and the context are
            // left unchanged.
            if (theNode instanceof ScanNode) {
                removeScan((ScanNode) theNode);
            }
            else {
                mNodes.remove(theNode);
            }
            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Iterable<ScanNode> getScans() {
            return FluentIterable.from(mNodes)
                                 .filter(ScanNode.class);
        }

        /**
         * @{inheritDoc}
         */
        @Override
        public Iterable<PlanNode> getLeafNodes() {
            return FluentIterable.from(mNodes)
                                 .filter(theNode -> theNode instanceof LeafNode);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Collection<PlanNode> getAllNodes() {
            return mNodes;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Iterable<PlanNode> getJoined() {
            return FluentIterable.from(mNodes)
                                 .filter(Predicates.not(theNode -> theNode instanceof ScanNode));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean containsEmptyNode() {
            // Reports the flag set by join. No builder method clears it, not even clearNodes or
            // children.
            return mIsEmpty;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ScopeNodeBuilder clearScans() {
            // Together with clearJoins this empties the set, since every node either is a ScanNode
            // or is not.
            Iterables.removeIf(mNodes, theNode -> theNode instanceof ScanNode);
            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ScopeNodeBuilder clearJoins() {
            Iterables.removeIf(mNodes, theNode -> !(theNode instanceof ScanNode));
            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ScopeNodeBuilder clearNodes() {
            mNodes.clear();
            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Optional<FilterPlanNode> getFilter() {
            // Returns the first FilterPlanNode in insertion order, or an empty Optional if there
            // is none; any later filters are not reported.
            Iterator<FilterPlanNode> aFilterIterable = Iterables.filter(mNodes, FilterPlanNode.class).iterator();
            if (aFilterIterable.hasNext()) {
                return Optional.of(aFilterIterable.next());
            }
            return Optional.empty();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ScopeNodeBuilder join(ScopeNodeBuilder theBuilder) {
            // The cases are checked in order. A builder holding an empty node only marks this
            // builder empty and adds no nodes. A builder with a different context, while
            // preserveContext is on, is built and added as one nested child. Otherwise its
            // children are merged in flat. Example: if this context is null and the other's is g,
            // the other becomes one nested Scope child; if both are null, its children are added
            // one by one.
            if (theBuilder.containsEmptyNode()) {
                mIsEmpty = true;
            }
            else if (mPreserveContext && !Objects.equals(mContext, theBuilder.getContext())) {
                // a scope with a different context is kept as a separate node
                mNodes.add(theBuilder.build());
            }
            else {
                // With preserveContext off, builders with other contexts also reach this branch,
                // so their context is dropped and their children take this builder's context.
                Iterables.addAll(mNodes, theBuilder.getAllNodes());
            }
            return this;
        }

        /**
         * @{inheritDoc}
         */
        @Override
        public ScopeNodeBuilder join(final Iterable<? extends PlanNode> theNodes) {
            // Each element goes through join(PlanNode), so type dispatch and resetCardinality
            // apply to each one.
            return join(theNodes.iterator());
        }

        /**
         * @{inheritDoc}
         */
        @Override
        public ScopeNodeBuilder join(final Iterator<? extends PlanNode> theNodes) {
            theNodes.forEachRemaining(this::join);
            return this;
        }

        /**
         * @{inheritDoc}
         */
        @Override
        public ScopeNodeBuilder join(final PlanNode theNode) {
            // A nested Scope is turned back into a builder that carries its own context and is
            // handled by join(ScopeNodeBuilder). An Empty node only sets the flag and is not
            // stored. Scans and every other type are added to the set. A null node fails at
            // getType.
            switch (theNode.getType()) {
                case Scope:
                    join(((ScopeNode) theNode).toBuilder());
                    break;
                case Scan:
                    addScan((ScanNode) theNode);
                    break;
                case Empty:
                    mIsEmpty = true;
                    break;
                default:
                    mNodes.add(theNode);
                    break;
            }
            resetCardinality();
            return this;
        }

        /**
         * @{inheritDoc}
         */
        @Override
        public NaryPlanNodeBuilder<ScopeNode> children(Iterable<? extends PlanNode> theChildren) {
            // Replaces the children: the two clears empty the set before the new children are
            // joined, and the context and empty flag carry over.
            clearScans();
            clearJoins();
            join(theChildren);

            return this;
        }

        /**
         * @{inheritDoc}
         */
        @Override
        public NaryPlanNodeBuilder<ScopeNode> children(PlanNode... theChildren) {
            clearScans();
            clearJoins();
            for (PlanNode child : theChildren) {
                join(child);
            }

            return this;
        }

        /**
         * @{inheritDoc}
         */
        @Override
        public ScopeNodeBuilder context(QueryTerm theContext) {
            // join(ScopeNodeBuilder) compares this value with other builders, so setting it before
            // joining scopes decides whether they merge or nest.
            mContext = theContext;
            return this;
        }

        /**
         * @{inheritDoc}
         */
        @Override
        public QueryTerm getContext() {
            return mContext;
        }

        /**
         * @{inheritDoc}
         */
        @Override
        public ScopeNodeBuilder preserveContext(boolean thePreserveContext) {
            // When off, join(ScopeNodeBuilder) merges scopes whatever their context; it is on by
            // default.
            mPreserveContext = thePreserveContext;
            return this;
        }

        /**
         * @{inheritDoc}
         */
        @Override
        protected ScopeNode createNode() {
            // An empty child overrides everything else that was joined. The result holds only
            // PlanNodes.empty(), has no variables, zero cost and zero cardinality, and keeps this
            // builder's context.
            if (mIsEmpty) {
                // If one of the elements is empty, then don't bother doing anything whatsoever but create the empty node
                return new ScopeNodeImpl(ImmutableSet.of(PlanNodes.empty()), mContext,
                                     ImmutableSet.of(), ImmutableSet.of(), ImmutableSet.of(), ImmutableSet.of(),
                                     ImmutableSet.of(), ImmutableSet.of(), 0D, Cardinality.of(0D));
            }

            // Collect the variable lists
            ImmutableSet.Builder<Integer> aSubjVars = ImmutableSet.builder();
            ImmutableSet.Builder<Integer> aPredVars = ImmutableSet.builder();
            ImmutableSet.Builder<Integer> aObjVars = ImmutableSet.builder();
            ImmutableSet.Builder<Integer> aCtxVars = ImmutableSet.builder();
            ImmutableSet.Builder<Integer> aAllVars = ImmutableSet.builder();
            ImmutableSet.Builder<Integer> aAssuredVars = ImmutableSet.builder();

            // Gather up all the input nodes, in order to compute the variables used
            for (PlanNode aJoined : getAllNodes()) {
                // Variables are collected from every child, including Singleton nodes that are
                // dropped from the node set below.
                aAllVars.addAll(aJoined.getAllVars());
                aSubjVars.addAll(aJoined.getSubjectVars());
                aPredVars.addAll(aJoined.getPredicateVars());
                aObjVars.addAll(aJoined.getObjectVars());
                aCtxVars.addAll(aJoined.getContextVars());
                aAssuredVars.addAll(aJoined.getAssuredVars());
            }

            // With more than one child, Singleton-type children are filtered into an immutable
            // copy. With zero or one child, the builder's own set is passed as is, so later
            // changes to this builder show through the node. Example: {scan, singleton} becomes
            // {scan}, while {singleton} stays {singleton}. Cost and cardinality are taken as set
            // on the builder.
            return new ScopeNodeImpl(mNodes.size() > 1 ? ImmutableSet.copyOf(Collections2.filter(mNodes, n -> n.getType() != PlanNodeType.Singleton)) : mNodes,
                                     mContext, aSubjVars.build(), aPredVars.build(), aObjVars.build(), aCtxVars.build(),
                                     aAssuredVars.build(), aAllVars.build(),
                                     mCost, mCardinality);
        }
    }
}
