package com.selrobex.drasator.reasoning.blackout;

import com.carrotsearch.hppc.LongSet;
import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.Term;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.reasoning.blackout.PropertyPathRewriter.AlternativePath;
import com.selrobex.drasator.reasoning.blackout.PropertyPathRewriter.InversePath;
import com.selrobex.drasator.reasoning.blackout.PropertyPathRewriter.OneOrMorePath;
import com.selrobex.drasator.reasoning.blackout.PropertyPathRewriter.PredicatePath;
import com.selrobex.drasator.reasoning.blackout.PropertyPathRewriter.PropertyPath;
import com.selrobex.drasator.reasoning.blackout.PropertyPathRewriter.SequencePath;
import com.selrobex.drasator.reasoning.blackout.PropertyPathRewriter.UnaryPath;
import com.selrobex.drasator.reasoning.blackout.PropertyPathRewriter.ZeroOrMorePath;
import com.selrobex.drasator.reasoning.blackout.PropertyPathRewriter.ZeroOrOnePath;
import com.drasator.stark.IRI;

import java.util.List;

/**
 * <p>
 * Utilities for helping with materializing the results of recursive (non-linear or
 * non-chain) reasoning.  
 * </p>
 *
 */
abstract class RecursiveReasoningUtils {

	/**
	 * Create a new {@link PropertyPathRewriter} for rewriting non-linear and
	 * non-chain rules using property paths.
	 *
	 * @param theClauses the clauses whose bodies may be rewritten using property paths
	 * @return a new rewriter
	 */
	public static PropertyPathRewriter createRewriter(final Iterable<Clause> theClauses) {
		return  new PropertyPathRewriter(theClauses);
	}

	/**
	 * Convert the provide {@link PropertyPathRewriter.PropertyPath} into
	 * one or more plan nodes and return the top-most plan node
	 *
	 * @param thePath the property path to convert
	 * @param theStartVar the path's starting node
	 * @param theEndVar the path's ending node
	 * @param theContextVar the context variable for the path
	 * @param theScope the default graph and named graphs the path should be executed over
	 * @param theInfo the variable info builder
	 * @param theMappings the mappings dictionary
	 * @param theFilteredValues any node values which should be excluded when evaluating the match
	 * @return the matching plan node
	 */
	public static PlanNode convertPropertyPath(final PropertyPath thePath, final QueryTerm theStartVar, final QueryTerm theEndVar, final QueryTerm theContextVar, final QueryDataset.Scope theScope, final PlanVarInfo.Builder theInfo, final MappingDictionary theMappings, final LongSet theFilteredValues) {
		if (thePath instanceof PredicatePath) {
			IRI aPredicate = ((PredicatePath) thePath).getPredicate();

			// The ID comes from add, so the constant carries an ID for this predicate.
			long aIdx = theMappings.add(aPredicate);

			// The predicate is constant, so a PSO scan reads only that predicate's statements.
			return PlanNodes.scan().bgp(theStartVar, Expressions.constant(aPredicate, aIdx), theEndVar)
				.context(theContextVar)
				.scope(theScope)
				.order(IndexOrder.PSO)
				.build();
		}
		else if (thePath instanceof InversePath) {
			PropertyPath aSubPath = ((InversePath) thePath).getPath();

			// An inverse path is the same sub-path with its start and end swapped.
			return convertPropertyPath(aSubPath, theEndVar, theStartVar, theContextVar, theScope, theInfo, theMappings, theFilteredValues);
		}
		else if (thePath instanceof ZeroOrMorePath || thePath instanceof OneOrMorePath || thePath instanceof ZeroOrOnePath) {
			PropertyPath aSubPath = ((UnaryPath) thePath).getPath();


			// The sub-plan alone is the one-step match. For ZeroOrOnePath it is used without a
			// repeating wrapper.
			PlanNode aSubPlan = convertPropertyPath(aSubPath, theStartVar, theEndVar, theContextVar, theScope, theInfo, theMappings, theFilteredValues);

			boolean isMoreThanOne = !(thePath instanceof ZeroOrOnePath);
			// For * and +, the sub-plan is repeated through a property path node with a minimum
			// length of 1.
			if (isMoreThanOne) {
				aSubPlan = PlanNodes.propertyPath().pathStart(theStartVar)
					.pathEnd(theEndVar)
					.path(aSubPlan)
					.context(theContextVar)
					.scope(theScope)
					.minLength(1)
					.build();
			}

			boolean isZero = !(thePath instanceof OneOrMorePath);
			if (isZero) {
				// For * and ?, a zero-length branch with an empty path is unioned in. The filtered
				// values are applied only to this branch.
				PlanNode aZeroPlan = PlanNodes.propertyPath().pathStart(theStartVar)
					.pathEnd(theEndVar)
					.path(PlanNodes.empty())
					.context(theContextVar)
					.scope(theScope)
					.minLength(0)
					.filter(theFilteredValues)
					.build();

				aSubPlan = PlanNodes.union(aSubPlan, aZeroPlan);
			}

			return aSubPlan;
		}
		else if (thePath instanceof SequencePath) {
			PlanNode aPlanNode = null;

			final List<PropertyPath> aSubPaths = ((SequencePath) thePath).getPaths();

			final int aPathLength = aSubPaths.size();

			QueryTerm aEndVar = null;

			// Fresh variables link the steps. The first step starts at theStartVar, the last ends
			// at theEndVar, and a one-step sequence creates no fresh variable.
			for (int i = 0; i < aSubPaths.size(); i++) {

				final PropertyPath aSubPath = aSubPaths.get(i);

				QueryTerm aStartVar = (i == 0) ? theStartVar : aEndVar;


				aEndVar = (i == aPathLength - 1) ? theEndVar : theInfo.getNewVariable();

				PlanNode aSubPlanNode = convertPropertyPath(aSubPath, aStartVar, aEndVar, theContextVar, theScope, theInfo, theMappings, theFilteredValues);

				// Each new step is joined with the plan accumulated so far. An empty sequence
				// returns null.
				aPlanNode = (aPlanNode == null) ? aSubPlanNode : PlanNodes.join(aSubPlanNode, aPlanNode);
			}

			return aPlanNode;
		}
		else if (thePath instanceof AlternativePath) {
			PlanNode aPlanNode = null;

			Iterable<PropertyPath> aSubPaths = ((AlternativePath) thePath).getPaths();

			for (PropertyPath aSubPath : aSubPaths) {
				PlanNode aSubPlanNode = convertPropertyPath(aSubPath, theStartVar, theEndVar, theContextVar, theScope, theInfo, theMappings, theFilteredValues);

				// Alternatives are unioned in order. An empty list returns null.
				aPlanNode = (aPlanNode == null) ? aSubPlanNode : PlanNodes.union(aSubPlanNode, aPlanNode);
			}

			return aPlanNode;
		}
		else {
			// Only the path types handled above are supported.
			throw new AssertionError("Unknown property path: " + thePath);
		}
	}

