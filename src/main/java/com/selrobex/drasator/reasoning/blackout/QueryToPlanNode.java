package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.EmptyTermChecker;
import com.clarkparsia.blackout.RewritingResult;
import com.clarkparsia.blackout.Term;
import com.clarkparsia.blackout.TermType;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ScopedDataset;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.CollectVariables;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.optimizer.ScopeCollapse;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Sets;

final class QueryToPlanNode {

	private Map<Term, QueryTerm> mDistinguishedTermMap;

	private final Map<Term, QueryTerm> mVariableCacheForTerms;

	final RewritingToPlanNodeContext mState;

	final RewritingResult mRewritingResult;

	final List<QueryTerm> mDistinguishedVariables;

	final ScopedDataset mActiveGraph;

	final QueryTerm mContextVar;

	private final AtomToPlanNode mAtomToPlanNode;

	private final EmptyTermChecker mEmptyChecker;

	QueryToPlanNode(RewritingToPlanNodeContext theState,
	                   List<QueryTerm> theDistinguishedVariables,
	                   ScopedDataset theActiveGraph,
	                   QueryTerm theContextVar,
	                   RewritingResult theRewritingResult,
	                   EmptyTermChecker theEmptyChecker) {
		mState = theState;
		mVariableCacheForTerms = Maps.newHashMap();
		mDistinguishedVariables = theDistinguishedVariables;
		mActiveGraph = theActiveGraph;
		mRewritingResult = theRewritingResult;
		mContextVar = theContextVar;
		mAtomToPlanNode = new AtomToPlanNode(this);
		mEmptyChecker = EmptyTermChecker.ofNullable(theEmptyChecker);
	}

	public boolean isEmpty(Term theTerm) {
		return mEmptyChecker.isEmpty(theTerm);
	}

	public ScopedDataset getScopedActiveGraph() {
		return mActiveGraph;
	}

	public PlanNode transform(Clause theClause) throws DrasatorException {
		// Reset per top-level clause: cached fresh variables must not leak between clauses, and
		// variable() reads the distinguished map, so it must be built before any body atom is
		// transformed.
		mVariableCacheForTerms.clear();
		mDistinguishedTermMap = RewritingToPlanNodeUtils.computeDistinguishedTermMap(theClause.getHead(), mDistinguishedVariables);
		return transform(theClause, true,  Collections.<String>emptySet());
	}

	PlanNode transform(Clause theQuery, boolean dealWithUnsafe, Set<String> theNotToUnfold)
			throws DrasatorException {
		
		Set<Term> usedBodyTerms = Sets.newHashSet();
		Set<PlanNode> swrlBuiltInPlanNodes = Sets.newHashSet();
		
		// if the body is empty then this will directly go as the root in the query tree
		// It could also be the case that we are recursing and we have a simple answer in the
		// head
		if(theQuery.getBody().size() == 0 && theQuery.getHead().getArguments().size() == 0) {			
			// A singleton plan node is solely used here to consider cases when we have
			//  a boolean query or and there the query asks about some property of 
			// individuals explicitly used in the query. For instance when asking if a class
			// with given URI is empty or not we set the head to a boolean value
			return PlanNodes.singleton();
		}

		ScopeNode.ScopeNodeBuilder aBuilder = PlanNodes.scope();
		for(Term bodyAtom: theQuery.getBody()) {
			PlanNode aPlanNode = mAtomToPlanNode.transform(bodyAtom, theQuery, theNotToUnfold);
			
			// One atom known to be empty makes the whole conjunction empty, so the clause
			// short-circuits to that Empty node.
			if(aPlanNode.getType() == PlanNodeType.Empty) {
				return aPlanNode;
			}

			// Built-ins and inequalities are not joined. They are kept aside and applied later as
			// binds or filters over the joined body, where their input variables are bound.
			if(bodyAtom.getType() == TermType.SWRL_BUILTIN
					|| bodyAtom.getType() == TermType.INEQUALITY_LITERALS_PROPERTY_ASSERTION) {
				swrlBuiltInPlanNodes.add(aPlanNode);
			} else {
				aBuilder.join(aPlanNode);
			}
			
			usedBodyTerms.addAll(Sets.newHashSet(bodyAtom.getArguments()));			
		}
		
		return finalizeNode(theQuery, aBuilder, usedBodyTerms, swrlBuiltInPlanNodes, dealWithUnsafe);
	}

