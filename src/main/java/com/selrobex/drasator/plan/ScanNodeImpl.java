/*
 * Holds one scan step of a query plan: subject, predicate, object and optional context terms, the
 * IndexOrder used to read them, a sort type, and cost and cardinality estimates. Nodes are made by
 * the nested builder, whose createNode derives the per-position, assured and all-variable sets
 * from the terms and order before calling the private constructor; toBuilder goes the other way so
 * a node can be rebuilt with changes. Cost is read from a per-order map, falling back to a naive
 * estimate that is cached there. Because the builder's term setters clear the sort type,
 * cardinalities, cost map and sort map, those values must be set after the terms.
 */
package com.selrobex.drasator.plan;

import com.carrotsearch.hppc.IntObjectMap;
import com.selrobex.common.base.Copyables;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrder.Field;
import com.selrobex.drasator.index.statistics.Cardinality;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.Predicate;

import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Sets;

import static com.selrobex.drasator.index.IndexOrder.Field.C;
import static com.selrobex.drasator.index.IndexOrder.Field.O;
import static com.selrobex.drasator.index.IndexOrder.Field.P;
import static com.selrobex.drasator.index.IndexOrder.Field.S;
import static shadow.com.google.common.google.common.base.Preconditions.checkState;

/**
 * <p>Package private impl of a {@link ScanNode}.</p>
 */
