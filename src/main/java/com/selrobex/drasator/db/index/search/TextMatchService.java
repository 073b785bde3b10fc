/*
 * Runs full-text searches over a database's literals as a SERVICE, and also serves as the target
 * of TextMatchRewriter. A TextMatchQuery reads its parameters from the scans of its body, keyed by
 * the IRIs declared here. Its constructor rejects a bad call at once, and TextMatchValidator
 * checks the types of the parameters. At run time evaluate finds the graphs the query reads at the
 * call's place, has the connection's search index return ranked matches filtered to literals
 * present in those graphs, and turns each match into a solution binding the result and, when
 * asked, the score.
 */
package com.selrobex.drasator.db.index.search;

import com.selrobex.common.base.Options;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.service.PlanNodeBodyServiceQuery;
import com.selrobex.drasator.plan.eval.service.ServiceParameterUtils;
import com.selrobex.drasator.plan.eval.service.ServiceParameters;
import com.selrobex.drasator.plan.eval.service.ServiceQuery.ServiceQueryBuilder;
import com.selrobex.drasator.plan.eval.service.SingleQueryService;
import com.selrobex.drasator.plan.eval.service.Validator;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.util.ScanCollector;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * The full-text search service of a database, which the textMatch property function is rewritten to:
 * <pre>
 * SERVICE fts:textMatch { [] fts:query "search string" ; fts:result ?o ; fts:score ?score ;
 *                            fts:threshold 0.5 ; fts:limit 10 ; fts:offset 0 }
 * </pre>
 * with {@code fts:} {@code tag:drasator:api:search:}. It binds the literals matching the search string, best first,
 * those scoring below the threshold left out, after skipping offset matches and up to the limit, each with its score;
 * only literals found in the graphs the query reads at the call's place match. A semantic search
 * ({@code fts:semantic true}) needs an embedding model, which this server has none of: it is refused as any service the
 * server does not offer.
 */
public final class TextMatchService extends SingleQueryService<TextMatchService.TextMatchQuery> {

	/**
	 * The namespace of the service and of all its parameter IRIs; TextMatchRewriter also builds
	 * the shared call subject from it.
	 */
	public static final String NS = "tag:drasator:api:search:";

	public static final IRI TEXT_MATCH = Values.iri(NS, "textMatch");

	public static final IRI RESULT = Values.iri(NS, "result");

	public static final IRI QUERY = Values.iri(NS, "query");

	public static final IRI SCORE = Values.iri(NS, "score");

	public static final IRI THRESHOLD = Values.iri(NS, "threshold");

	public static final IRI LIMIT = Values.iri(NS, "limit");

	public static final IRI OFFSET = Values.iri(NS, "offset");

	public static final IRI SEMANTIC = Values.iri(NS, "semantic");

	/**
	 * Claims only the fts:textMatch IRI; every other service IRI is left to other services.
	 */
	@Override
	public boolean canEvaluate(final IRI theServiceIRI) {
		return TEXT_MATCH.equals(theServiceIRI);
	}

	@Override
	public boolean respectsNamedGraphSecurity() {
		return false;
	}

	/**
	 * Every service node this service evaluates goes through the TextMatchQuery constructor, so
	 * the same checks apply whether the query was rewritten or written by hand.
	 */
	@Override
	public TextMatchQuery createQuery(final IRI theServiceIri, final PlanNode theBody, final ExecutionContext theContext) {
		return new TextMatchQuery(theBody);
	}

	/**
	 * A call of the service, its parameters read from its body
	 */
	public static final class TextMatchQuery extends PlanNodeBodyServiceQuery {

		/**
		 * The parameters of the single node in the body, read once in the constructor and used by
		 * all later lookups.
		 */
		private final ServiceParameters mParams;

		/**
		 * The scan of the result, whose graphs are those a match must be found in
		 */
		private final ScanNode mResultScan;