	private PlanNode finalizeNode(Clause theQuery, 
			ScopeNode.ScopeNodeBuilder theBuilder, 
			Set<Term> theUsedBodyTerms,
			Set<PlanNode> theSWRLBuiltInPlanNodes,
			boolean dealWithUnsafe) throws DrasatorException {
		Set<BindPlanNode> bindPlanNodes = Sets.newHashSet();
		Expression filterConditions = null;
		// process as bind the arguments in the head that are repeated
		BindPlanNode aBindPlanNodeForRepeatedHeadVariables = 
				RewritingToPlanNodeUtils.getBindNodesForHead(theQuery.getHead(), mDistinguishedVariables);
		if(aBindPlanNodeForRepeatedHeadVariables != null) {
			bindPlanNodes.add(aBindPlanNodeForRepeatedHeadVariables);
		}
		// for interpreted built-ins in body we might need to extract also the list of
		// bound variables and splice them in with any bindings that exist in the head
		for(PlanNode aPlanNode: theSWRLBuiltInPlanNodes) {
			if(aPlanNode.getType() == PlanNodeType.Bind) {
				bindPlanNodes.add((BindPlanNode) aPlanNode);
			} else if(aPlanNode.getType() == PlanNodeType.Scope) {
				// A Scope node from a built-in is expected to carry a filter; get() throws if it
				// is absent.
				FilterPlanNode swrlFilter = ((ScopeNode) aPlanNode).toBuilder().getFilter().get();						
				bindPlanNodes.addAll(RewritingToPlanNodeUtils.extractBindNodes(swrlFilter));
				// Filters from several built-ins are combined with AND and applied once, above the
				// binds.
				filterConditions = (filterConditions == null) ? swrlFilter.getConstraint() : 
					Expressions.and(filterConditions, swrlFilter.toBuilder().getConstraint());
			}
		}
		// Ensure that all the terms in the body that are used for distinguished
		// elements for the query are actually present in the body, otherwise add a bindNode
		if(dealWithUnsafe) {
			processUnsafeHeadArgsAndConstants(theBuilder, theUsedBodyTerms, bindPlanNodes, theQuery.getHead());
		}
		// Add the bind nodes that result from repeated head variables or from builtins
		// only when they operate on elements that are available in the current planNode
		PlanNode aPlanNode = processBindNodes(theBuilder.build(), bindPlanNodes);
		if(aPlanNode == null) {
			throw new DrasatorException("Invalid BIND found in a clause: " + theQuery);
		}
		return (filterConditions == null) ?					
			ScopeCollapse.collapse(aPlanNode) : 			
			ScopeCollapse.collapse(
					PlanNodes.filter()
					.arg(aPlanNode)
					.constraint(filterConditions)
					.build());		
	}

	private void processUnsafeHeadArgsAndConstants(ScopeNode.ScopeNodeBuilder theBuilder,
			Set<Term> theUsedBodyTerms, Set<BindPlanNode> bindPlanNodes, Term theHead) throws DrasatorException {
		int aIndex = 0;
		for(Term arg: theHead.getArguments()) {
			// A head argument needs extra handling if it is an individual constant or never occurs
			// in the body. A variable is joined with a top node so that it ranges over every
			// value. A constant is bound to the distinguished variable at the same head position,
			// so aIndex must stay aligned with mDistinguishedVariables.
			if(arg.getType().equals(TermType.INDIVIDUAL) || !theUsedBodyTerms.contains(arg)) {								
				QueryTerm aSubj = variable(arg);								
				if(arg.getType() == TermType.VARIABLE) {
					theBuilder.join(HybridReasoningPlanNode.top(aSubj, mContextVar, mActiveGraph));
				} else {													
					int varName = mDistinguishedVariables.get(aIndex).getName();
					BindPlanNode.BindPlanNodeBuilder aBindBuilder = PlanNodes.bind();					
					aBindBuilder.bindTo(varName, aSubj);
					aBindBuilder.arg(PlanNodes.singleton());
					bindPlanNodes.add(aBindBuilder.build());
				}												
			}
			aIndex++;
		}
	}

