/*
 * Rewrites a query plan before planning so that scans calling the list length or list member
 * property function become service nodes that evaluate them. rewrite runs ListFunctionReplacer
 * over the plan's root node and copies the plan around the result. The replacer's predicate picks
 * the scans. transform handles a call scan on its own, and buildFromMatchedPredicates handles
 * calls that come with argument-list scans. Length calls wrap their scan in
 * RdfListLengthServiceQuery, while member calls get a scope body of parameter scans wrapped in
 * RdfListMemberServiceQuery.
 */
package com.selrobex.drasator.plan.eval.service.list;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PropertyFunctions;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.parser.PrePlanningQueryRewriter;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import shadow.com.google.common.google.common.base.Preconditions;

public class RdfListFunctionRewriter implements PrePlanningQueryRewriter {
	public RdfListFunctionRewriter() {
	}

	@Override
	public Plan rewrite(Plan thePlan, Options connProps) {
		return Plan.copy(thePlan, TransformingPlanNodeVisitor.transform(thePlan.getNode(), new ListFunctionReplacer()));
	}

	private static class ListFunctionReplacer extends PropertyFunctions.AbstractPropertyFunctionReplacer<PlanNode> {
		public ListFunctionReplacer() {
			// The constant check comes first so the predicate's value is only read when it is
			// bound.
			super(scanNode -> scanNode.getPredicate().isConstant()
			                  && (ListFunctionVocabulary.LIST_LENGTH.equals(scanNode.getPredicate().getValue().value()) || ListFunctionVocabulary.LIST_MEMBER.equals(scanNode.getPredicate().getValue().value())));
		}

		@Override
		protected PlanNode transform(ScanNode theScan) {
			if (theScan.getPredicate().isConstant()) {
				if (ListFunctionVocabulary.LIST_LENGTH.equals(theScan.getPredicate().getValue().value())){
					return constructLengthService(theScan);
				}
				else if(ListFunctionVocabulary.LIST_MEMBER.equals(theScan.getPredicate().getValue().value())) {
					// A lone member scan has no argument-list scans, so an empty set is passed.
					return constructMemberService(theScan, Collections.emptySet());
				}
			}

			// Any scan whose predicate is not a constant length or member term is left unchanged.
			return theScan;
		}

		@Override
		protected PlanNode buildFromMatchedPredicates(Set<ScanNode> thePropFuncScans,
		                                              Set<ScanNode> theArgListScans,
		                                              List<ScanNode> theNonPropFuncScans,
		                                              ScopeNode.ScopeNodeBuilder theScope) {


			// Each call becomes its own service joined into the scope, and every member call is
			// given the same argument-list scans.
			thePropFuncScans.forEach(scan -> {
				if (ListFunctionVocabulary.LIST_LENGTH.equals(scan.getPredicate().getValue().value())) {
					// A length call takes no argument list; any argument-list scan makes this fail
					// with IllegalArgumentException.
					Preconditions.checkArgument(theArgListScans.isEmpty(), "Too many arguments for list length call");
					theScope.join(constructLengthService(scan));
				}
				else if (ListFunctionVocabulary.LIST_MEMBER.equals(scan.getPredicate().getValue().value())) {
					theScope.join(constructMemberService(scan, theArgListScans));
				}
			});

			// The argument-list scans and the remaining scans stay in the scope alongside the
			// joined services.
			theScope.addScans(theArgListScans);
			theScope.addScans(theNonPropFuncScans);

			return theScope.build();
		}

		private static PlanNode constructLengthService(ScanNode theScan) {
			return PlanNodes.service()
			                .query(new RdfListLengthServiceQuery(theScan))
			                .build();
		}

		private static PlanNode constructMemberService(ScanNode theScan, Set<ScanNode> theArgListScans) {
			// Every parameter scan in the body uses this fixed IRI as its subject, so only the
			// parameter predicate tells them apart.
			Constant subj = Expressions.constant(Values.iri("tag:drasator:api:list:", "listMemberServiceQuery"));

			ScopeNode.ScopeNodeBuilder serviceBody = PlanNodes.scope();

			// The call's subject gives the list argument and its object gives the outputs, each
			// resolved through the argument-list scans.
			List<QueryTerm> input = PropertyFunctions.getFromScans(theArgListScans, theScan.getSubject());
			List<QueryTerm> output = PropertyFunctions.getFromScans(theArgListScans, theScan.getObject());

			Preconditions.checkArgument(input.size() == 1, "List must be specified");
			serviceBody.addScan(PlanNodes.scan(subj, Expressions.constant(RdfListMemberServiceQuery.LIST_PARAM), input.get(0)));
			// restrict the output side to 1 or 2 parameters
			Preconditions.checkArgument(output.size() > 0 && output.size() < 3, "Incorrect number of arguments");
			// The first output is the member term; a second one, if present, is the index.
			serviceBody.addScan(PlanNodes.scan(subj, Expressions.constant(RdfListMemberServiceQuery.MEMBER_PARAM), output.get(0)));

			if (output.size() > 1) {
				QueryTerm indexTerm = output.get(1);
				// Only a constant index is checked at plan time, as a literal with an integer
				// datatype; a variable index is passed on as it is.
				if (indexTerm.isConstant()) {
					Preconditions.checkArgument(indexTerm.getValue().value() instanceof Literal, "List index must be a literal");
					Preconditions.checkArgument(EvalUtil.isIntegerDatatype(((Literal) indexTerm.getValue().value()).datatype()), "List index must be an integer or a long");
				}
				serviceBody.addScan(PlanNodes.scan(subj, Expressions.constant(RdfListMemberServiceQuery.INDEX_PARAM), indexTerm));

			}

			return PlanNodes.service()
			                .query(new RdfListMemberServiceQuery(serviceBody.build()))
			                .build();
		}
	}
}