		public TextMatchQuery(final PlanNode theBody) {
			super(TEXT_MATCH, theBody);
			// The map has one entry per subject node in the body. A body whose scans use two
			// different subjects gives two entries and fails the next check.
			final Map<QueryTerm, ServiceParameters> aParams = ServiceParameterUtils.build(theBody);
			Preconditions.checkArgument(aParams.size() == 1, "The parameters of %s must belong to a single node", TEXT_MATCH);
			mParams = aParams.values().iterator().next();
			// The semantic flag is checked before the general validation, so a semantic request
			// gets this specific message rather than a generic one. A semantic value of false, or
			// a missing one, passes.
			if (literal(SEMANTIC).map(Literal::booleanValue).orElse(false)) {
				throw new IllegalArgumentException("Invalid service IRI " + TEXT_MATCH + " with " + SEMANTIC + " true: this server offers no semantic search, "
				                                   + "which needs an embedding model; search without " + SEMANTIC + " for the words of the literals");
			}
			new TextMatchValidator(mParams).validate();
			// The result scan is kept for its scope and graph context. orElseThrow cannot fail
			// here, because the validator has just required a result parameter.
			mResultScan = ScanCollector.collect(theBody).stream()
			                           .filter(aScan -> aScan.getPredicate().isConstant() && RESULT.equals(aScan.getPredicate().getValue().value()))
			                           .findFirst().orElseThrow();
		}

		private QueryTerm result() {
			// Safe to get without a check, because the validator made the result mandatory.
			return mParams.first(RESULT).get();
		}

		private Optional<QueryTerm> score() {
			return mParams.first(SCORE);
		}

		/**
		 * Yields a value only for a constant that is a Literal. A variable or an IRI in that
		 * position behaves as if the parameter were missing, so each caller's default applies.
		 */
		private Optional<Literal> literal(final IRI theParam) {
			return mParams.first(theParam).map(aTerm -> aTerm.isConstant() ? aTerm.getValue().value() : null)
			              .filter(Literal.class::isInstance).map(Literal.class::cast);
		}

		private long limit() {
			// A missing or negative limit means no limit: with fts:limit -1 the search gets
			// Long.MAX_VALUE.
			return literal(LIMIT).map(Literal::longValue).filter(aLimit -> aLimit >= 0).orElse(Long.MAX_VALUE);
		}

		@Override
		public ImmutableSet<Integer> getAssuredVars() {
			// The result variable is always bound and the score variable only when it was given,
			// so a call without a score adds no extra column.
			final ImmutableSet.Builder<Integer> aVars = ImmutableSet.<Integer>builder().add(result().getName());
			score().ifPresent(aScore -> aVars.add(aScore.getName()));
			return aVars.build();
		}

		@Override
		public ImmutableSet<Integer> getAllVars() {
			return getAssuredVars();
		}

		@Override
		public Set<Integer> getRequiredUnboundOutputs() {
			// The outputs must still be unbound when the service runs, because evaluate only
			// creates solutions and does not join with existing bindings.
			return getAssuredVars();
		}

		@Override
		public Cardinality estimateCardinality(final ConnectableConnection theConn, final Options theOptions) {
			// Takes the smaller of the limit and the default estimate, so a call with a small
			// limit is costed at that limit. Without a limit the default is used.
			return Cardinality.of(Math.min(limit(), DEFAULT_CARDINALITY.value()), Accuracy.RANDOM);
		}

