/*
 * Implements a SPARQL SERVICE that returns a sample of the quads matching one triple pattern
 * rather than all of them. The SamplingServiceQuery constructor walks the service body once. Scans
 * whose constant predicate starts with an option IRI set the sample size, total estimate, mode or
 * ratio, and the single other scan becomes the pattern to sample. At evaluation it picks a ternary
 * index order for that pattern and takes a total-size estimate from index statistics when none was
 * given. It then passes all settings to a sampling iterator from IteratorBuilder and copies each
 * quad it yields into the pattern's variables of one reused Solution.
 */
package com.selrobex.drasator.plan.eval.service;

import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.cursors.IntObjectCursor;
import com.selrobex.common.base.Options;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.index.SampleMode;
import com.selrobex.drasator.index.TernaryIndex;
import com.selrobex.drasator.index.mvcc.NativeTernaryIndex;
import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.index.statistics.TriplePatternStatistics;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopedDataset;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.selrobex.drasator.plan.util.QueryTermRenderer;
import com.drasator.stark.IRI;
import com.drasator.stark.impl.DoubleLiteral;
import com.drasator.stark.impl.LongIntegerLiteral;
import com.drasator.stark.impl.StringLiteral;
import com.drasator.stark.query.MalformedQuery;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.mutable.MutableDouble;
import org.apache.commons.lang3.mutable.MutableLong;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.inject.google.inject.Inject;

/**
 * Service for sampling with either SRS or SystematicSampling With Random Starts (SSTWRS)
 *
 *
 */
public final class SamplingService extends SingleQueryService {

	private static final Logger LOGGER = LoggerFactory.getLogger(SamplingService.class);

	/**
	 * Prefix used for all sampling service options, e.g. number of samples.
	 */
	public static final String PREFIX = "tag:drasator:api:sample:";

	/**
	 * Option for the number of samples, e.g.:
	 *
	 * <pre>
	 * (?s ?p ?o) tag:drasator:api:sample:size 100000 .
	 * </pre>
	 */
	public static final String PARAM_SIZE = PREFIX + "size";

	/**
	 * Option for providing an estimate of the total size of a stored entity, e.g. total number of triples.
	 * <pre>
	 * (?s ?p ?o) tag:drasator:api:sample:total 1000000 .
	 * </pre>
	 */
	public static final String PARAM_TOTAL_EST = PREFIX + "total";

	/**
	 * Option for selecting between SRS and SSTWRS Mode.
	 * E.g. to do Simple Random Sampling:
	 * <pre>
	 * (?s ?p ?o) tag:drasator:api:sample:mode "random" .
	 * </pre>
	 * See also {@link SampleMode}
	 *
	 */
	public static final String PARAM_MODE = PREFIX + "mode";

	/**
	 * Option for setting the ratio used in the case of SSTWRS mode
	 * E.g.:
	 * <pre>
	 * (?s ?p ?o) tag:drasator:api:sample:ratio 0.5 .
	 * </pre>
	 * Ratio should lie in the range [0.0, 1.0]
	 */
	public static final String PARAM_RATIO = PREFIX + "ratio";
	/**
	 * Constructor required for Service implementation.
	 */
	@Inject
	public SamplingService() {
	}

	@Override
	public boolean canEvaluate(final IRI serviceIRI) {
		// Exact string match on the service IRI, which is PREFIX without its trailing colon;
		// option predicates such as PREFIX + "size" therefore never select this service.
		return serviceIRI.toString().equals("tag:drasator:api:sample");
	}

	@Override
	public ServiceQuery createQuery(final IRI theServiceIri, final PlanNode theBody, final ExecutionContext theExecCxt) {
		return new SamplingServiceQuery(theServiceIri, theBody);
	}

	@Override
	public boolean respectsNamedGraphSecurity() {
		return false;
	}

	public static class SamplingServiceQuery extends BatchingJoinArgServiceQuery {

