/*
 * Rewrites a query plan so that values bound by scans, values blocks, projections, binds,
 * services, property paths and some reasoning nodes are replaced by their canonical equality ids,
 * by wrapping those nodes in CanonicalizePlanNode. The inner visitor walks the plan and, while
 * reasoning is on, wraps a binding node only if it binds some variable outside an ignore set. That
 * set comes from the node's own kind, such as bind arguments or variable-to-variable projections,
 * or from mIgnoreVars, which canonicalizeArg fills and empties around its recursion into
 * reasoning-node arguments. Services that bind variables are also made distinct, and insert and
 * delete patterns are left untouched.
 */
package com.selrobex.drasator.reasoning.equality;

import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.BindingPlanNode;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyPathEvaluationInfo;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizingVisitor;
import com.selrobex.drasator.plan.optimizer.VisitingPlanNodeOptimizer;
import com.selrobex.drasator.plan.update.ModifyPlanNode;
import com.selrobex.drasator.reasoning.blackout.BaseReasoningOptimizingVisitor;

import java.util.Set;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * <p>Canonicalize known sameAs instances in the input operators</p>
 */
public class CanonicalizeInserter extends VisitingPlanNodeOptimizer {
	/**
	 * When true, service nodes are canonicalized as well; otherwise they are only wrapped in
	 * distinct.
	 */
	private final boolean mVirtualGraphReasoning;

	public CanonicalizeInserter(boolean theVirtualGraphReasoning) {
		mVirtualGraphReasoning = theVirtualGraphReasoning;
	}

	@Override
	public String name() {
		return "sameas.canonicalize";
	}

