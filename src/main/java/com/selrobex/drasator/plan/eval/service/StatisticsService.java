/*
 * Exposes the index's selectivity statistics as a service that yields subject/predicate/object
 * rows bound to three variables the caller chooses in the service body. StatisticsServiceQuery
 * reads and validates its parameters in the constructor through StatisticsServiceValidator.
 * evaluate then joins three lazily built row streams: characteristic sets, per-property
 * statistics, and frequent rdf:type classes with their predicates. The property and
 * characteristic-set serializers each reuse one growing buffer of Solution objects and hand out
 * sublist views of it, so a row must be consumed before the stream advances. estimateCardinality
 * adds up the same per-item row counts that size those buffers.
 */
package com.selrobex.drasator.plan.eval.service;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Pair;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.disk.compression.BinaryTransformer;
import com.selrobex.drasator.index.disk.compression.BinaryTransformers;
import com.selrobex.drasator.index.statistics.AbstractCharacteristicSetStatistics;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.index.statistics.ChainStatistics;
import com.selrobex.drasator.index.statistics.CharacteristicSet;
import com.selrobex.drasator.index.statistics.CharacteristicSets;
import com.selrobex.drasator.index.statistics.ObjectJoinCardinality;
import com.selrobex.drasator.index.statistics.PropertyStatistics;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.index.statistics.SinglePropertyStatistics;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.util.QueryTermRenderer;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.RDFS;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.UnaryOperator;

import org.apache.commons.lang3.mutable.MutableInt;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterators;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.MinMaxPriorityQueue;
import shadow.com.google.common.google.common.primitives.Longs;

public class StatisticsService extends SingleQueryService<StatisticsService.StatisticsServiceQuery> {
	/**
	 * Namespace for the statistics vocabulary emitted in rows; RDF_NS below holds the three
	 * parameter names that choose the output variables.
	 */
	public static final String NS = "tag:drasator:api:statistics:";

	public static final String RDF_NS = "tag:drasator:api:rdf:";

	/**
	 * The only predicate canEvaluate accepts.
	 */
	public static final IRI SERVICE_IRI = Values.iri("tag:drasator:api:", "statistics");

	public static final IRI SUBJECT = Values.iri(RDF_NS, "subject");

	public static final IRI PREDICATE = Values.iri(RDF_NS, "predicate");

	public static final IRI OBJECT = Values.iri(RDF_NS, "object");

	public static final IRI SSG_CLASS = Values.iri(NS, "SubjectStarStatistics");

	public static final IRI PREDICATE_CLASS = Values.iri(NS, "PredicateStatistics");

	public static final IRI NAME_PREDICATE = Values.iri(NS, "name");

	public static final IRI COUNT_PREDICATE = Values.iri(NS, "count");

	public static final IRI IN_DEGREE_PREDICATE = Values.iri(NS, "in-degree");

	public static final IRI OUT_DEGREE_PREDICATE = Values.iri(NS, "out-degree");

	public static final IRI DOMAIN_PREDICATE = Values.iri(NS, "domain");

	public static final IRI RANGE_PREDICATE = Values.iri(NS, "range");

	/**
	 * Range-type objects are built from this by toIri, which appends the lower-cased enum name.
	 */
	public static final IRI RANGE_TYPE_PREDICATE = Values.iri(NS, "range:type");

	public static final IRI CHAIN_PREDICATE = Values.iri(NS, "chains");

	public static final IRI INVERTED_PREDICATE = Values.iri(NS, "inverted");

	/**
	 * Optional parameter capping how many classes getFrequentTypes keeps; the default is
	 * MAX_TYPES.
	 */
	public static final IRI TYPES_LIMIT = Values.iri(NS, "types:limit");

	/**
	 * Optional parameter giving the least instance count a class needs to be reported; the default
	 * is MIN_INSTANCES.
	 */
	public static final IRI TYPES_MIN_INSTANCES = Values.iri(NS, "types:instances:min");

	@Override
	public boolean canEvaluate(IRI pPredicate) {
		return SERVICE_IRI.equals(pPredicate);
	}