final class ScanNodeImpl extends AbstractPlanNode
                      implements ScanNode {

    private final IndexOrder mOrder; // the scan order

    private final QueryTerm mSubj; // scan subject

    private final QueryTerm mPred; // scan predicate

    private final QueryTerm mObj; // scan object

    private final QueryTerm mContext; // scan context

    private final SortType mSortType;

    /**
     * May be null; getScope then derives the scope from the context term on every call instead of
     * storing it.
     */
    private final QueryDataset.Scope mScope;

    /** mapping of sortType -> indexOrder. If null, use this.mOrder */
    private final IntObjectMap<IndexOrder> mSortToOrders;

    /** mapping of each order to the cost of that order, if null then mOrder is the only order */
    private EnumMap<IndexOrder, Double> mOrderToCost = null;

    /**
     * These defaults are always overwritten by both constructors.
     */
    private double mBoundObjectSelectivity = 1.0;
    private double mBoundSubjectSelectivity = 1.0;
    private Cardinality mAllGraphCardinality = null;

    /**
     * The base cost is always positive infinity; the real cost comes from getCost, which reads the
     * cost map. Both maps are stored as given, so the builder's map instances become this node's.
     */
    private ScanNodeImpl(final IndexOrder theOrder,
                         final QueryTerm theSubj,
                         final QueryTerm thePred,
                         final QueryTerm theObj,
                         final QueryTerm theContext,
                         final QueryDataset.Scope theScope,
                         final SortType theSortType,
                         final IntObjectMap<IndexOrder> theSortToOrders,
                         final EnumMap<IndexOrder, Double> theOrderToCost,
                         final Cardinality theCardinality,
                         final double theBoundObjectSelectivity,
                         final double theBoundSubjectSelectivity,
                         final Cardinality theAllGraphCardinality,
                         final ImmutableSet<Integer> theSubjVars,
                         final ImmutableSet<Integer> thePredVars,
                         final ImmutableSet<Integer> theObjVars,
                         final ImmutableSet<Integer> theContextVars,
                         final ImmutableSet<Integer> theAssuredVars,
                         final ImmutableSet<Integer> theAllVars) {
        super(Double.POSITIVE_INFINITY, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);

        mSortToOrders = theSortToOrders;
        mOrderToCost = theOrderToCost;
        mOrder = theOrder;
        mSortType = theSortType;
        mBoundObjectSelectivity = theBoundObjectSelectivity;
        mBoundSubjectSelectivity = theBoundSubjectSelectivity;
        mAllGraphCardinality = theAllGraphCardinality;
        mSubj = theSubj;
        mPred = thePred;
        mObj = theObj;
        mContext = theContext;
        mScope = theScope;
    }

    /**
     * Terms go through Copyables.copy, while the order, scope, sort type, selectivities and
     * all-graph cardinality are assigned directly.
     */
    private ScanNodeImpl(final ScanNodeImpl theNode) {
        super(theNode);

        mOrder = theNode.mOrder;
        // The sort map is assigned by reference and shared. The cost map is copied, so a setCost
        // or cached naive cost on either node is not visible through the other.
        mSortToOrders = theNode.mSortToOrders;
        mOrderToCost = theNode.mOrderToCost == null ? null : new EnumMap<>(theNode.mOrderToCost);
        mSubj = Copyables.copy(theNode.mSubj);
        mPred = Copyables.copy(theNode.mPred);
        mObj = Copyables.copy(theNode.mObj);
        mContext = Copyables.copy(theNode.mContext);
        mScope = theNode.mScope;
        mSortType = theNode.mSortType;
        mBoundObjectSelectivity = theNode.mBoundObjectSelectivity;
        mBoundSubjectSelectivity = theNode.mBoundSubjectSelectivity;
        mAllGraphCardinality = theNode.mAllGraphCardinality;
    }

    @Override
    public final PlanNodeType getType() {
        return PlanNodeType.Scan;
    }

    @Override
    public ScanNodeBuilder toBuilder() {
        // The term setters each call reset, so everything after them survives into the new
        // builder. sortType runs before sortTypes here, so the sort map is still null when a fixed
        // sort key is applied: the order set above is kept and the sort type becomes by(key).
        return new ScanNodeBuilderImpl()
            .order(getOrder())
            .subject(Copyables.copy(getSubject()))
            .predicate(Copyables.copy(getPredicate()))
            .object(Copyables.copy(getObject()))
            .context(Copyables.copy(getContext()))
            .scope(mScope)
            .sortType(getSortType())
            .sortTypes(mSortToOrders)
            .orderToCost(mOrderToCost)
            .boundObjectSelectivity(getBoundObjectSelectivity())
            .boundSubjectSelectivity(getBoundSubjectSelectivity())
            .cardinality(getCardinality())
            .allGraphCardinality(getAllGraphCardinality());
    }

    @Override
    public void accept(final PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public final SortType getSortType() {
        return mSortType;
    }

    @Override
    public final ScanNodeImpl copy() {
        return new ScanNodeImpl(this);
    }

    @Override
    public String toString() {
        return ("Scan[" + getCardinality() + "](" + mOrder + "[" + mSortType + "]" + ", " + mSubj + ", " + mPred + ", " + mObj + ", " + mContext + ", scope=" + getScope() + ")");
    }

    @Override
    protected boolean canEquals(final Object theObj) {
        return theObj instanceof ScanNodeImpl;
    }

    /**
     * Only the four terms and the node type are hashed; equals requires at least these to match,
     * so equal nodes hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(mSubj, mPred, mObj, mContext, getType());
    }

    @Override
    public boolean equals(Object theObj) {
        // Beyond super.equals, only the four terms are compared here; order, sort type, scope,
        // selectivities and costs play no part in this method.
        return theObj == this || theObj instanceof ScanNodeImpl && super.equals(theObj)
                && Objects.equal(mSubj, ((ScanNodeImpl) theObj).mSubj)
                && Objects.equal(mPred, ((ScanNodeImpl) theObj).mPred)
                && Objects.equal(mObj, ((ScanNodeImpl) theObj).mObj)
                && Objects.equal(mContext, ((ScanNodeImpl) theObj).mContext);
    }

    @Override
    public final QueryTerm getSubject() {
        return mSubj;
    }

    @Override
    public final QueryTerm getPredicate() {
        return mPred;
    }

    @Override
    public final QueryTerm getObject() {
        return mObj;
    }

    @Override
    public final QueryTerm getContext() {
        return mContext;
    }

    @Override
    public final IndexOrder getOrder() {
        return mOrder;
    }

    @Override
    public final boolean isTripleScan() {
        // Arity and context placement come from the order alone, not from which terms are bound.
        return mOrder.isTernary();
    }

    @Override
    public final boolean isBinaryScan() {
        return mOrder.isBinary();
    }

    @Override
    public final boolean isUnaryScan() {
        return mOrder.isUnary();
    }

    @Override
    public final boolean isContextScan() {
        return mOrder.isContext();
    }

    @Override
    public double getBoundObjectSelectivity() {
        return mBoundObjectSelectivity;
    }

    @Override
    public ScanNode setBoundObjectSelectivity(double theBoundObjectSelectivity) {
        mBoundObjectSelectivity = theBoundObjectSelectivity;
        return this;
    }

    @Override
    public double getBoundSubjectSelectivity() {
        return mBoundSubjectSelectivity;
    }

    @Override
    public ScanNode setBoundSubjectSelectivity(double theBoundSubjectSelectivity) {
        mBoundSubjectSelectivity = theBoundSubjectSelectivity;
        return this;
    }

    @Override
    public ScanNode setAllGraphCardinality(Cardinality c) {
        mAllGraphCardinality = c;
        return this;
    }

    @Override
    public Cardinality getAllGraphCardinality() {
        return mAllGraphCardinality;
    }

    @Override
    public QueryDataset.Scope getScope() {
        // A scope set through the builder wins; otherwise the scope is built from the context
        // term, which may be null.
        return mScope == null ? QueryDataset.Scope.of(mContext) : mScope;
    }

    /**
     * Lookup proceeds in three steps: an exact entry for the current order; else the first entry,
     * in EnumMap (enum declaration) order, with the same arity and context-first flag; else a
     * naive estimate. For example, with a map holding only order X at 5.0 and a current order Y of
     * the same arity and context placement, 5.0 is returned and nothing is stored.
     */
    @Override
    public double getCost() {
        if (mOrderToCost == null) {
            // With no map the naive cost is recomputed on every call and never cached.
            return Costs.getNaiveScanCost(this);
        }
        Double aCost = mOrderToCost.get(mOrder);
        if (aCost != null) {
            return aCost;
        }
        for (Map.Entry<IndexOrder, Double> aEntry : mOrderToCost.entrySet()) {
            IndexOrder aOrder = aEntry.getKey();
            if (aOrder.isContextFirst() == mOrder.isContextFirst() && aOrder.getArity() == mOrder.getArity()){
                return aEntry.getValue();
            }
        }
        // Caching under the current order means the next call hits the exact lookup; this mutates
        // the node's own copy of the map.
        aCost = Costs.getNaiveScanCost(this);
        mOrderToCost.put(mOrder, aCost);
        return aCost;
    }

    /**
     * The map is created on demand; only the entry for the current order is replaced, and costs
     * stored for other orders stay.
     */
    @Override
    public PlanNode setCost(double theCost) {
        if (mOrderToCost == null) {
            mOrderToCost = new EnumMap<>(IndexOrder.class);
        }
        mOrderToCost.put(mOrder, theCost);
        return this;
    }

    @Override
    public IntObjectMap<IndexOrder> getSortTypes() {
        return mSortToOrders;
    }

    /**
     * Builder for scan nodes; terms, order, sort settings, costs and estimates are collected in
     * fields and turned into a node by createNode after validate checks that an order, subject,
     * predicate and object are present.
     */
    static final class ScanNodeBuilderImpl
        extends AbstractPlanNodeBuilder<ScanNode>
        implements ScanNodeBuilder {

        private QueryTerm mSubject;

        private QueryTerm mPredicate;

        private QueryTerm mObject;

        private QueryTerm mContext;

        /**
         * A builder that never calls order() builds an SPO scan.
         */
        private IndexOrder mOrder = IndexOrder.SPO;

        private IntObjectMap<IndexOrder> mSortToOrders = null;
        private EnumMap<IndexOrder, Double> mOrderToCost = null;

        private QueryDataset.Scope mScope = null;

        private double mBoundObjectSelectivity = 1.0;
        private double mBoundSubjectSelectivity = 1.0;
        private Cardinality mAllGraphCardinality = Cardinality.UNKNOWN;

        @Override
        public ScanNodeBuilderImpl sortTypes(final IntObjectMap<IndexOrder> theSortToOrdersMap) {
            mSortToOrders = theSortToOrdersMap;
            return this;
        }

        /**
         * Runs whenever a term changes, because sort type, cardinalities, cost and both maps
         * describe the old pattern. Terms, order, scope and selectivities are kept.
         */
        private void reset() {
            mSortType = SortType.NOT_INITIALIZED;
            mCardinality = Cardinality.UNKNOWN;
            mAllGraphCardinality = Cardinality.UNKNOWN;
            mCost = Double.POSITIVE_INFINITY;
            mSortToOrders = null;
            mOrderToCost = null;
        }

        @Override
        public ScanNodeBuilderImpl subject(final QueryTerm theVariable) {
            reset();
            mSubject = theVariable;
            return this;
        }

        @Override
        public ScanNodeBuilderImpl predicate(final QueryTerm theVariable) {
            reset();
            mPredicate = theVariable;
            return this;
        }

        @Override
        public ScanNodeBuilderImpl object(final QueryTerm theVariable) {
            reset();
            mObject = theVariable;
            return this;
        }

        @Override
        public ScanNodeBuilderImpl context(final QueryTerm theVariable) {
            reset();
            mContext = theVariable;
            return this;
        }

        @Override
        public ScanNodeBuilderImpl order(final IndexOrder theOrder) {
            // reset the sort type as we may need to change it
            mSortType = SortType.NOT_INITIALIZED;
            mOrder = theOrder;
            return this;
        }

        /**
         * Private; used only by toBuilder to carry the cost map over after the term setters have
         * run their resets.
         */
        private ScanNodeBuilderImpl orderToCost(EnumMap<IndexOrder, Double> theOrderToCost) {
            mOrderToCost = theOrderToCost;
            return this;
        }

        @Override
        public ScanNodeBuilderImpl bgp(final QueryTerm theSubj, final QueryTerm thePred, final QueryTerm theObj) {
            reset();
            mSubject = theSubj;
            mPredicate = thePred;
            mObject = theObj;
            return this;
        }

        @Override
        public ScanNodeBuilderImpl bgp(final QueryTerm theSubj, final QueryTerm thePred, final QueryTerm theObj, final QueryTerm theCxt) {
            reset();
            mSubject = theSubj;
            mPredicate = thePred;
            mObject = theObj;
            mContext = theCxt;
            return this;
        }

        @Override
        public QueryTerm getContext() {
            return mContext;
        }

        @Override
        public QueryTerm getObject() {
            return mObject;
        }

        @Override
        public IndexOrder getOrder() {
            return mOrder;
        }

        @Override
        public QueryTerm getPredicate() {
            return mPredicate;
        }

        @Override
        public QueryTerm getSubject() {
            return mSubject;
        }

        /**
         * The cost is keyed by the order current at this call, so call order() or sort() first or
         * the cost lands under the wrong order.
         */
        @Override
        public ScanNodeBuilderImpl cost(final double theCost) {
            if (mOrderToCost == null) {
                mOrderToCost = new EnumMap<>(IndexOrder.class);
            }
            mOrderToCost.put(mOrder, theCost);

            return this;
        }

        @Override
        public ScanNodeBuilderImpl cardinality(final Cardinality theCardinality) {
            return (ScanNodeBuilderImpl) super.cardinality(theCardinality);
        }

        @Override
        public ScanNodeBuilderImpl boundObjectSelectivity(final double theSelectivity) {
            mBoundObjectSelectivity = theSelectivity;
            return this;
        }

        /**
         * A fixed sort type is reduced to its single key and handled by sort, which may also
         * switch the order; a null or non-fixed type is stored unchanged, and createNode later
         * replaces null with NOT_INITIALIZED.
         */
        @Override
        public ScanNodeBuilderImpl sortType(final SortType theSortType) {
            if (theSortType != null && theSortType.isFixed()) {
                return sort(theSortType.getSingleSortKey());
            }
            else {
                mSortType = theSortType;
            }

            return this;
        }

        /**
         * With a sort map, the key picks the order: a missing key leaves the order unchanged and
         * marks the scan UNSORTED, a present key switches the order and sorts by the key. Without
         * a map the order is kept and the sort type is always by(key). For example, a map {3 ->
         * SPO} with key 3 sets SPO and by(3); key 4 gives UNSORTED.
         */
        @Override
        public ScanNodeBuilderImpl sort(final int theSortKey) {
            if (mSortToOrders != null) {
                IndexOrder aOrder = mSortToOrders.get(theSortKey);
                if (aOrder == null) {
                    mSortType = SortType.UNSORTED;
                    return this;
                }

                mOrder = aOrder;
            }
            mSortType = SortType.by(theSortKey);

            return this;
        }

        @Override
        public ScanNodeBuilderImpl boundSubjectSelectivity(final double theSelectivity) {
            mBoundSubjectSelectivity = theSelectivity;
            return this;
        }

        @Override
        public ScanNodeBuilder allGraphCardinality(final Cardinality theCardinality) {
            mAllGraphCardinality = theCardinality;
            return this;
        }

        @Override
        public QueryDataset.Scope getScope() {
            return mScope == null ? QueryDataset.Scope.of(mContext) : mScope;
        }

        @Override
        public ScanNodeBuilderImpl scope(final QueryDataset.Scope theScope) {
            mScope = theScope;
            return this;
        }

        /**
         * The context is not required; createNode null-checks it before use.
         */
        @Override
        protected void validate() {
            super.validate();
            checkState(mOrder != null, "Must specify an order for a scan");
            checkState(mSubject != null, "Must provide a subject for a scan");
            checkState(mPredicate != null, "Must provide a predicate for a scan");
            checkState(mObject != null, "Must provide an object for a scan");
        }

        /**
         * Expects validate to have passed, since subject, predicate and object are dereferenced
         * without null checks.
         */
        @Override
        protected ScanNode createNode() {
            //make sure this is set
            if (mSortType == null) {
                mSortType = SortType.NOT_INITIALIZED;
            }

            // get the assured and all variables
            ImmutableSet<Integer> aEmptySet = ImmutableSet.of();
            // Each position gets at most one variable, and positions holding constants keep the
            // empty set.
            ImmutableSet<Integer> aSubjVars = aEmptySet,
                                  aPredVars = aEmptySet,
                                  aObjVars = aEmptySet,
                                  aContextVars = aEmptySet;
            ImmutableSet.Builder<Integer> aAllVars = ImmutableSet.builder();
            ImmutableSet.Builder<Integer> aAssuredVars = ImmutableSet.builder();
            // A ternary order assures every variable; otherwise only variables in positions listed
            // by the order's fields are assured. For example, if getFields() returns S and P, a
            // variable object is added to the all-variable set but not to the assured set.
            Predicate<Field> aAssuredField = mOrder.isTernary()
                                                 ? f -> true
                                                 : Sets.immutableEnumSet(Arrays.asList(mOrder.getFields()))::contains;

            if (mSubject.isVariable()) {
                // Variable names are parsed as decimal integers, so a name that is not one makes
                // Integer.valueOf throw NumberFormatException.
                aSubjVars = ImmutableSet.of(Integer.valueOf(mSubject.getName()));
                aAllVars.add(Integer.valueOf(mSubject.getName()));
                if (aAssuredField.test(S)) {
                    aAssuredVars.add(Integer.valueOf(mSubject.getName()));
                }
            }
            if (mPredicate.isVariable()) {
                aPredVars = ImmutableSet.of(Integer.valueOf(mPredicate.getName()));
                aAllVars.add(Integer.valueOf(mPredicate.getName()));
                if (aAssuredField.test(P)) {
                    aAssuredVars.add(Integer.valueOf(mPredicate.getName()));
                }
            }
            if (mObject.isVariable()) {
                aObjVars = ImmutableSet.of(Integer.valueOf(mObject.getName()));
                aAllVars.add(Integer.valueOf(mObject.getName()));
                if (aAssuredField.test(O)) {
                    aAssuredVars.add(Integer.valueOf(mObject.getName()));
                }
            }
            // The context is optional, so a null context contributes no variables.
            if (mContext != null && mContext.isVariable()) {
                aContextVars = ImmutableSet.of(Integer.valueOf(mContext.getName()));
                aAllVars.add(Integer.valueOf(mContext.getName()));
                if (aAssuredField.test(C)) {
                    aAssuredVars.add(Integer.valueOf(mContext.getName()));
                }
            }

            // The builder's mCost is not passed along; cost reaches the node only through the cost
            // map, and the constructor gives the base class positive infinity.
            return new ScanNodeImpl(mOrder, mSubject, mPredicate, mObject, mContext, mScope, mSortType, mSortToOrders,
                                    mOrderToCost, mCardinality, mBoundObjectSelectivity, mBoundSubjectSelectivity, mAllGraphCardinality,
                                    aSubjVars, aPredVars, aObjVars, aContextVars, aAssuredVars.build(), aAllVars.build());
        }
    }
}
