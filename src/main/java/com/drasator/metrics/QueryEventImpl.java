/*
 * Wraps a finished query's QueryInfo together with a Plan and the query's SPARQL type, so that it
 * can be reported as a QueryEvent. Most getters forward to the wrapped info. Status is the
 * exception: a RUNNING query is reported as FINISHED. toQueryEvent takes the plan directly from a
 * QueryInfoWithPlan. createQueryEvent builds the plan itself. It first tries the info's rendered
 * plan. Failing that, it parses the query text, then asks the supplied explain function to explain
 * a SELECT form of the query, and parses the explained output. Each later step keeps the best plan
 * obtained so far if it fails.
 */
package com.drasator.metrics;

import com.selrobex.common.base.Progress;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.drasator.AbstractQueryInfo;
import com.selrobex.drasator.ExplainableQueryInfo;
import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.QueryInfoWithPlan;
import com.selrobex.drasator.plan.DescribePlanNode;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanContext;
import com.selrobex.drasator.plan.PlanException;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanParser;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.parser.QueryParseException;
import com.selrobex.drasator.plan.parser.QueryParser;
import com.selrobex.drasator.plan.parser.QueryParserImpl;
import com.selrobex.drasator.plan.update.ModifyPlanNode;
import com.selrobex.drasator.plan.update.UpdatePlanNode;
import com.selrobex.drasator.plan.update.UpdateSequencePlanNode;
import com.selrobex.drasator.plan.util.ReplacePlanNode;
import com.selrobex.drasator.plan.util.SPARQLRenderer;
import com.selrobex.drasator.process.ProcessInfo;
import com.drasator.stark.Namespaces;

import java.util.Iterator;
import java.util.Optional;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * a {@link QueryEvent} implementation
 */
public final class QueryEventImpl extends AbstractQueryInfo implements QueryEvent {

	private static final Logger LOGGER = LoggerFactory.getLogger(QueryEventImpl.class);

	/**
	 * Source of every forwarded value. Only the plan and type are held separately.
	 */
	private final QueryInfo mInfo;

	private final Plan mPlan;

	private final SPARQLUtil.QueryType mType;

	public QueryEventImpl(QueryInfo theInfo, Plan thePlan, SPARQLUtil.QueryType theType) {
		mInfo = theInfo;
		mPlan = thePlan;
		mType = theType;
	}

	public static Optional<QueryEvent> toQueryEvent(QueryInfo theQueryEvent) {
		if (theQueryEvent instanceof QueryInfoWithPlan) {
			// A missing plan becomes null and the event is still created, so plan() on it can
			// return null.
			Plan aPlan = ((QueryInfoWithPlan) theQueryEvent).plan().orElse(null);

			// The type is derived from the query text, not from the plan.
			return Optional.of((QueryEvent) new QueryEventImpl(theQueryEvent, aPlan, SPARQLUtil.getType(theQueryEvent.getQuery())));
		} else {
			return Optional.empty();
		}
	}

	public static Optional<QueryEvent> createQueryEvent(QueryInfo theQueryEvent, Namespaces theNamespaces, BiFunction<String, SPARQLUtil.QueryType, String> theExplainFunction) {
		// Base IRI passed to the query parser when it parses the query text.
		String aBase = "tag:drasator:api:";
		// Parses plan strings, from the rendered plan or from the explain output, against the
		// caller's namespaces.
		PlanParser aPlanParser = new PlanParser(PlanContext.builder()
			.namespaces(theNamespaces)
			.build());

		// First, try to use the rendered plan, choosing to accept the current plan as-is (no cardinality info).
		String aQuery = theQueryEvent.getQuery();
		SPARQLUtil.QueryType aType = SPARQLUtil.getType(aQuery);
		Plan aPlan = null;
		// Only explainable infos are asked for a rendered plan. Any RuntimeException while
		// fetching or parsing it is swallowed, leaving aPlan null so the fallback below runs.
		if (theQueryEvent instanceof ExplainableQueryInfo) {
			try {
				Optional<String> q = theQueryEvent.getRenderedPlan();

				if (q.isPresent()) {
					aPlan = aPlanParser.parse(q.get());
				}
			}
			catch (RuntimeException e) {
				// continue on.
			}
		}

		// Fallback path: parse the text, then try to upgrade the result to the explained plan.
		if (aPlan == null) {
			try {
				QueryParser aParser = new QueryParserImpl(theNamespaces);
				// If the text cannot be parsed, no event is produced at all and the method returns
				// empty.
				aPlan = parse(aParser, aQuery, aBase);
			}
			catch (RuntimeException e) {
				LOGGER.warn("Unable to parse original query string", e);
				return Optional.empty();
			}

			String aQueryToExplain = aQuery;
			// A graph-type query with a DESCRIBE node anywhere in the plan is explained as the
			// original text. Otherwise its projection is swapped so the query can be rendered as a
			// SELECT.
			if (aType == SPARQLUtil.QueryType.GRAPH && !PlanNodes.find(aPlan.getNode(), DescribePlanNode.class::isInstance).isPresent()) {
				// construct query that we'll change the Projection to be a list of vars in order to call explain on.
				Optional<PlanNode> aProj = PlanNodes.find(aPlan.getNode(), ProjectionPlanNode.class::isInstance);
				if (aProj.isPresent()) {
					ProjectionPlanNode aNode = (ProjectionPlanNode) aProj.get();

					// The new projection lists the variables assured by the projection's input
					// pattern.
					Projection aNewProj = Projection.project(aNode.getArg().getAssuredVars());
					PlanNode aNewProjNode = PlanNodes.projection(aNewProj, aNode.getArg());

					// Only the found projection node is replaced. The rest of the tree is passed
					// to ReplacePlanNode unchanged.
					PlanNode aPlanRoot = ReplacePlanNode.replace(aPlan.getNode(), aNode, aNewProjNode);

					aQueryToExplain = SPARQLRenderer.renderSelect(Plan.copy(aPlan, aPlanRoot));
				}
			}
			else if (aType == SPARQLUtil.QueryType.UPDATE) {
				// try to construct SELECT from an update
				UpdateSequencePlanNode aNode = ((UpdateSequencePlanNode)aPlan.getNode());
				Iterable<UpdatePlanNode> aUpdates = aNode.getUpdates();
				Iterator<UpdatePlanNode> aIter = aUpdates.iterator();
				UpdatePlanNode aUpdate = aIter.next();
				aQueryToExplain = null;

				// Only a sequence holding exactly one update, which is a modify, gets a SELECT
				// over its WHERE pattern. Any other update leaves aQueryToExplain null.
				if (!aIter.hasNext() && aUpdate instanceof ModifyPlanNode) {
					ModifyPlanNode aModify = (ModifyPlanNode) aUpdate;
					aQueryToExplain = SPARQLRenderer.renderSelect(Plan.copy(aPlan, PlanNodes.projection(Projection.project(aModify.getWhere().getAssuredVars()), aModify.getWhere())));
				}
			}

			try {
				// With nothing to explain, aPlan stays as the plan parsed from the text.
				if (aQueryToExplain == null) {
					LOGGER.warn("Unsupported or unparseable query type");
				}
				else {
					// The explain function receives the query to explain and the original query's
					// type. If it or the parse throws, the assignment never happens, and the
					// text-parsed plan is kept without cardinalities.
					aPlan = aPlanParser.parse(theExplainFunction.apply(aQueryToExplain, aType));
				}
			}
			catch (RuntimeException e) {
				// We couldn't parse the rendered plan
				// Or, we couldn't render the plan
				LOGGER.debug("Unable to associate full Plan with query event, cardinality and the exact optimized plan will not be available.", e);
			}
		}

		// The result is empty only when no plan could be obtained.
		return aPlan != null
			? Optional.of((QueryEvent) new QueryEventImpl(theQueryEvent, aPlan, aType))
			: Optional.empty();
	}