	@Override
	public StatisticsServiceQuery createQuery(IRI pPredicate, PlanNode pBody, ExecutionContext execCxt) {
		return new StatisticsServiceQuery(pBody);
	}

	/**
	 * One statistics request: the three variable IDs it binds plus the two type limits, all fixed
	 * at construction from the body's parameter triples.
	 */
	static class StatisticsServiceQuery extends PlanNodeBodyServiceQuery {
		private final int mSubject;
		private final int mPredicate;
		private final int mObject;

		private static final int MAX_TYPES = 100;

		private static final int MIN_INSTANCES = 1000;

		private final int mMaxTypes;
		private final int mMinInstances;

		/**
		 * Parsing runs here, so toBuilder's build also re-reads and re-validates the body.
		 */
		public StatisticsServiceQuery(PlanNode pBody) {
			super(SERVICE_IRI, pBody);

			// parse parameters
			final Map<QueryTerm, ServiceParameters> subjToParams = ServiceParameterUtils.build(pBody);
			// All parameters must hang off one subject term; zero or several subjects raise
			// IllegalArgumentException.
			Preconditions.checkArgument(subjToParams.size() == 1, "Parameters must correspond to a single subject");
			final ServiceParameters params = subjToParams.values().iterator().next();

			// validate parameters
			new StatisticsServiceValidator(params).validate();

			// validate has already required these three as single variables, so get() finds a
			// value here.
			mSubject = params.first(SUBJECT).get().getName();
			mPredicate = params.first(PREDICATE).get().getName();
			mObject = params.first(OBJECT).get().getName();

			final QueryTerm maxTypes = params.first(TYPES_LIMIT).orElse(null);
			final QueryTerm minInstances = params.first(TYPES_MIN_INSTANCES).orElse(null);

			// A constant literal parameter gives its int value; in any other case the default
			// constant is used.
			mMaxTypes = Expressions.isConstant(maxTypes) ? Literal.intValue((Literal) maxTypes.getValue().value()) : MAX_TYPES;
			mMinInstances = Expressions.isConstant(minInstances) ? Literal.intValue((Literal) minInstances.getValue().value()) : MIN_INSTANCES;
		}

		@Override
		public String explain(PlanVarInfo pVarInfo, QueryTermRenderer pRenderer) {
			return String.format("Statistics(subject=%s, predicate=%s, object=%s)", pRenderer.render(mSubject), pRenderer.render(mPredicate), pRenderer.render(mObject));
		}

		@Override
		public Cardinality estimateCardinality(ConnectableConnection pConn, Options pHints) {
			// orElseThrow fails if the connection cannot be viewed as an IndexConnection.
			final SelectivityStatistics statistics = pConn.as(IndexConnection.class).orElseThrow().getReader().getStatistics();

			// Rows are estimated as 2+3n per characteristic set with n predicates, plus
			// getPredicateTripleSize per property, plus 12 per allowed type; for example, one set
			// of 3 predicates, one property with 2 chains and 1 object join, and mMaxTypes 100
			// give 11+20+1200=1231.
			final long size = ((AbstractCharacteristicSetStatistics<?, ?>) statistics).getCharacteristicSets().getTrie()
					.values()
					.stream()
					.mapToLong(cs -> getSSGTripleSize(cs.signature().size()))
					.sum() +
			                  Streams.stream(statistics.getPropertyStatistics().iterator())
					                  .map(Map.Entry::getValue)
					                  .mapToLong(this::getPredicateTripleSize)
					                  .sum() +
			                  (long) mMaxTypes * getTypeApproximateTripleSize();

			return Cardinality.of(size);
		}

