/*
 * Plan node for the Blackout hybrid reasoning operators: type, direct type, property, TBox and
 * top. Static factories pass through create, which always uses the singleton plan node as
 * argument. The nested builder derives the subject, predicate, object, assured and all-variable
 * sets from the term positions of each operator type. translate requires a Blackout reasoner
 * connection and returns an empty operator when the scoped data cannot match. Otherwise it picks
 * the operator class for the type. equals and hashCode add the atom type to the superclass's.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.carrotsearch.hppc.LongSet;
import com.clarkparsia.blackout.TermType;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.AbstractReasoningNodeBuilder;
import com.selrobex.drasator.plan.AbstractReasoningPlanNode;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ReasoningOperatorType;
import com.selrobex.drasator.plan.ScopedDataset;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.TranslateException;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.impl.IteratorOp;
import com.selrobex.drasator.reasoning.ReasonerConnection;
import com.selrobex.drasator.reasoning.ReasoningException;

import java.util.Collections;
import java.util.List;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * <p>A plan node to represent all operations of a hybrid reasoner over data </p>
 */
final class HybridReasoningPlanNode extends AbstractReasoningPlanNode {

	/**
	 * Graph scope of the node, used both to decide early emptiness in translate and forwarded to
	 * the non-TBox operators.
	 */
	protected final ScopedDataset mScopedDataset;

	/**
	 * Atom type forwarded to the TBox, property and type operators; it also takes part in equals
	 * and hashCode.
	 */
	protected final TermType mAtomType;

	/**
	 * Context term, which tbox always sets to null; translate guards against null before reading
	 * it.
	 */
	protected final QueryTerm mContextVar;

	HybridReasoningPlanNode(final PlanNode theArg,
	                               final ImmutableList<QueryTerm> theTerms,
	                               final QueryTerm theContext,
	                               final ScopedDataset theActiveGraph,
	                               final TermType theAtomType,
	                               final ReasoningOperatorType theType,
	                               final double theCost,
	                               final Cardinality theCardinality,
	                               final ImmutableSet<Integer> theSubjVars,
	                               final ImmutableSet<Integer> thePredVars,
	                               final ImmutableSet<Integer> theObjVars,
	                               final ImmutableSet<Integer> theContextVars,
	                               final ImmutableSet<Integer> theAssuredVars,
	                               final ImmutableSet<Integer> theAllVars) {
		super(theArg, theTerms, theType, theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);
		mContextVar = theContext;
		mAtomType = theAtomType;
		mScopedDataset = theActiveGraph;
	}

	/**
	 * Copy constructor used by copy(); the three fields are shared references.
	 */
	protected HybridReasoningPlanNode(final HybridReasoningPlanNode theNode) {
		super(theNode);
		mAtomType = theNode.mAtomType;
		mContextVar = theNode.mContextVar;
		mScopedDataset = theNode.mScopedDataset;
	}


	/**
	 * The empty operator keeps this node's sort type and variable set, so parent operators see the
	 * same shape as a real result.
	 */
	private Operator empty(final ExecutionContext cxt) {
		return new IteratorOp(cxt, Collections.emptyIterator(), getSortType(), getAllVars());
	}