	@Override
	protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
		return new Visitor();
	}

	protected class Visitor extends BaseReasoningOptimizingVisitor {

		/**
		 * Holds the variables added by enclosing canonicalizeArg calls while their arguments are
		 * transformed; -1 is added when no variable is to be ignored and is filtered out before
		 * use.
		 */
		private final Set<Integer> mIgnoreVars = Sets.newHashSet();
		public Visitor() {
			super(Flag.OPTIMIZE_SERVICE_BODY);
		}

		private PlanNode canonicalizeIfBindsVars(BindingPlanNode thePlanNode) {
			if (isReasoningOff()) {
				return thePlanNode;
			}
			// Sets.difference is a view, so it is copied before being passed on; e.g. mIgnoreVars
			// {-1, 5} leaves {5}, and the node is wrapped only if it binds some variable other
			// than 5.
			Set<Integer> aIgnoreVars = Sets.difference(mIgnoreVars, ImmutableSet.of(-1));
			if (!aIgnoreVars.isEmpty()) {
				return canonicalizeIfBindsVars(thePlanNode, ImmutableSet.copyOf(aIgnoreVars));
			}
			return thePlanNode.getBoundVars().isEmpty()
					? thePlanNode
					: CanonicalizePlanNode.create(thePlanNode);
		}

		private PlanNode canonicalizeIfBindsVars(BindingPlanNode thePlanNode,
		                                         Set<Integer> theIgnoreVars) {
			if (isReasoningOff()) {
				return thePlanNode;
			}
			// A wrapper is created only if some bound variable lies outside the ignore set: bound
			// {1,2} with ignore {1,2} is returned as is, while ignore {1} gives a wrapper that
			// leaves variable 1 alone.
			return thePlanNode.getBoundVars().isEmpty() ||
					Sets.difference(thePlanNode.getBoundVars(), theIgnoreVars).isEmpty()
					? thePlanNode
					: CanonicalizePlanNode.create(thePlanNode, theIgnoreVars);
		}

		@Override
		protected PlanNode transform(ScanNode theNode) {
			return canonicalizeIfBindsVars(theNode);
		}

		@Override
		protected PlanNode transform(BindPlanNode theNode) {
			// Bindings shouldn't be canonicalized
			ImmutableSet.Builder<Integer> aToIgnore = ImmutableSet.builder();
			// Ignore all variables of the argument
			aToIgnore.addAll(theNode.getArg().getAllVars());
			// Ignore binding variables
			theNode.getBindings().entrySet()
			       .stream()
			       .filter(e -> e.getValue() instanceof Variable)
			       .forEach(e -> aToIgnore.add(e.getKey()));

			// Children are transformed by the superclass first, then the rebuilt bind node is
			// wrapped, so only variables bound to non-variable expressions remain candidates.
			return canonicalizeIfBindsVars((BindingPlanNode)super.transform(theNode),
			                               aToIgnore.build());
		}

		@Override
		protected PlanNode transform(ProjectionPlanNode theNode) {
			ImmutableSet.Builder<Integer> aIgnoreVarsBuilder = ImmutableSet.builder();

			theNode.getProjection()
			       .forEach(pe -> pe.forEach(e -> {
				       // If we're binding a variable or the nil constant to a new name, ignore that name.
				       if (Expressions.isVariable(e.getProjectionSource()) ||
				           (Expressions.isConstant(e.getProjectionSource()) &&
				            ((Constant)e.getProjectionSource()).getIndex() <= 0)) {
					       // Targets fed by a variable, or by a constant whose index is zero or
					       // below, are ignored; targets fed by other constants or by expressions
					       // stay candidates for canonicalization.
					       aIgnoreVarsBuilder.add(e.getProjectionTarget());
				       }
			       }));

			return canonicalizeIfBindsVars((BindingPlanNode)super.transform(theNode),
			                                                                        aIgnoreVarsBuilder.build());
		}

		// Property paths might contain solutions for individuals, so need to canonicalize the results of the evaluation.
		@Override
		protected PlanNode transform(PropertyPathPlanNode theNode) {
			QueryTerm aStart = PlanNodes.getPathStart(theNode);
			QueryTerm aEnd = PlanNodes.getPathEnd(theNode);

			// The path must already be oriented so that its end is a variable; otherwise an
			// IllegalArgumentException is thrown.
			Preconditions.checkArgument(aEnd.isVariable(),
			                            "Property path " + theNode +
			                            " should have been reversed to start from a constant");

			// The inner path is rewritten with this visitor before being wrapped in expansions.
			PlanNode aPath = transform(theNode.getPath(), this);

			PropertyPathEvaluationInfo aEvalInfo = theNode.getEvaluationInfo();

			PropertyPathPlanNode.PropertyPathPlanNodeBuilder aBuilder = theNode.toBuilder();

			// A start pattern is added only when the start is a variable, no start nodes were
			// given and the path needs at least one step; it wraps the rewritten path in an
			// ExpandPlanNode on the start variable.
			if (aStart.isVariable() && aEvalInfo.getPathStartNodes() == null &&
			    theNode.getMinLength() > 0) {
				aBuilder = aBuilder.evaluationInfo(aEvalInfo.toBuilder()
				                                            .startPattern(new ExpandPlanNode(aPath,
				                                                                             aStart.getName()))
				                                            .build());
			}

			// The body is always wrapped in an ExpandPlanNode on the end variable, and the node is
			// then canonicalized without checking isReasoningOff or its bound variables.
			aBuilder = aBuilder.path(new ExpandPlanNode(aPath, aEnd.getName()));

			return CanonicalizePlanNode.create(aBuilder.build());
		}

		@Override
		protected PlanNode pathVisit(PathPlanNode theOldNode, PathPlanNode.PathPlanNodeBuilder theBuilder) {
			// Don't canonicalize property paths if the parent already did.
			return theOldNode;
		}

		@Override
		protected PlanNode transform(final ValuesPlanNode theNode) {
			return canonicalizeIfBindsVars(theNode);
		}

		@Override
		protected PlanNode transform(ServicePlanNode theNode) {
			PlanNode canonicalized = mVirtualGraphReasoning
			                         ? canonicalizeIfBindsVars(theNode)
			                         : theNode;

			// Distinct is applied to any service that binds variables, whether or not it was
			// canonicalized.
			if (!theNode.getBoundVars().isEmpty()) {
				return PlanNodes.distinct(canonicalized);
			}

			return canonicalized;
		}

		@Override
		protected PlanNode transform(ReasoningPlanNode theNode) {
			// Hybrid nodes ignore their second term; a TOP over a two-variable sameAs becomes a
			// bind; every other case, including a TOP that fails that match, goes through
			// canonicalizeArg with -1 for no extra ignored variable.
			switch (theNode.getReasoningOpType()) {
				case Hybrid_Property:
				case Hybrid_Type:
				case Hybrid_Type_Direct:
					// The variable of term 1 is ignored while the argument is transformed, so its
					// values inside the argument are not rewritten.
					return canonicalizeArg(theNode, theNode.getTerms().get(1).getName(), false);
				case TOP:
					PlanNode aArg = PlanNodes.nodeOrScopeUnwrapped(theNode.getArg());
					if (aArg instanceof SameAsPlanNode) {
						SameAsPlanNode aSameAs = (SameAsPlanNode)aArg;
						if (aArg.getAssuredVars().size() == 2) {
							int aTopVar = theNode.getTerms().get(0).getName();
							int aOtherVar = getOtherVariable(aSameAs, theNode);

							if (aOtherVar >= 0) {
								// The TOP node gets a singleton argument in place of the sameAs
								// and is canonicalized itself, then the other sameAs variable is
								// bound to the TOP variable; e.g. sameAs(?x, ?y) under TOP on ?x
								// becomes bind ?y := ?x over the canonicalized TOP, and that
								// result is visited again.
								return TransformingPlanNodeVisitor.transform(PlanNodes.bind()
								                                                      .arg(canonicalizeIfBindsVars(theNode.toBuilder()
								                                                                                          .arg(PlanNodes.singleton())
								                                                                                          .build()))
								                                                      .bindTo(aOtherVar, Expressions.variable(aTopVar))
								                                                      .build(), this);
							}
						}
					}
					// If we have a top but didn't match the pattern above, canonicalize the node itself.
					return canonicalizeArg(theNode, -1, true);
				default:
					return canonicalizeArg(theNode, -1, false);
			}
		}

		/**
		 * Returns the sameAs term that is not the TOP variable, or -1 when neither term matches
		 * it.
		 */
		private int getOtherVariable(SameAsPlanNode theSameAs, ReasoningPlanNode theTopNode) {
			int aTopVar = theTopNode.getTerms().get(0).getName();

			if (theSameAs.getTerms().get(0).getName() == aTopVar) {
				return theSameAs.getTerms().get(1).getName();
			}

			else if (theSameAs.getTerms().get(1).getName() == aTopVar) {
				return theSameAs.getTerms().get(0).getName();
			}

			return -1;
		}

		private PlanNode canonicalizeArg(ReasoningPlanNode theNode,
		                                 int theIgnoreVar,
		                                 boolean canonicalizeIfNoArg) {
			final PlanNode aCanonicalized;
			// The variable stays in mIgnoreVars only while the argument is transformed, so nested
			// binding nodes see it through canonicalizeIfBindsVars.
			mIgnoreVars.add(theIgnoreVar);
			// A non-singleton argument is transformed and the reasoning node itself is not
			// wrapped; with a singleton argument the node is canonicalized only when
			// canonicalizeIfNoArg is set.
			if (theNode.getArg().getType() != PlanNodeType.Singleton) {
				aCanonicalized = theNode.toBuilder().arg(transform(theNode.getArg(), this)).build();
			}
			else if (canonicalizeIfNoArg) {
				// Copied because mIgnoreVars changes right after this call.
				aCanonicalized = canonicalizeIfBindsVars(theNode, ImmutableSet.copyOf(mIgnoreVars));
			}
			else {
				aCanonicalized = theNode;
			}
			mIgnoreVars.remove(theIgnoreVar);
			return aCanonicalized;
		}

		@Override
		protected ModifyPlanNode.ModifyPlanNodeBuilder transformDeleteAndInsert(final ModifyPlanNode theNode) {
			// we don't want to canonicalize the insert patterns
			return theNode.toBuilder();
		}
	}
}