		@Override
		public SolutionIterator<?> evaluate(ExecutionContext execCxt, Operator pArg, PlanVarInfo pVarInfo) throws OperatorException {
			// The service reads only the index and takes no input rows.
			Preconditions.checkArgument(pArg == null, "Child operators are not supported");

			// The cast requires characteristic-set-based statistics, as in estimateCardinality.
			final AbstractCharacteristicSetStatistics<?, ?> stats = (AbstractCharacteristicSetStatistics<?, ?>) execCxt.getReader().getStatistics();

			final Iterator<Solution> props = serializeProperties(execCxt, stats.getPropertyStatistics());
			// getFrequentTypes runs eagerly here and scans all local rdf:type assertions before
			// any row is returned; the other two streams are lazy.
			final Iterator<Solution> typeProps = serializeTypesWithProperties(execCxt, getFrequentTypes(execCxt), stats.getCharacteristicSets());
			final Iterator<Solution> ssg = serializeCharacteristicSets(execCxt, stats.getCharacteristicSets());

			// Rows come as characteristic sets first, then properties, then types; the close
			// action does nothing since the iterators hold no resources.
			return SolutionIterator.of(Iterators.concat(ssg, Iterators.concat(props, typeProps)), SortType.UNSORTED, () -> {
			});
		}

		/**
		 * Each pair is (type ID, instance count) as returned by getFrequentTypes.
		 */
		private Iterator<Solution> serializeTypesWithProperties(ExecutionContext execCxt, Collection<Pair<Long, Long>> types, CharacteristicSets<? extends CharacteristicSet> characteristicSets) {
			long rdfType = execCxt.getMappings().getID(RDF.TYPE);
			return types.stream()
			            .flatMap(type -> serializeTypeProperties(execCxt, type.first, type.second, rdfType, characteristicSets).stream())
			            .iterator();
		}

		/**
		 * Chooses, among characteristic sets whose signature includes rdf:type, the one with the
		 * largest signature whose objectCount for this type reaches a tenth of its instances, at
		 * least 1. With 5000 instances the bar is 500; on equal signature sizes the first set
		 * found is kept because the comparison is strict.
		 */
		private List<Solution> serializeTypeProperties(ExecutionContext execCxt, long type, long instances, long rdfType, CharacteristicSets<? extends CharacteristicSet> characteristicSets) {
			final SolutionFactory<?> factory = execCxt.getSolutionFactory().variables(Set.of(mSubject, mPredicate, mObject));
			CharacteristicSet maxSet = null;
			for (CharacteristicSet cs : characteristicSets.getTrie().getAllMatchingValues(new long[] { rdfType })) {
				long typeCount = cs.objectCount(type, 0);
				if (typeCount >= Math.max(1, instances / 10) && (maxSet == null || cs.signature().size() > maxSet.signature().size())) {
					maxSet = cs;
				}
			}

			// Without a qualifying set the class gets no rows at all, not even its declaration.
			if (maxSet == null) {
				return Collections.emptyList();
			}

			MappingDictionary mappings = execCxt.getMappings();
			// Unlike the other serializers, this builds fresh solutions per class instead of
			// reusing a buffer.
			List<Solution> typeSolutions = new ArrayList<>(maxSet.signature().size());

			// The object values are used as dictionary IDs, so these IRIs and literals are added
			// to the mappings first.
			long pID = mappings.add(PREDICATE);
			// First row declares the class as rdfs:Class.
			Solution declaration = factory.newSolution();
			declaration.set(mSubject, type);
			declaration.set(mPredicate, rdfType);
			declaration.set(mObject, mappings.add(RDFS.CLASS));
			typeSolutions.add(declaration);

			// Second row carries the instance count from the property statistics.
			Solution count = factory.newSolution();
			count.set(mSubject, type);
			count.set(mPredicate, mappings.add(COUNT_PREDICATE));
			count.set(mObject, mappings.add(Values.literal(instances, Datatype.INTEGER)));
			typeSolutions.add(count);

			// One row per predicate of the chosen set, linking the class to it through the
			// PREDICATE IRI.
			for (long predicate : maxSet.signature().getKeys()) {
				// rdf:type is in every chosen signature and is already covered by the declaration
				// row.
				if (predicate == rdfType) {
					continue;
				}

				Solution next = factory.newSolution();
				next.set(mSubject, type);
				next.set(mPredicate, pID);
				next.set(mObject, predicate);
				typeSolutions.add(next);
			}

			return typeSolutions;
		}