		/**
		 * The one non-option scan from the body; its scope and context drive active-graph
		 * resolution, and explain() renders it.
		 */
		private ScanNode mTripleScanNode;
		private QueryTerm mQueryTermX;
		private QueryTerm mQueryTermY;
		private QueryTerm mQueryTermZ;
		private QueryTerm mQueryTermCtx;
		/**
		 * Sample size requested via PARAM_SIZE, DEFAULT_MAX_SAMPLES when absent; also returned
		 * unchanged as the cardinality estimate.
		 */
		private final long mMaxSamples;
		/**
		 * Zero means no estimate was given, and evaluateBatch then tries index statistics instead.
		 */
		private final long mTotalSizeEst;
		private final double mFileRatio;
		private final SampleMode mMode;

		private static final long DEFAULT_MAX_SAMPLES = 1_000L;
		/**
		 * Zero doubles as the "not provided" marker checked in evaluateBatch.
		 */
		private static final long DEFAULT_TOTAL_EST = 0L;
		private static final double DEFAULT_RATIO = 0.5;

		public SamplingServiceQuery(final IRI theServiceIri, final PlanNode theBody) {
			super(theServiceIri, theBody);
			// Mutable holders let the anonymous visitor below write option values that the
			// constructor reads back after the walk.
			MutableLong samples = new MutableLong(DEFAULT_MAX_SAMPLES);
			MutableDouble pSSTSample = new MutableDouble(DEFAULT_RATIO);
			MutableLong totalSizeEst = new MutableLong(DEFAULT_TOTAL_EST);
			StringBuilder mode = new StringBuilder();
			theBody.accept(new BasePlanNodeVisitor() {

				// Guards the one-pattern rule: the second scan that is not an option, whether its
				// predicate is constant or variable, throws MalformedQuery.
				boolean didSetSPOC = false;

				@Override
				public void visit(ScanNode theScan) {
					if (theScan.getPredicate().isConstant()) {
						String predicate = theScan.getPredicate().getValue().stringValue();
						QueryTerm object = theScan.getObject();
						// Options are matched by prefix, so any predicate that merely begins with
						// an option IRI is treated as that option; none of the four option IRIs is
						// a prefix of another.
						if (predicate.startsWith(PARAM_SIZE)) {
							// An object that is not a constant long literal is silently ignored
							// and the previous or default size stays in effect.
							if (object.isConstant() && !object.getValue().isError() &&
								object.getValue().value() instanceof LongIntegerLiteral) {
								LongIntegerLiteral literal = (LongIntegerLiteral) object.getValue().value();

								samples.setValue(literal.longValue());
							}
							// Tested after every size scan, so a negative literal such as -5 fails
							// here with the offending term in the message.
							if (samples.longValue() < 0) {
								throw new MalformedQuery(String.format("Invalid value as a size %s, " +
																		"should be non-negative long integer",
																		object));
							}
						} else if (predicate.startsWith(PARAM_TOTAL_EST)) {
							if (object.isConstant() && !object.getValue().isError() &&
								object.getValue().value() instanceof LongIntegerLiteral) {
								LongIntegerLiteral literal = (LongIntegerLiteral) object.getValue().value();

								totalSizeEst.setValue(literal.longValue());
							}
						} else if (predicate.startsWith(PARAM_MODE)) {
							if (object.isConstant() && !object.getValue().isError()) {
								if (object.getValue().value() instanceof StringLiteral) {
									StringLiteral literal = (StringLiteral) object.getValue().value();

									// Replaces rather than appends, so when the option repeats the
									// last mode scan visited wins.
									mode.replace(0, mode.length(), literal.label());
								}
							}
						} else if (predicate.startsWith(PARAM_RATIO)) {
							if (object.isConstant() && !object.getValue().isError()) {
								if (object.getValue().value() instanceof DoubleLiteral) {
									DoubleLiteral literal = (DoubleLiteral) object.getValue().value();

									pSSTSample.setValue(literal.doubleValue());
								}
							}
							// Checked against the current value, so a non-double object leaves the
							// previous ratio and still passes; a literal 1.5 fails here.
							if (pSSTSample.getValue() < 0 || pSSTSample.getValue() > 1.0) {
								throw new MalformedQuery(String.format("Invalid value as ratio %s, " +
													"should be in [0.0, 1.0]", object));
							}
						} else {
							// A constant predicate that is none of the options makes this scan the
							// pattern to sample.
							if (didSetSPOC) {
								throw new MalformedQuery("There can be only one triple pattern " +
															"to sample from");
							}
							mQueryTermX = theScan.getSubject();
							mQueryTermY = theScan.getPredicate();
							mQueryTermZ = theScan.getObject();
							mQueryTermCtx = theScan.getContext();
							mTripleScanNode = theScan;
							didSetSPOC = true;
						}
					} else {
						if (didSetSPOC) {
							throw new MalformedQuery("There can be only one triple pattern " +
														"to sample from");
						}
						mQueryTermX = theScan.getSubject();
						mQueryTermY = theScan.getPredicate();
						mQueryTermZ = theScan.getObject();
						mQueryTermCtx = theScan.getContext();
						mTripleScanNode = theScan;
						didSetSPOC = true;
					}
				}
			});

			// Still null after the walk means every scan was an option and nothing is left to
			// sample.
			if (mQueryTermX == null) {
				throw new MalformedQuery("No triple pattern found in sampling service");
			}

			mMaxSamples = samples.getValue();
			if (mMaxSamples < 0) {
				throw new MalformedQuery("Invalid size of the sample");
			}
			mTotalSizeEst = totalSizeEst.getValue();
			if (mode.length() > 0) {
				try {
					// Upper-cases the label so "random" matches SampleMode.RANDOM; an unknown name
					// turns the IllegalArgumentException into MalformedQuery.
					mMode = SampleMode.valueOf(mode.toString().toUpperCase());
				} catch (IllegalArgumentException illArgE) {
					throw new MalformedQuery(String.format("Invalid value for the sample mode: %s", mode));
				}
			} else {
				mMode = SampleMode.RANDOM;
			}
			mFileRatio = pSSTSample.getValue();
			LOGGER.trace("Creating sampling node mode: {} samples: {}",
										mMode.toString(), mMaxSamples);
		}

