/*
 * Turns textMatch property-function patterns in a parsed plan into calls of TextMatchService
 * before planning. rewrite walks the plan tree with a Replacer, which has three cases. A lone
 * textMatch scan is turned into a service node. A textMatch whose subject or object is an RDF list
 * gets its list scans as well. An explicit SERVICE fts:textMatch is rebuilt as a TextMatchQuery.
 * Each case builds a TextMatchQuery, and its constructor checks the parameters. So a malformed
 * call fails while the query is rewritten, not when it runs.
 */
package com.selrobex.drasator.db.index.search;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PropertyFunctions;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.eval.service.LogicalServiceQuery;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.parser.PrePlanningQueryRewriter;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * Rewrites the textMatch property function to a call of the {@link TextMatchService full-text search service}:
 * <pre>
 * ?o textMatch "search string"
 * ( ?o ?score ) textMatch ( "search string" threshold limit offset )
 * </pre>
 * the result and its score on the subject side, the search string, then optionally the lowest score, the largest
 * number of results and the number of matches to skip on the object side. The calls of the service itself are checked
 * here, while the query is parsed.
 */
public final class TextMatchRewriter implements PrePlanningQueryRewriter {

	/**
	 * The two predicate IRIs that count as textMatch; a scan whose predicate is either one is
	 * replaced, any other scan is kept.
	 */
	public static final Set<IRI> TEXT_MATCH = ImmutableSet.of(Values.iri("http://jena.hpl.hp.com/ARQ/property#textMatch"),
	                                                          Values.iri("tag:drasator:api:property:textMatch"));

	/**
	 * Maps the position of each term in the object list to a service parameter. For example (
	 * "cat" 0.5 10 ) gives query "cat", threshold 0.5 and limit 10, with no offset.
	 */
	private static final List<IRI> ARGUMENTS = List.of(TextMatchService.QUERY, TextMatchService.THRESHOLD, TextMatchService.LIMIT, TextMatchService.OFFSET);

	@Override
	public Plan rewrite(final Plan thePlan, final Options theOptions) {
		// The tree is transformed and then copied into a new Plan; thePlan itself is not changed.
		return Plan.copy(thePlan, TransformingPlanNodeVisitor.transform(thePlan.getNode(), new Replacer()));
	}

	private static boolean isTextMatch(final ScanNode theScan) {
		// The predicate must be a constant to be compared; a variable predicate is never treated
		// as textMatch.
		return theScan.getPredicate().isConstant() && TEXT_MATCH.contains(theScan.getPredicate().getValue().value());
	}

	/**
	 * The service call of a textMatch, its body scans in the graphs of the textMatch pattern
	 */
	private static PlanNode service(final ScanNode theScan, final Set<ScanNode> theListScans) {
		// The subject side holds the output terms and the object side holds the inputs. Both are
		// read through theListScans, so list forms such as ( ?o ?score ) are split into their
		// members.
		final List<QueryTerm> aResults = PropertyFunctions.getFromScans(theListScans, theScan.getSubject());
		final List<QueryTerm> aArgs = PropertyFunctions.getFromScans(theListScans, theScan.getObject());
		// These two checks fail with IllegalArgumentException while the query is rewritten. So
		// three result terms, or five arguments, are rejected before any service node exists.
		Preconditions.checkArgument(aResults.size() <= 2, "textMatch binds a literal and its score: ( ?literal ?score ), got %s terms", aResults.size());
		Preconditions.checkArgument(aArgs.size() <= ARGUMENTS.size(), "textMatch takes a search string, a threshold, a limit and an offset, got %s arguments", aArgs.size());

		// Every body scan shares this one constant subject. That is what lets
		// ServiceParameterUtils group all the parameters under a single node, as the
		// TextMatchQuery constructor requires.
		final QueryTerm aCall = Expressions.constant(Values.iri(TextMatchService.NS, "call"));
		final ScopeNode.ScopeNodeBuilder aBody = PlanNodes.scope();
		// Each body scan is built from theScan's own builder, so it keeps the graph context and
		// scope of the textMatch pattern. TextMatchQuery later reads those from the result scan to
		// decide which graphs a match must occur in.
		aBody.addScan(theScan.toBuilder().subject(aCall).predicate(Expressions.constant(TextMatchService.RESULT)).object(aResults.get(0)).build());
		if (aResults.size() > 1) {
			aBody.addScan(theScan.toBuilder().subject(aCall).predicate(Expressions.constant(TextMatchService.SCORE)).object(aResults.get(1)).build());
		}
		// Arguments are bound by position, so only a prefix can be given. To set an offset, the
		// threshold and limit before it must be given too.
		for (int i = 0; i < aArgs.size(); i++) {
			aBody.addScan(theScan.toBuilder().subject(aCall).predicate(Expressions.constant(ARGUMENTS.get(i))).object(aArgs.get(i)).build());
		}
		return PlanNodes.serviceOf(new TextMatchService.TextMatchQuery(aBody.build()));
	}

	/**
	 * Finds the textMatch scans among the scans of each scope and rebuilds the scope around the
	 * service calls; the matching itself is done by the base class, using isTextMatch as the test.
	 */
	private static final class Replacer extends PropertyFunctions.AbstractPropertyFunctionReplacer<PlanNode> {

		Replacer() {
			super(TextMatchRewriter::isTextMatch);
		}

		@Override
		protected PlanNode transform(final ScanNode theScan) {
			// A textMatch scan that stands alone has no list scans, so an empty set is passed.
			// Scans with other predicates come back unchanged.
			return isTextMatch(theScan) ? service(theScan, Collections.emptySet()) : theScan;
		}

		@Override
		protected PlanNode transform(final ServicePlanNode theNode) {
			final QueryTerm aService = theNode.getQuery().serviceTerm();
			// Only a generic LogicalServiceQuery aimed at the constant fts:textMatch IRI is
			// rebuilt. A service that is already a TextMatchQuery, or that names a variable or
			// another IRI, goes to the base class.
			if (theNode.getQuery() instanceof LogicalServiceQuery && aService.isConstant() && TextMatchService.TEXT_MATCH.equals(aService.getValue().value())) {
				// Building the TextMatchQuery from the same body runs its validation now. The node
				// keeps everything but its query.
				return theNode.toBuilder().query(new TextMatchService.TextMatchQuery(((LogicalServiceQuery) theNode.getQuery()).body())).build();
			}
			return super.transform(theNode);
		}

		@Override
		protected PlanNode buildFromMatchedPredicates(final Set<ScanNode> thePropFuncScans,
		                                              final Set<ScanNode> theArgListScans,
		                                              final List<ScanNode> theNonPropFuncScans,
		                                              final ScopeNode.ScopeNodeBuilder theScope) {
			// Each textMatch scan becomes its own service call joined into the scope. Two
			// textMatch patterns in one scope give two independent searches.
			thePropFuncScans.forEach(aScan -> theScope.join(service(aScan, theArgListScans)));
			// the list scans no call took are still patterns of the query
			theScope.addScans(theArgListScans);
			// Added after the service joins, so the scope keeps every pattern that was not a
			// textMatch.
			theScope.addScans(theNonPropFuncScans);
			return theScope.build();
		}
	}
}