		/**
		 * Returns at most mMaxTypes (type, instances) pairs with instances at least mMinInstances.
		 * The queue's comparator is reversed, so once full it evicts the pair with the fewest
		 * instances. The returned queue iterates in no guaranteed order.
		 */
		private Collection<Pair<Long, Long>> getFrequentTypes(ExecutionContext execCxt) {

			final MappingDictionary mappings = execCxt.getMappings();
			SinglePropertyStatistics typeStats = execCxt.getReader().getStatistics().getPropertyStatistics().forProperty(mappings.getID(RDF.TYPE));

			// No rdf:type triples means nothing to scan.
			if (typeStats.getSize() < 1) {
				return Collections.emptyList();
			}

			// Decodes each PO_NOC tuple; getY yields the object, which is the class ID here.
			BinaryTransformer transformer = BinaryTransformers.getTransformer(IndexOrder.PO_NOC);

			Comparator<Pair<Long, Long>> byFrequency = (t1, t2) -> Longs.compare(t2.second, t1.second);
			Queue<Pair<Long, Long>> types = MinMaxPriorityQueue.orderedBy(byFrequency).maximumSize(mMaxTypes).create();

			// Fixes the first key to rdf:type in local contexts without counts; try-with-resources
			// closes the index iterator even if a callback throws.
			try (CloseableIterator<BinaryCount> assertions = IteratorBuilder.create(execCxt.getReader(), IndexOrder.PO_NOC, IteratorBuilder.CountsRequired.No, execCxt.getMonitor())
			                                                                .first(mappings.getID(RDF.TYPE)).contexts(QuadContexts.LOCAL)
			                                                                .iterator()) {
				assertions.forEachRemaining(tuple -> {
					long type = transformer.getY(tuple);
					// The instance count comes from the property statistics, not from the tuples
					// seen in the scan.
					long instances = typeStats.getObjectCount(type);
					if (instances >= mMinInstances) {
						types.add(Pair.create(type, instances));
					}
				});
			}

			return types;
		}

		/**
		 * One buffer serves every property; each flatMap step overwrites its leading rows.
		 */
		private Iterator<Solution> serializeProperties(ExecutionContext execCxt, final PropertyStatistics ps) {
			List<Solution> solutions = Lists.newArrayList();
			final SolutionFactory<?> factory = execCxt.getSolutionFactory().variables(ImmutableSet.of(mSubject, mPredicate, mObject));
			return Streams.stream(ps.iterator())
			              .flatMap(entry -> serializePropertyStatistics(entry.getKey(), entry.getValue(), execCxt, factory, solutions).stream())
			              .iterator();
		}

		/**
		 * Upper bound of rows for one property: 8 fixed rows plus 4 per chain and 4 per object
		 * join; 2 chains and 3 joins give 8+20=28.
		 */
		private int getPredicateTripleSize(SinglePropertyStatistics ps) {
			ChainStatistics chains = ps.getChainStatistics();
			ObjectJoinCardinality ooJoins = ps.getObjectJoinStatistics();
			return 8 + ((chains.getComposingProperties().length + ooJoins.size()) * 4);
		}

		/**
		 * Fixed per-class row allowance used only by estimateCardinality.
		 */
		private int getTypeApproximateTripleSize() {
			return 4 * 3;
		}