	@Override
	public Operator translate(final ExecutionContext theConn, final Operator theNode) throws TranslateException {

		// A missing reasoner becomes null here so it can be reported as a TranslateException
		// instead of an empty Optional.
		final ReasonerConnection aRConn = theConn.getConnection().as(ReasonerConnection.class).orElse(null);

		if (aRConn == null) {
			throw new TranslateException("No connection to a reasoner was provided.  Reasoning is most likely disabled.");
		}
		
		if (!(aRConn instanceof BlackoutConnection)) {
			throw new TranslateException("Cannot use a Blackout operator with a non-blackout reasoner");
		}

		ReasoningOperatorType aType = getReasoningOpType();

		// The emptiness shortcut applies only to non-TBox operators whose active graphs include no
		// virtual or virtual-wildcard context. The result is empty when the context is a constant
		// with index -3, or when the scoped dataset translates to no graphs under the current
		// mappings.
		if (aType != ReasoningOperatorType.TBox && !mScopedDataset.getActiveGraph().stream().anyMatch(Contexts::isVirtualOrVirtualWildcard)) {
			boolean isEmptyContext = mContextVar != null && mContextVar.isConstant() && mContextVar.getIndex() == -3
				                         || mScopedDataset.translate(theConn.getMappings()).isEmpty();
			if (isEmptyContext) {
				return empty(theConn);
			}
		}

		final BlackoutConnection aConn = ((BlackoutConnection) aRConn);

		final BlackoutReasonerState aState = aConn.getReasonerState();

		final List<QueryTerm> aTerms = getTerms();

		// Any operator type without a case falls through to the exception below.
		switch (getReasoningOpType()) {
			case TOP:
				// allMatch is true on an empty stream, so TOP with no active graphs also returns
				// the empty operator.
				if (mScopedDataset.getActiveGraph().stream().allMatch(Contexts::isVirtualOrVirtualWildcard)) {
					return empty(theConn);
				}
				// TOP reads only its first term and enumerates the reasoner state's
				// non-individuals.
				return new TopOp(aState.getNonIndividuals(), theConn, aTerms.get(0), mContextVar, mScopedDataset);
			case TBox:
				return new TBoxOp(aConn.getKB(), aState, theConn, aTerms, theNode, getSortType(), mAtomType);
			case Hybrid_Property:
				return new PropertyOp(aConn.getKB(), aState, theConn, aTerms, mContextVar, mScopedDataset, theNode, getSortType(), mAtomType);
			case Hybrid_Type:
				// Hybrid_Type and Hybrid_Type_Direct share TypeOp and differ only in the leading
				// direct flag. Both fetch the connection's non-individuals, which can fail with a
				// TranslateException.
				return new TypeOp(false, aConn.getKB(), aState, theConn, aTerms, mContextVar, mScopedDataset, theNode, getSortType(), mAtomType, getNonIndividuals(aConn));
			case Hybrid_Type_Direct:
				return new TypeOp(true, aConn.getKB(), aState, theConn, aTerms, mContextVar, mScopedDataset, theNode, getSortType(), mAtomType, getNonIndividuals(aConn));
		}

		throw new TranslateException("Unsupported reasoning operator sub-type: " + getReasoningOpType());
	}

	@Override
	public SortType getSortType() {

		// TOP output is sorted by its single term when that term is a variable, and is unsorted
		// for a constant.
		if (getReasoningOpType() == ReasoningOperatorType.TOP) {
			final QueryTerm aTerm = mTerms.get(0);
			return aTerm.isVariable() ? SortType.by(aTerm.getName()) : SortType.UNSORTED;
		}

		// Other operators keep the argument's sort order, restricted to the variables this node
		// guarantees to bind.
		return getArg().getSortType().intersect(getAssuredVars());
	}

	@Override
	public void estimate(final Costs.CostingContext theContextContext) {
		ReasoningCosts.estimate(this, theContextContext);
	}

	/**
	 * Wraps ReasoningException so the failure fits translate's declared TranslateException.
	 */
	private LongSet getNonIndividuals(BlackoutConnection theConn) throws TranslateException {
		try {
			return theConn.getNonIndividuals();
		}
		catch (ReasoningException theE) {
			throw new TranslateException(theE);
		}
	}

	/**
	 * Create a TYPE operator node with the given arguments.
	 *
	 */
	public static HybridReasoningPlanNode type(final QueryTerm theSubject,
	                                        final QueryTerm theObject,
												QueryTerm theContext,
												ScopedDataset theScopedDataset,
	                                        final TermType theAtomType) {
		// Term order matters: the builder reads position 0 as subject and position 1 as object.
		return create(ReasoningOperatorType.Hybrid_Type, ImmutableList.of(theSubject, theObject), theContext, theScopedDataset, theAtomType);
	}