		@Override
		public SolutionIterator<?> evaluate(final ExecutionContext theContext, final Operator theArg, final PlanVarInfo theVarInfo) throws OperatorException {
			// A connection that cannot be viewed as a search-index connection means the database
			// has no full-text index, so the query fails here rather than returning nothing.
			final ConnectableSearchIndexConnection aConn = theContext.getConnection().as(ConnectableSearchIndexConnection.class)
			                                                         .orElseThrow(() -> new OperatorException("Full-text search is not enabled for this database: set its option search.enabled to true"));
			// The validator allows any single term for the query, but only a constant literal can
			// be searched. A variable search string fails here, at evaluation.
			final Literal aQuery = literal(QUERY).orElseThrow(() -> new OperatorException(QUERY + " must be a search string"));

			// a match must be found in the graphs the query reads where it calls the search
			final IndexReader aReader = theContext.getReader();
			// The active graphs come from the result scan's scope and context, so a call inside a
			// GRAPH pattern matches only literals stored in that graph.
			final QuadContexts aGraphs = PlanUtil.getActiveGraph(mResultScan.getScope(), mResultScan.getContext(), theContext.getCachedActiveGraph(), theContext.getMappings());
			final List<Pair<Literal, Double>> aMatches;
			try {
				// The defaults are a threshold of negative infinity, which keeps every score, an
				// offset of 0 and the limit from limit(). The search gets the plain label of the
				// query literal, so any language tag or datatype is dropped.
				aMatches = aConn.search(aQuery.label(),
				                        literal(THRESHOLD).map(Literal::doubleValue).orElse(Double.NEGATIVE_INFINITY),
				                        literal(OFFSET).map(Literal::longValue).orElse(0L),
				                        limit(),
				                        aLiteral -> {
					                        // A literal missing from the dictionary gets ID 0. It
					                        // is rejected without asking the index, because it
					                        // cannot be in any graph.
					                        final long aID = aReader.getMappings().getID(aLiteral);
					                        return aID != 0L && Indexes.ask(aReader, 0L, 0L, aID, aGraphs);
				                        },
				                        theContext.getMonitor());
			}
			catch (IOException | IllegalArgumentException e) {
				// Index I/O errors and argument errors from the search both become
				// OperatorException with the same message, the only checked failure evaluate
				// declares.
				throw new OperatorException(e.getMessage(), e);
			}

			// The solution factory is sized to the assured variables, so each solution has a slot
			// for the result and, if given, the score.
			final SolutionFactory<?> aFactory = theContext.getSolutionFactory().variables(getAssuredVars());
			// Matches are turned into solutions one at a time as the iterator is read, in the
			// order the search returned them.
			return SolutionIterator.mapIterator(aMatches.iterator(), aMatch -> {
				final Solution aSolution = aFactory.newSolution();
				aSolution.setValue(result().getName(), aMatch.first, theContext.getMappings());
				// The score is bound as a double literal. For example, a match scoring 0.75 binds
				// ?score to "0.75"^^xsd:double.
				score().ifPresent(aScore -> aSolution.setValue(aScore.getName(), Values.literal(aMatch.second.doubleValue()), theContext.getMappings()));
				return aSolution;
			});
		}

		@Override
		public PlanNodeBodyServiceQueryBuilder toBuilder() {
			return new PlanNodeBodyServiceQueryBuilder() {
				@Override
				public ServiceQueryBuilder replaceConstants(final MappingDictionary theDict, final UnaryOperator<Constant> theMapping, final boolean theValidation) {
					// the plan cache's form with parameters in place of the arguments is checked once they are back
					return theValidation
					       ? super.replaceConstants(theDict, theMapping, true)
					       : new CanonicalizedPlanNodeBodyServiceQueryBuilder(this).body(replaceBodyConstants(theDict, theMapping, false));
				}

				@Override
				public PlanNodeBodyServiceQuery build() {
					// Rebuilding from the new body runs the constructor again. A builder therefore
					// cannot produce a query that bypasses the checks, except through the
					// canonicalized branch above, which skips them until the constants are put
					// back.
					return new TextMatchQuery(mBody);
				}
			}.serviceTerm(serviceTerm()).body(body());
		}
	}

	/**
	 * Checks the form of each parameter: the result and query are required, while the score,
	 * threshold, limit, offset and semantic flag are optional.
	 */
	private static final class TextMatchValidator extends Validator {

		TextMatchValidator(final ServiceParameters theParameters) {
			super(theParameters);
		}

		@Override
		public void validate() {
			mandatory(RESULT, this::singleVariable);
			mandatory(QUERY, this::singleTerm);
			optional(SCORE, this::singleVariable);
			optional(THRESHOLD, this::singleNumber);
			optional(LIMIT, this::singleInteger);
			optional(OFFSET, this::singleInteger);
			optional(SEMANTIC, this::singleBoolean);
			// Runs after every known parameter has been checked, so it deals only with the
			// predicates left over.
			invalidPredicates();
		}
	}
}