	/**
	 * Return {@code true} if the provided clause represents a transitive rule.
	 *
	 * @param theClause  the clause to test
	 * @return {@code true} if the clause is a transitive rule
	 */
	public static boolean isTransitive(final Clause theClause) {
		// A transitive rule needs exactly two body atoms.
		if (theClause.getBody().size() != 2) {
			return false;
		}

		final Term aHead = theClause.getHead();
		final Term aBody1 = theClause.getBody().get(0);
		final Term aBody2 = theClause.getBody().get(1);

		// rules of the form p(?x, ?y), p(?y, ?z) => p(?x, ?z)?
		return aHead.getArity() == 2
				&& aBody1.getArity() == 2
				&& aBody2.getArity() == 2
				&& aHead.getName().equals(aBody1.getName())
				&& aHead.getName().equals(aBody2.getName())
				&& (isChain(aHead, aBody1, aBody2) || isChain(aHead, aBody2, aBody1));
	}

	/**
	 * Check whether the given <code>theHead</code> is a chain of <code>theBody1</code> and <code>theBody2</code>.
	 * @return {@code true} if these three parts represent a chain.
	 */
	public static boolean isChain(final Term theHead, final Term theBody1, final Term theBody2) {
		// For example, head p(?x, ?z) with body1 p(?x, ?y) and body2 p(?y, ?z) forms a chain.
		return theHead.getArgument(0).equals(theBody1.getArgument(0)) &&
		       theHead.getArgument(1).equals(theBody2.getArgument(1)) &&
		       theBody1.getArgument(1).equals(theBody2.getArgument(0));
	}

	/**
	 * Return {@code true} if the provided clause represents a reflexive rule.
	 *
	 * @param theClause  the clause to test
	 * @return {@code true} if the clause is a reflexive rule
	 */
	public static boolean isReflexive(final Clause theClause) {
		final Term aHead = theClause.getHead();
		//homogeneous, head.arg1 == head.arg2
		final List<Term> aBody = theClause.getBody();
		// A reflexive rule is a fact with no body whose head repeats the same argument twice.
		return aBody.size() == 0 && aHead.getArity() == 2 && aHead.getArgument(0).equals(aHead.getArgument(1));
	}

	/**
	 * Return {@code true} if the provided clause represents a symmetric rule.
	 *
	 * @param theClause  the clause to test
	 * @return {@code true} if the clause is a symmetric rule
	 */
	public static boolean isSymmetric(final Clause theClause) {
		// A symmetric rule has exactly one body atom.
		if (theClause.getBody().size() != 1) {
			return false;
		}

		final Term aHead = theClause.getHead();
		final Term aBody = theClause.getBody().get(0);

		// rules of the form p(?x, ?y) => p(?y, ?x)?
		return aHead.getArity() == 2
		       && aBody.getArity() == 2
		       && aHead.getName().equals(aBody.getName())
		       && aHead.getArgument(0).equals(aBody.getArgument(1))
		       && aHead.getArgument(1).equals(aBody.getArgument(0));
	}
}