	/**
	 * Create a DIRECT_TYPE operator node with the given arguments.
	 *
	 */
	public static HybridReasoningPlanNode directType(final QueryTerm theSubject,
												   final QueryTerm theObject,
												   QueryTerm theContext,
												   ScopedDataset theScopedDataset,
												   final TermType theAtomType) {
		return create(ReasoningOperatorType.Hybrid_Type_Direct, ImmutableList.of(theSubject, theObject), theContext, theScopedDataset, theAtomType);
	}

	/**
	 * Create a PROPERTY operator node with the given arguments
	 */
	public static HybridReasoningPlanNode property(final QueryTerm theSubject,
											 final QueryTerm thePredicate,
											 final QueryTerm theObject,
												QueryTerm theContext,
												ScopedDataset theScopedDataset,
											 final TermType theAtomType) {
		// Positions 0, 1 and 2 become the subject, predicate and object variables in the builder.
		return create(ReasoningOperatorType.Hybrid_Property, ImmutableList.of(theSubject, thePredicate, theObject), theContext, theScopedDataset, theAtomType);
	}

	/**
	 * Create a TBOX node with the given arguments
	 */
	public static HybridReasoningPlanNode tbox(final QueryTerm theSubject,
	                                           final QueryTerm thePredicate,
	                                           final QueryTerm theObject,
												  ScopedDataset theScopedDataset,
	                                           final TermType theAtomType) {
		// TBox nodes never carry a context term.
		return create(ReasoningOperatorType.TBox, ImmutableList.of(theSubject, thePredicate, theObject), null, theScopedDataset, theAtomType);
	}

	public static HybridReasoningPlanNode top(final QueryTerm theSubject,
												QueryTerm theContext,
												ScopedDataset theScopedDataset) {
		// TOP is fixed to the TYPE_ASSERTION atom type and has one term.
		return create(ReasoningOperatorType.TOP, ImmutableList.of(theSubject), theContext, theScopedDataset, TermType.TYPE_ASSERTION);
	}

	private static HybridReasoningPlanNode create(final ReasoningOperatorType theOpType,
	                                              final List<QueryTerm> theTerms,
	                                              final QueryTerm theContext,
	                                              final ScopedDataset theScopedDataset,
	                                              final TermType theAtomType) {
		// Every factory ends here, so each built node starts with the singleton plan node as its
		// argument.
		return (HybridReasoningPlanNode) new HybridReasoningNodeBuilder().activeGraph(theScopedDataset).context(theContext).term(theAtomType).arg(PlanNodes.singleton()).terms(theTerms).type(theOpType).build();
	}

	static class HybridReasoningNodeBuilder extends AbstractReasoningNodeBuilder {
		/**
		 * The atom type handled by the reasoner operator
		 */
		protected TermType mAtomType;

		protected ScopedDataset mActiveGraph;

		protected QueryTerm mContextVar;

		public HybridReasoningNodeBuilder() {
			super();
		}

		public HybridReasoningNodeBuilder term(final TermType theAtomType) {
			mAtomType = theAtomType;
			return this;
		}

		/**
		 * Adds the integer name of the term at position i to the set unless the term is a
		 * constant.
		 */
		private void addVar(int i, ImmutableSet.Builder<Integer> theVars) {
			final QueryTerm aTerm = mTerms.get(i);
			if (!aTerm.isConstant())
				theVars.add(aTerm.getName());
		}

		public HybridReasoningNodeBuilder activeGraph(final ScopedDataset theActiveGraph) {
			mActiveGraph = theActiveGraph;
			return this;
		}

		public HybridReasoningNodeBuilder context(final QueryTerm theContextVar) {
			mContextVar = theContextVar;
			return this;
		}