		/**
		 * Fills the shared buffer from position 0 and returns a view of the rows it wrote. index
		 * is a MutableInt so the forEach lambda below can advance it.
		 */
		private List<Solution> serializePropertyStatistics(long predicate, SinglePropertyStatistics ps, ExecutionContext execCxt, SolutionFactory<?> factory,
		                                                   List<Solution> solutions) {
			final MappingDictionary mappings = execCxt.getMappings();
			final ChainStatistics chains = ps.getChainStatistics();
			final ObjectJoinCardinality ooJoins = ps.getObjectJoinStatistics();

			int size = getPredicateTripleSize(ps);
			MutableInt index = new MutableInt(0);
			// A fresh blank node per property acts as the subject of its rows.
			final Resource bnode = Values.bnode();

			// Grows the buffer to the upper bound and never shrinks it, so every get below is
			// within range.
			ensureCapacity(solutions, size, factory);

			encode(solutions.get(index.getAndIncrement()), mappings, bnode, RDF.TYPE, PREDICATE_CLASS);
			encode(solutions.get(index.getAndIncrement()), mappings, bnode, PREDICATE, predicate);
			encode(solutions.get(index.getAndIncrement()), mappings, bnode, COUNT_PREDICATE, Values.literal(ps.getSize()));
			encode(solutions.get(index.getAndIncrement()), mappings, bnode, IN_DEGREE_PREDICATE, Values.literal(ps.getAverageInDegree()));
			encode(solutions.get(index.getAndIncrement()), mappings, bnode, OUT_DEGREE_PREDICATE, Values.literal(ps.getAverageOutDegree()));
			encode(solutions.get(index.getAndIncrement()), mappings, bnode, DOMAIN_PREDICATE, Values.literal(ps.getDomainSize()));
			encode(solutions.get(index.getAndIncrement()), mappings, bnode, RANGE_PREDICATE, Values.literal(ps.getRangeSize()));

			PropertyStatistics.RangeType rType = ps.getRangeType();
			// The range-type row is written only when a type is known, which is why the fixed
			// count of 8 is an upper bound.
			if (rType != null) {
				encode(solutions.get(index.getAndIncrement()), mappings, bnode, RANGE_TYPE_PREDICATE, toIri(ps.getRangeType()));
			}

			// Each chain gets its own blank node with four rows, marked inverted false.
			for (long rhs : chains.getComposingProperties()) {
				final Resource chainRes = Values.bnode();
				encode(solutions.get(index.getAndIncrement()), mappings, bnode, CHAIN_PREDICATE, chainRes);
				encode(solutions.get(index.getAndIncrement()), mappings, chainRes, PREDICATE, rhs);
				encode(solutions.get(index.getAndIncrement()), mappings, chainRes, COUNT_PREDICATE, Values.literal(chains.countCompositions(rhs, 0, -1)));
				encode(solutions.get(index.getAndIncrement()), mappings, chainRes, INVERTED_PREDICATE, Values.literal(false));
			}

			// Object joins use the same four-row chain shape, marked inverted true.
			ooJoins.forEach((rhs, count) -> {
				final Resource invChainRes = Values.bnode();
				encode(solutions.get(index.getAndIncrement()), mappings, bnode, CHAIN_PREDICATE, invChainRes);
				encode(solutions.get(index.getAndIncrement()), mappings, invChainRes, PREDICATE, rhs);
				encode(solutions.get(index.getAndIncrement()), mappings, invChainRes, COUNT_PREDICATE, Values.literal(count));
				encode(solutions.get(index.getAndIncrement()), mappings, invChainRes, INVERTED_PREDICATE, Values.literal(true));
			});

			// The returned view covers exactly the rows written above, not the whole buffer,
			// which may be larger from an earlier property.
			return solutions.subList(0, index.intValue());
		}

		/**
		 * Builds the range-type IRI, for example NS followed by range:type: and the enum name in
		 * lower case.
		 */
		private IRI toIri(PropertyStatistics.RangeType theRangeType) {
			return Values.iri(NS, "range:type:" + theRangeType.name().toLowerCase());
		}

		private Solution createSolution(final SolutionFactory<?> factory) {
			return factory.newSolution();
		}

		/**
		 * Same buffer reuse as serializeProperties, one view per characteristic set.
		 */
		private Iterator<Solution> serializeCharacteristicSets(ExecutionContext execCxt, final CharacteristicSets<?> cs) {
			List<Solution> solutions = Lists.newArrayList();
			final SolutionFactory<?> factory = execCxt.getSolutionFactory().variables(ImmutableSet.of(mSubject, mPredicate, mObject));
			return cs.getTrie()
			         .values()
			         .stream()
			         .flatMap(
					         cSet -> serializeCharacteristicSet(cSet, execCxt, factory, solutions).stream())
			         .iterator();
		}