	/**
	 * Picks the parser entry point from the query's type. Updates go to parseUpdate, property-path
	 * queries are rejected with a RuntimeException, and every other type goes to parseQuery. Parse
	 * errors from parseQuery are logged at debug level and rethrown unchanged.
	 */
	public static Plan parse(QueryParser theParser, String theQuery, String theBase) {
		final SPARQLUtil.QueryType aType = SPARQLUtil.getType(theQuery);
		final Plan aPlan;
		if (aType == SPARQLUtil.QueryType.UPDATE) {
			aPlan = theParser.parseUpdate(theQuery, theBase);
		}
		else if (aType == SPARQLUtil.QueryType.PATH) {
			throw new RuntimeException("Property Paths are not currently supported by PlanParser");
		}
		else {
			try {
				aPlan = theParser.parseQuery(theQuery, theBase);
			}
			catch (QueryParseException | PlanException e) {
				LOGGER.debug("Failed to parse plan string", e);
				throw e;
			}
		}

		return aPlan;
	}

	@Override
	public String getReasoningSchema() {
		return mInfo.getReasoningSchema();
	}

	@Override
	public String getQueryType() {
		return mInfo.getQueryType();
	}

	@Override
	public SPARQLUtil.QueryType type() {
		return mType;
	}

	@Override
	public String getKernelID() {
		return mInfo.getKernelID();
	}

	@Override
	public String getID() {
		return mInfo.getID();
	}

	@Override
	public String getQuery() {
		return mInfo.getQuery();
	}

	@Override
	public String getDBName() {
		return mInfo.getDBName();
	}

	@Override
	public String getUser() {
		return mInfo.getUser();
	}

	@Override
	public boolean isReasoningEnabled() {
		return mInfo.isReasoningEnabled();
	}

	@Override
	public long getStartTime() {
		return mInfo.getStartTime();
	}

	@Override
	public long getPreExecutionTime() {
		return mInfo.getPreExecutionTime();
	}

	@Override
	public long getEndTime() {
		return mInfo.getEndTime();
	}

	@Override
	public long getTimeout() {
		return mInfo.getTimeout();
	}

	@Override
	public Plan plan() {
		return mPlan;
	}

	@Override
	public Optional<String> getRenderedPlan() {
		// A rendered plan is never offered. The plan is only available through plan().
		return Optional.empty();
	}

	@Override
	public QueryInfo.Status getStatus() {
		// The event describes a completed query, so RUNNING is reported as FINISHED. Every other
		// status passes through unchanged.
		return mInfo.getStatus() == QueryInfo.Status.RUNNING ? QueryInfo.Status.FINISHED : mInfo.getStatus();
	}

	@Override
	public ProcessInfo.Status getProcessStatus() {
		// Derived from the adjusted status, so RUNNING also maps as if finished here.
		return getStatus().toProcessStatus();
	}

	@Override
	public long getExecutionTime() {
		// Uses the wrapped start and end times. For example, start 1000 and end 1450 give 450.
		return getEndTime() - getStartTime();
	}

	@Override
	public Optional<Progress> progress() {
		return mInfo.progress();
	}
}