		@Override
		protected HybridReasoningPlanNode createNode() {
			ImmutableSet.Builder<Integer> aSubjVars = ImmutableSet.builder();
			ImmutableSet.Builder<Integer> aPredVars = ImmutableSet.builder();
			ImmutableSet.Builder<Integer> aObjVars = ImmutableSet.builder();
			ImmutableSet.Builder<Integer> aCtxVars = ImmutableSet.builder();
			ImmutableSet.Builder<Integer> aAllVars = ImmutableSet.builder();

			aSubjVars.addAll(mArg.getSubjectVars());
			aPredVars.addAll(mArg.getPredicateVars());
			aObjVars.addAll(mArg.getObjectVars());
			aCtxVars.addAll(mArg.getContextVars());
			aAllVars.addAll(mArg.getAllVars());

			if (mType == ReasoningOperatorType.Hybrid_Type || mType == ReasoningOperatorType.Hybrid_Type_Direct) {
				addVar(0, aSubjVars);
				addVar(1, aObjVars);
			} else if (mType == ReasoningOperatorType.Hybrid_Property) {
				addVar(0, aSubjVars);
				addVar(1, aPredVars);
				addVar(2, aObjVars);
			} else if (mType == ReasoningOperatorType.TBox) {
				addVar(0, aSubjVars);
				addVar(1, aPredVars);
				addVar(2, aObjVars);
			} else if (mType == ReasoningOperatorType.TOP) {
				// TOP must sit on a singleton argument, because it produces the non-individuals by
				// itself; this holds only when assertions are enabled.
				assert PlanNodes.nodeOrScopeUnwrapped(mArg).getType() == PlanNodeType.Singleton; // must be as it represents the non-individuals.
				addVar(0, aSubjVars);
			}

			final ImmutableSet<Integer> aSubjs = aSubjVars.build();
			final ImmutableSet<Integer> aPreds = aPredVars.build();
			final ImmutableSet<Integer> aObjs = aObjVars.build();

			aAllVars.addAll(aSubjs);
			aAllVars.addAll(aPreds);
			aAllVars.addAll(aObjs);

			// A variable context is added only to the all-variables set, not to the
			// context-variable set.
			if (mContextVar != null && mContextVar.isVariable())
				aAllVars.add(mContextVar.getName());

			final ImmutableSet.Builder<Integer> aAssured = ImmutableSet.builder();
			aAssured.addAll(mArg.getAssuredVars());
			// Every non-constant term is assured, together with the argument's assured variables,
			// since the operator binds them all.
			for (final QueryTerm aVar : mTerms) {
				if (!aVar.isConstant()) {
					aAssured.add(aVar.getName());
				}
			}

			return new HybridReasoningPlanNode(mArg, ImmutableList.copyOf(mTerms), mContextVar, mActiveGraph, mAtomType, mType, mCost, mCardinality, aSubjs, aPreds, aObjs, aCtxVars.build(), aAssured.build(), aAllVars.build());
		}
	}

	@Override
	protected HybridReasoningNodeBuilder createBuilder() {
		// Seeds a rebuilt node with this node's scope, context and atom type, which the generic
		// builder does not carry.
		return new HybridReasoningNodeBuilder().activeGraph(mScopedDataset).context(mContextVar).term(mAtomType);
	}

	@Override
	public String toString() {
		return getReasoningOpType() + "(" + Joiner.on(", ").join(getTerms()) + ")";
	}

	public TermType getAtom() {
		return mAtomType;
	}

	@Override
	protected boolean canEquals(Object theObj) {
		return theObj instanceof HybridReasoningPlanNode;
	}

	@Override
	public PlanNode copy() {
		return new HybridReasoningPlanNode(this);
	}

	@Override
	public int hashCode() {
		// A null atom type leaves the superclass hash unchanged.
		return mAtomType != null ? mAtomType.hashCode() + super.hashCode() : super.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Exact class match means subclass instances never compare equal, and only the atom type
		// is compared beyond the superclass's fields.
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;

		HybridReasoningPlanNode that = (HybridReasoningPlanNode) o;

		if (mAtomType != null ? !mAtomType.equals(that.mAtomType) : that.mAtomType != null) return false;

		return true;
	}
}