		/**
		 * Exact row count for one set: two rows for the set, three per predicate; 4 predicates
		 * give 14.
		 */
		private int getSSGTripleSize(int signatureSize) {
			return 2 + // type + count
			       3 * // pred, pred name and pred count
			       signatureSize;
		}

		/**
		 * The set gets a blank node typed SSG_CLASS with its distinct-subject count, and each
		 * predicate gets a child blank node holding its name and count.
		 */
		private List<Solution> serializeCharacteristicSet(CharacteristicSet cSet, ExecutionContext execCxt, SolutionFactory<?> factory, List<Solution> solutions) {
			int size = getSSGTripleSize(cSet.signature().size());
			final Resource cs = Values.bnode();
			final MappingDictionary mappings = execCxt.getMappings();

			int index = 0;

			ensureCapacity(solutions, size, factory);

			encode(solutions.get(index++), mappings, cs, RDF.TYPE, SSG_CLASS);
			encode(solutions.get(index++), mappings, cs, COUNT_PREDICATE, Values.literal(cSet.distinctSubjects()));

			for (long predicate : cSet.signature().getKeys()) {
				Resource p = Values.bnode();

				encode(solutions.get(index++), mappings, cs, PREDICATE, p);
				encode(solutions.get(index++), mappings, p, NAME_PREDICATE, predicate);
				encode(solutions.get(index++), mappings, p, COUNT_PREDICATE, Values.literal(cSet.propertyCount(predicate)));
			}

			// Every row up to size is always written here, so size bounds the view exactly.
			return solutions.subList(0, size);
		}

		/**
		 * Adds new solutions only past the current length; existing ones are kept for reuse.
		 */
		private void ensureCapacity(List<Solution> solutions, int size, final SolutionFactory<?> factory) {
			for (int i = solutions.size(); i < size; i++) {
				solutions.add(createSolution(factory));
			}
		}

		/**
		 * Binds all three variables by value, converting them through the mappings.
		 */
		private void encode(Solution soln, MappingDictionary mappings, Resource subject, IRI predicate, Value object) {
			soln.setValue(mSubject, subject, mappings);
			soln.setValue(mPredicate, predicate, mappings);
			soln.setValue(mObject, object, mappings);
		}

		/**
		 * The object is already a dictionary ID and is set directly.
		 */
		private void encode(Solution soln, MappingDictionary mappings, Resource subject, IRI predicate, long object) {
			soln.setValue(mSubject, subject, mappings);
			soln.setValue(mPredicate, predicate, mappings);
			soln.set(mObject, object);
		}

		/**
		 * The builder keeps only the body, so build re-runs the constructor's parsing and
		 * validation on it.
		 */
		@Override
		public PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder toBuilder() {
			return new PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder() {
				@Override
				public PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder replaceConstants(MappingDictionary dict,
				                                                                                 UnaryOperator<Constant> mapping,
				                                                                                 boolean validationNeeded) {
					// Only accepts calls that turn validation off, and replaces constants in the
					// body with validation off.
					Preconditions.checkArgument(!validationNeeded);
					return new CanonicalizedPlanNodeBodyServiceQueryBuilder(this)
							.body(replaceBodyConstants(dict, mapping, false));
				}

				@Override
				public PlanNodeBodyServiceQuery build() {
					return new StatisticsServiceQuery(mBody);
				}
			}.body(body());
		}
	}

	/**
	 * Requires subject, predicate and object, each as a single variable, and allows each type
	 * limit as a single integer.
	 */
	private static class StatisticsServiceValidator extends Validator {

		StatisticsServiceValidator(ServiceParameters theParameters) {
			super(theParameters);
		}

		@Override
		public void validate() {
			mandatory(SUBJECT, this::singleVariable);
			mandatory(PREDICATE, this::singleVariable);
			mandatory(OBJECT, this::singleVariable);

			optional(TYPES_LIMIT, this::singleInteger);
			optional(TYPES_MIN_INSTANCES, this::singleInteger);
		}
	}
}
