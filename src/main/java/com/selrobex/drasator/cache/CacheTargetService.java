/*
 * Evaluates service calls to one endpoint, the cached graph's copy on its target, by sending the
 * call's body there as a SPARQL SELECT with the target's username and password. canEvaluate
 * accepts only that endpoint, and availability always comes from the supplier given at
 * construction.
 */
package com.selrobex.drasator.cache;

import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.service.BatchingJoinArgServiceQuery;
import com.selrobex.drasator.plan.eval.service.SPARQLService;
import com.selrobex.drasator.plan.eval.service.SingleQueryService;
import com.selrobex.drasator.plan.eval.service.SparqlServiceCredentials;
import com.drasator.stark.IRI;

import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

/**
 * Answers the patterns of a cached graph from its copy on another server: the SPARQL endpoint of the cache's
 * database there, called with the target's user. Available while the cached graph is.
 */
final class CacheTargetService extends SingleQueryService<BatchingJoinArgServiceQuery> {

	private final IRI mEndpoint;

	private final CacheTarget mTarget;

	private final BooleanSupplier mAvailable;

	CacheTargetService(final IRI theEndpoint, final CacheTarget theTarget, final BooleanSupplier theAvailable) {
		mEndpoint = theEndpoint;
		mTarget = theTarget;
		mAvailable = theAvailable;
	}

	@Override
	public boolean canEvaluate(final IRI theIri) {
		// Matching is exact IRI equality, and any other endpoint is left to other services.
		return mEndpoint.equals(theIri);
	}

	@Override
	public BatchingJoinArgServiceQuery createQuery(final IRI theIri, final PlanNode theBody, final ExecutionContext theContext) {
		// the target's credentials are passed to its endpoint only
		return new SPARQLService.SparqlServiceQuery(theIri, theBody, SPARQLUtil.QueryType.SELECT,
		                                            new SparqlServiceCredentials(null, mTarget.getUsername(), mTarget.getPassword(), Pattern.quote(theIri.toString())),
		                                            Cardinality.UNKNOWN, NO_RESULT_LIMIT, true, theContext.getPlan().getVarInfo());
	}

	@Override
	public boolean respectsNamedGraphSecurity() {
		// The call runs as the target's user, so the querying user's named-graph security is not
		// applied to it.
		return false;
	}

	@Override
	public boolean answersSparqlQueries() {
		return true;
	}

	@Override
	public BooleanSupplier getAvailability(final IRI theIri) {
		// The same supplier is returned for every IRI, because canEvaluate admits only one.
		return mAvailable;
	}
}