		@Override
		public Cardinality estimateCardinality(ConnectableConnection theConn, Options theOptions) {
			// Reports the requested sample size as the row count, without consulting the data.
			return Cardinality.of(mMaxSamples, Accuracy.MOSTLY_ACCURATE);
		}

		@Override
		public String explain(PlanVarInfo theVarInfo, QueryTermRenderer theRenderer) {
			ExplainRenderer aRenderer = new ExplainRenderer(false);
			aRenderer.setNamespaces(getNamespaces());
			String term = aRenderer.renderNode(mTripleScanNode, theVarInfo);
			// Locale.US keeps '.' as the decimal separator; the substring drops the last character
			// of the rendered scan, giving e.g. Sample(<pattern>, 1000, RANDOM, 0.50).
			return String.format(Locale.US, "Sample(%s, %d, %s, %.2f)",
									term.substring(0, term.length() - 1), 
									mMaxSamples, mMode.toString(), mFileRatio);
		}

		@SuppressWarnings("resource")
		@Override
		protected SolutionIterator<Solution> evaluateBatch(ExecutionContext theContext, PlanVarInfo theVarInfo) {

			// Resolves the graphs the pattern may read from its scope and context; used both to
			// choose index orders and to restrict the sampler.
			QuadContexts aTranslatedActiveGraph = PlanUtil.getActiveGraph(mTripleScanNode.getScope(),
					mTripleScanNode.getContext(), theContext.getCachedActiveGraph(), theContext.getMappings());
			IndexReader reader = theContext.getReader();
			final Set<IndexOrder> orders = new HashSet<>();
			for (IndexOrder o : reader.getOrders()) {
				// TODO check this more closely -- I think we are just excluding quad+
				if (o.isTernary() && (!o.isContextLast() || aTranslatedActiveGraph.isWildcard())) {
					orders.add(o);
				}
			}

			// Create only one iterator
			ScopedDataset dataset = new ScopedDataset(theContext.getCachedActiveGraph().getQueryDataset(), mTripleScanNode.getScope());
			IntObjectMap<List<IndexOrder>> aSortToOrders = PlanUtil.getPossibleSortType(orders, mQueryTermX, mQueryTermY, mQueryTermZ, mQueryTermCtx, dataset, reader.hasSingleContext(), theVarInfo);
			TernaryIndex tern = null;

			for (IntObjectCursor<List<IndexOrder>> list : aSortToOrders) {
				// The break leaves only this inner loop, so tern ends as the first order listed
				// under the last sort-type entry the map iteration visits.
				for (IndexOrder order : list.value) {
					tern = theContext.getReader().getTernaryIndex(order);
					break;
				}
			}
			if (tern == null) {
				throw new MalformedQuery("Found no valid index order for sampling");
			}

			// We need a native ternary index for sampling. Bail if non-existent
			if (!(tern instanceof NativeTernaryIndex)) {
				throw new UnsupportedOperationException("The storage backend does not support sampling.");
			}

			long totalEst = mTotalSizeEst;
			// With no user estimate, statistics are used only if the estimate is known, at least
			// PROBABLY_ACCURATE and above 1; otherwise totalEst stays 0 when passed to the
			// sampler.
			if (totalEst == 0L) {
				TriplePatternStatistics aStats = reader.getStatistics().getTriplePatternStatistics();
				Cardinality c = aStats.estimate(reader, mQueryTermX, mQueryTermY, mQueryTermZ, aTranslatedActiveGraph, theContext.getMonitor());
	
				if (c.isKnown() &&
					c.accuracy().isAtLeastAsAccurateAs(Accuracy.PROBABLY_ACCURATE) &&
					c.value() > 1.0) {
					totalEst = (long) c.value();
					LOGGER.trace("Using triple pattern estimate: {}", c);
				}
			} else {
				LOGGER.trace("Using user-provided triple pattern estimate: {}", totalEst);
			}

			final SkippingIterator<Quad> skipping = IteratorBuilder.createSampling(reader, tern.order(), theContext.getMonitor())
																	.samples(mMaxSamples)
																	.estimatedTotal(totalEst)
																	.mode(mMode)
																	.ratio(mFileRatio)
																	.first(mQueryTermX.getIndex())
																	.second(mQueryTermY.getIndex())
																	.third(mQueryTermZ.getIndex())
																	.contexts(aTranslatedActiveGraph)
																	.iterator();

			// One Solution over the pattern's variables is created here and reused for every row.
			final Solution solution = theContext.getSolutionFactory().variables(mTripleScanNode.getAllVars()).newSolution();

			return new SolutionIterator<Solution>(){

				@Override
				public SortType getSortType() {
					return SortType.UNSORTED;
				}

				@Override
				public void close() throws RuntimeException {
					skipping.close();
				}

				@Override
				public Solution next() {
					// Constant terms are skipped below, so only variable positions of the pattern
					// get bound.
					final Quad q = skipping.next();

					if (mQueryTermX.isVariable()) {
						solution.set(mQueryTermX.getName(), q.getX());
					}

					if (mQueryTermY.isVariable()) {
						solution.set(mQueryTermY.getName(), q.getY());
					}

					if (mQueryTermZ.isVariable()) {
						solution.set(mQueryTermZ.getName(), q.getZ());
					}

					// Context term may be null, so it is checked before asking whether it is a
					// variable.
					if (mQueryTermCtx != null && mQueryTermCtx.isVariable()) {
						solution.set(mQueryTermCtx.getName(), q.getContext());
					}

					// Returns the same object each call, overwritten in place; callers must copy
					// it before calling next() again if they keep it.
					return solution;
				}

				@Override
				public boolean hasNext() {
					return skipping.hasNext();
				}
				
			};
		}	

		@Override
		public PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder toBuilder() {
			// Only the service term and body are carried over; options are re-parsed from the body
			// when the builder builds.
			return new SamplingServiceQueryBuilder().serviceTerm(serviceTerm())
													.body(body());
		}
	}
	
	private static class SamplingServiceQueryBuilder extends PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder {

		@Override
		public SamplingServiceQuery build() {
			// Rebuilding through the constructor re-walks the body, so all option checks run again
			// on the new body.
			return new SamplingServiceQuery( (IRI) mServiceTerm.getValue().value(), mBody);
		}
		
	}

}