	private PlanNode processBindNodes(PlanNode theNode, Set<BindPlanNode> theBindPlanNodes) throws DrasatorException {
		Set<Integer> aAllBoundVars = Sets.newHashSet(theNode.getAllVars());
		PlanNode aResultNode = theNode;
		// Binds are layered. Each pass takes every bind whose inputs are already bound and stacks
		// it over the previous result. For example, with ?a in the node, ?b := f(?a) is taken in
		// the first pass and ?c := g(?b) is taken in the same or a later pass. A pass that takes
		// nothing means some bind can never be satisfied, and null is returned.
		while(!theBindPlanNodes.isEmpty()) {
			BindPlanNode.BindPlanNodeBuilder aBindBuilder = PlanNodes.bind();
			Iterator<BindPlanNode> i = theBindPlanNodes.iterator();
			while(i.hasNext()) {
				BindPlanNode aBindPlanNode = i.next();
				// Each bind node must hold exactly one binding; getOnlyElement throws otherwise.
				Set<Integer> aRequiredVars = CollectVariables.vars(Iterables.getOnlyElement(aBindPlanNode.getBindings().values()));
				if(aAllBoundVars.containsAll(aRequiredVars)) {
					i.remove();
					aBindBuilder.bindAll(aBindPlanNode.getBindings());
					aAllBoundVars.addAll(aBindPlanNode.getBoundVars());
				}
			}
			if(aBindBuilder.getBindings().isEmpty()) {
				// At least one bind command could not be used
				// the bindPlanNodes had a problem
				return null;
			}
			BindPlanNode aBindNode = aBindBuilder.arg(aResultNode).build();
			// with non-deterministic bindings, add the input variables to the projection
			if (aBindNode.getBindings().values().stream().anyMatch(PlanUtil::containsNonDeterministicFunction)) {
				aResultNode.getAllVars().forEach(mState.getPlanVarInfoBuilder()::addToProjection);
			}
			aResultNode = aBindNode;
		}
		return aResultNode;
	}

	Variable newVariable() {
		return mState.getPlanVarInfoBuilder().getNewVariable();
	}

	QueryTerm type() {
		return Expressions.constant(RDF.TYPE, mState.getDictionary().getID(RDF.TYPE));
	}

	QueryTerm variable(Term theTerm) throws DrasatorException {
			QueryTerm var  = mVariableCacheForTerms.get(theTerm);
			if(var != null) {
				return var;
			}

			if(theTerm.getType() == TermType.VARIABLE) {
				// check if we have an existing variable for this
				int aName = -1;
				// Head variables map back to the query's own distinguished variable and are never
				// cached, so every clause shares the same output names.
				QueryTerm aOriginalVariable = mDistinguishedTermMap.get(theTerm);
				if(aOriginalVariable != null) {
					aName = aOriginalVariable.getName();
					// A distinguished variable without a name (-1) cannot be projected.
					if(aName == -1) {
						throw new IllegalStateException();
					}
					return aOriginalVariable;
				} else {
					// A fresh variable is cached per term, so repeated occurrences in one clause
					// share it and are joined.
					aName = mState.getPlanVarInfoBuilder().getNewVariable().getName();
					QueryTerm newVar = Expressions.variable(aName);
					mVariableCacheForTerms.put(theTerm, newVar);
					return newVar;
				}
			} else if(theTerm.getType() == TermType.INDIVIDUAL
					|| theTerm.getType() == TermType.ANONYMOUS_INDIVIDUAL 
					|| theTerm.getType() == TermType.PROPERTY_ASSERTION
					|| theTerm.getType() == TermType.CLASS_ASSERTION
					|| theTerm.getType() == TermType.META_PROPERTY
					|| theTerm.getType() == TermType.CLASS_CONSTANT
					|| theTerm.getType() == TermType.PROPERTY_CONSTANT
					|| theTerm.getType() == TermType.DATATYPE_CONSTANT
					|| theTerm.getType() == TermType.VIEW) {			
				// need to add as an external resource
				String aClsURI = theTerm.getName();			

				// Anonymous individuals become blank nodes and every other named term becomes an
				// IRI. Adding the value to the dictionary yields the ID the constant needs.
				Value aValue = theTerm.getType() == TermType.ANONYMOUS_INDIVIDUAL ? Values.bnode(aClsURI): Values.iri(aClsURI);
				long aIdx = mState.getDictionary().add(aValue);
				QueryTerm newVar = Expressions.constant(aValue, aIdx);
				mVariableCacheForTerms.put(theTerm, newVar);
				return newVar;
			} else if(theTerm.getType() == TermType.LITERAL) {
				Literal aLiteral = BlackoutEvalUtils.createLiteral((com.clarkparsia.blackout.Literal)theTerm);
				long aIdx = mState.getDictionary().add(aLiteral);
				QueryTerm newVar = Expressions.constant(aLiteral, aIdx);
				mVariableCacheForTerms.put(theTerm, newVar);
				return newVar;
			} else {
				throw new DrasatorException("Unknown or unsupported Term type");
			}
		}
}
