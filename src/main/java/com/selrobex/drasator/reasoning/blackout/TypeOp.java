/*
 * Answers rdf:type patterns with inferred types by choosing a reasoner for each incoming solution,
 * based on the operator's term type and on whether the subject and type are already bound. Each
 * reasoner yields arrays of subject id, type id and optionally a context id, and getSolutions
 * turns these into solutions that extend the child's solution. Membership is tested by running a
 * scan of subject, rdf:type, type through the child context built in the constructor, so every
 * derived scan shares this operator's memory tracker. Class structure comes from the knowledge
 * base's class hierarchy. Direct types are found either by pruning superclasses from a full type
 * list or by a top-down walk of the hierarchy.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.carrotsearch.hppc.LongScatterSet;
import com.carrotsearch.hppc.LongSet;
import com.clarkparsia.blackout.TermType;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.hierarchy.HierarchyNode;
import com.clarkparsia.pellet.rdf.RDFTerm;
import com.clarkparsia.pellet.stark.StarkRDFFactory;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.base.Pair;
import com.selrobex.common.base.Streams;
import com.selrobex.common.cancellation.DummyCancellationPoint;
import com.selrobex.common.collect.LongIterators;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingLongIterator;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.UnaryCounts;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScopedDataset;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.cache.CachedActiveGraph;
import com.selrobex.drasator.plan.eval.ExecutablePlan;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.ExecutionException;
import com.selrobex.drasator.plan.eval.SingleTrackerExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.operator.impl.AbstractUnaryOperator;
import com.selrobex.drasator.plan.eval.operator.impl.Solutions;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.drasator.stark.IRI;
import com.drasator.stark.OWL;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;

import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.LongPredicate;
import java.util.stream.Collectors;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import shadow.com.google.common.google.common.collect.FluentIterable;
import shadow.com.google.common.google.common.collect.HashMultimap;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Multimap;
import shadow.com.google.common.google.common.collect.Queues;
import shadow.com.google.inject.google.inject.Inject;

/**
 * Top level operator for dispatching to the appropriate implementations of the type operator.
 */
class TypeOp extends AbstractReasoningOperator {
	static final IRI DIRECT_TYPE = StarkRDFFactory.INSTANCE.getPredicate(RDFTerm.SPARQL_directType);

	private final boolean mDirect;
	/**
	 * Predicate of every scan built by getTypeSolutions, paired with its vocabulary id.
	 */
	private final Constant mRDFType = Expressions.constant(RDF.TYPE, getVocabularyId(RDF.TYPE));
	/**
	 * Node ids that the IRI filter leaves out when all individuals of the active graph are
	 * enumerated.
	 */
	private final LongSet mNonIndividuals;
	/**
	 * Used by getTypeSolutions for all derived scans.
	 */
	private final ExecutionContext mOpContext;


	@Inject
	protected TypeOp(boolean isDirect, KnowledgeBase theKB, BlackoutReasonerState theState, ExecutionContext theExecutionContext, List<QueryTerm> theTerms,
	                 QueryTerm theContextVar, ScopedDataset theScopedAG, Operator theArg, SortType theSortType, TermType theOpType, LongSet theNonIndividuals) {
		super(theKB, theState, theExecutionContext, theTerms, theContextVar, theScopedAG, theArg, theSortType, theOpType);

		mDirect = isDirect;
		mNonIndividuals =  theNonIndividuals;
		// when going to execute the derived scan, we want to register it directly under us for memory tracking
		// create a single tracker execution context for executing child plans of this operator
		mOpContext = SingleTrackerExecutionContext.create(theExecutionContext, theExecutionContext.registerMemoryTracker(this));
	}

	@Override
	public AbstractUnaryOperator copyForArgument(Operator theArg) {
		// Rebuilds the operator around a new argument with the same flags, context, dataset and
		// excluded ids, passing mSubject, mPredicate and mObject back in that order as the term
		// list.
		return new TypeOp(mDirect, mKB, mReasonerState, mExecutionContext, Arrays.asList(mSubject, mPredicate, mObject), mContext, mActiveGraph, theArg, mSortType, mOpType, mNonIndividuals);
	}

	/**
	 * An index of 0 means the term is unbound, and the query term itself is passed on; a non-zero
	 * index is wrapped as a constant with its dictionary value. For TYPE_ASSERTION and
	 * DIRECT_TYPE_ASSERTION the binding picks the reasoner. If subject and type are both 0, direct
	 * mode walks the hierarchy for every individual and non-direct mode scans all classes. A bound
	 * subject with an unbound type always walks the hierarchy for that individual. The casts rely
	 * on a zero subject index coming from a Variable.
	 */
	private Stream<long[]> getTypeInferences(long theSubjectIndex, long theTypeIndex) {
		QueryTerm aSubject = theSubjectIndex != 0L ? Expressions.constant(getMappings().getValue(theSubjectIndex), theSubjectIndex) : mSubject;
		QueryTerm aType = theTypeIndex != 0L ? Expressions.constant(getMappings().getValue(theTypeIndex), theTypeIndex) : mObject;

		Stream<long[]> aSubjectTypes;

		switch (mOpType) {
			case PROPERTY_TYPE_ASSERTION:
				aSubjectTypes = new NaivePropertyTypeReasoner(aSubject, aType).getTypeInferences();
				break;
			case CLASS_TYPE_ASSERTION:
				aSubjectTypes = new NaiveClassTypeReasoner(aSubject, aType).getTypeInferences();
				break;
			case TYPE_ASSERTION:
			case DIRECT_TYPE_ASSERTION:
				if (theTypeIndex != 0L) {
					if (theSubjectIndex == 0L) {
						aSubjectTypes = new UnboundIndividualBoundTypeReasoner((Variable) aSubject, (Constant) aType).getTypeInferences();
					}
					else {
						aSubjectTypes = new BoundIndividualBoundTypeReasoner((Constant) aSubject, (Constant) aType).getTypeInferences();
					}

				}
				else {
					if (theSubjectIndex == 0L) {
						if (mDirect) {
							aSubjectTypes = new UnboundIndividualUnboundTypeReasoner().getTypeInferences();
						}
						else {
							aSubjectTypes = new NaiveInstanceTypeReasoner(aSubject, aType).getTypeInferences();
						}
					}
					else {
						aSubjectTypes = new BoundIndividualTypeReasoner((Constant) aSubject).getTypeInferences();
					}
				}
				break;
			default:
				throw new IllegalArgumentException("Invalid use of the type operator: " + mOpType);
		}

		return aSubjectTypes;
	}

	/**
	 * Called once per child solution. The subject is written into the results only when it arrived
	 * unbound (index 0), since a bound subject is already present in the copied child solution.
	 */
	@Override
	protected SolutionIterator<?> getSolutions(final Solution solutionFromChild) throws Exception {
		// use the value if the term is a constant, otherwise use the value in the incoming solution.
		long aSubjectIndex = mSubject.isConstant() ? mSubject.getIndex() :solutionFromChild.get(mSubject.getName());
		long aObjectIndex = mObject.isConstant() ? mObject.getIndex() : solutionFromChild.get(mObject.getName());

		Stream<long[]> aSubjectTypes = getTypeInferences(aSubjectIndex, aObjectIndex);
		Stream<Solution> aSolutions = aSubjectTypes.map(thePair -> typeTripleToSolution(thePair, solutionFromChild, aSubjectIndex == 0L ));

		return SolutionIterator.of(aSolutions);
	}

	private Stream<long[]> pruneIndirectTypes(Stream<long[]> theSubjectTypes) {
		// Collects the whole stream into a map from subject to its types, so that each subject's
		// types are pruned together; the rebuilt arrays hold only subject and type.
		Map<Long, List<Long>> aSubjectTypeMap = theSubjectTypes.collect(Collectors.groupingBy(thePair -> thePair[0], Collectors.mapping(thePair -> thePair[1], Collectors.<Long>toList())));
		return aSubjectTypeMap.entrySet().stream()
						.flatMap(
							theEntry -> {
								Collection<Long> aAllTypes = theEntry.getValue();
								return pruneIndirect(aAllTypes).map(theDirectType -> new long[]{theEntry.getKey(), theDirectType});
							}
						);
	}

	/**
	 * Each row starts as a copy of the incoming solution with its multiplicity. The type variable
	 * is set from element 1 when the object is not constant, and the context variable is set from
	 * element 2 only for three-element rows, so two-element rows keep whatever context was copied
	 * from the child.
	 */
	private Solution typeTripleToSolution(long[] theLongs, Solution theSourceSolution, boolean theSetSubject) {
		Solution aSolution = createNewSolution();
		Solutions.copy(aSolution, theSourceSolution);

		aSolution.setMultiplicity(theSourceSolution.getMultiplicity());

		if (theSetSubject) {
			aSolution.set(mSubject.getName(), theLongs[0]);
		}

		if (!mObject.isConstant()) {
			aSolution.set(mObject.getName(), theLongs[1]);
		}

		if (mContext != null && !mContext.isConstant() && theLongs.length > 2) {
			aSolution.set(mContext.getName(), theLongs[2]);
		}
		return aSolution;
	}

	/**
	 * Keeps only types that are not among the superclasses of another type in the same collection.
	 * For example, with {A, B} and B under A, the supers gathered for B contain A, so only B
	 * survives. A type already found among the gathered supers does not have its own supers looked
	 * up.
	 */
	private Stream<Long> pruneIndirect(Collection<Long> theTypes) throws ExecutionException {
		LongSet aSupers = new LongScatterSet(theTypes.size()*2);
		for ( Long aType : theTypes ) {
			if (aSupers.contains(aType)) {
				continue;
			}
			getProperSuperClasses(aType).forEach(aSupers::add);
		}

		return theTypes.stream().filter(theType -> !aSupers.contains(theType));
	}


	/**
	 * Looks up the class by its IRI string in the knowledge base's hierarchy and maps every class
	 * of every returned super node to its dictionary id, so each equivalent class in a node gives
	 * its own id.
	 */
	private LongStream getProperSuperClasses(long theClass) {
		MappingDictionary aMappings = getExecutionContext().getMappings();
		Value aClassIRI = getMappings().getValue(theClass);
		NamedClass aSubClass = TermFactory.namedClass(aClassIRI.toString());
		return Streams.stream(mKB.getClassHierarchy().getSupers(aSubClass))
		              .flatMap(theNode -> theNode.getElements().stream())
		              .mapToLong(theSuper -> aMappings.getID(Values.iri(theSuper.getName())));
	}


	/**
	 * A constant type that is not an IRI cannot match a class, so no scan is built and an empty
	 * iterator is returned. Otherwise a scan of subject, rdf:type, type and the operator's context
	 * over the query dataset is compiled through mOpContext. Callers close the returned iterator.
	 */
	private SolutionIterator<?> getTypeSolutions(IndexReader theReader, QueryTerm theSubject, QueryTerm theType) {
		if (theType.isConstant() && !(theType.getValue().value() instanceof IRI)) {
			return SolutionIterator.empty();
		}

		PlanNode aScanNode = PlanNodes.scan().subject(theSubject).predicate(mRDFType).object(theType).context(mContext).build();

		ExecutablePlan aExecutable = mOpContext.executable(Plan.create(aScanNode, mActiveGraph.getQueryDataset()), true);

		// The child plan has to report to the same monitor as this operator.
		assert mExecutionContext.getMonitor() == aExecutable.getExecutionContext().getMonitor();
		return aExecutable.executeChild();
	}

	/**
	 * True when the scan finds at least one row; the iterator is closed in either case.
	 */
	private boolean isInstanceOf(Constant theCandidate, Constant theSubject, IndexReader theReader) {
		try (SolutionIterator<?> aSolutions = getTypeSolutions(theReader, theSubject, theCandidate)) {
			return aSolutions.hasNext();
		}
	}

	private long getClassId(MappingDictionary theDictionary, NamedClass theClass) {
		return theDictionary.add(getClassIri(theClass));
	}

	/**
	 * Pairs the class IRI with the id that the dictionary's add returns for it, which gives a
	 * constant usable as the object of a scan.
	 */
	private Constant getClassConstant(MappingDictionary theDictionary, NamedClass theClass) {
		IRI aIri = getClassIri(theClass);
		return Expressions.constant(aIri, theDictionary.add(aIri));
	}

	private Constant getIndividualConstant(MappingDictionary theDictionary, long theIndex) {
		return Expressions.constant(theDictionary.getValue(theIndex), theIndex);
	}

	private IRI getClassIri(NamedClass theClass) {
		return Values.iri(theClass.getName());
	}

	/**
	 * Finds the hierarchy node for a constant by turning the string form of its value into a named
	 * class.
	 */
	private HierarchyNode<NamedClass> getClassNode(Constant theClass) {
		return mKB.getClassHierarchy().get(TermFactory.namedClass(theClass.getValue().value().toString()));
	}

	/**
	 * Every reasoner yields arrays of subject id, type id and, when a context variable is being
	 * bound, a context id.
	 */
	private interface TypeReasoner {
		Stream<long[]> getTypeInferences();
	}

	/**
	 * Tries every candidate from getAllTypes with a separate scan and concatenates the rows;
	 * pruning to direct types does nothing unless a subclass overrides it.
	 */
	private abstract class NaiveTypeReasoner implements TypeReasoner {
		private final QueryTerm mType;
		private final QueryTerm mIndividualTerm;

		NaiveTypeReasoner(QueryTerm theIndividualTerm, QueryTerm theType) {
			mIndividualTerm = theIndividualTerm;
			mType = theType;
		}

		abstract Stream<Constant> getAllTypes();

		Stream<long[]> pruneIndirectTypes(Stream<long[]> theTypes) {
			return theTypes;
		}

		/**
		 * The subject comes from the constant or from the row. A context is appended only when the
		 * operator's context is a variable, which makes the row three elements long.
		 */
		private long[] solutionToArray(Solution theSolution, Constant theType) {
			long aSubj = mIndividualTerm.isConstant()  ?  mIndividualTerm.getIndex() : theSolution.get(mIndividualTerm.getName());
			return mContext != null && !mContext.isConstant() ? new long[] { aSubj, theType.getIndex(), theSolution.get(mContext.getName())} : new long[] { aSubj, theType.getIndex()};
		}

		@Override
		public Stream<long[]> getTypeInferences() {
			IndexReader aReader = getReader();
			// flatMap closes each inner stream after draining it, which runs its onClose and
			// closes that type's scan; the scans run lazily as the stream is consumed.
			Stream<long[]> theTypes = getAllTypes().flatMap(
					theType -> {
						SolutionIterator<?> aSolutions = getTypeSolutions(aReader, mIndividualTerm, theType);
						return Streams.stream(aSolutions)
						      .map(theSolution -> solutionToArray(theSolution, theType))
						      .onClose(aSolutions::close);
					}
			);

			theTypes = mDirect ? pruneIndirectTypes(theTypes) : theTypes;

			// With a constant type every candidate is still scanned and then filtered to the
			// requested id. Pruning runs before this filter, so directness is judged against all
			// of the individual's types.
			if (mType.isConstant()) {
				theTypes = theTypes.filter(thePair -> thePair[1] == mType.getIndex());
			}

			return theTypes;
		}
	}

	/**
	 * Candidates are all classes from ReasoningOperatorUtils.getClasses, each given a dictionary
	 * id; direct mode uses the outer superclass pruning.
	 */
	private class NaiveInstanceTypeReasoner extends NaiveTypeReasoner {
		NaiveInstanceTypeReasoner(QueryTerm theIndividualTerm, QueryTerm theTypeTerm) {
			super(theIndividualTerm, theTypeTerm);
		}

		@Override
		Stream<long[]> pruneIndirectTypes(Stream<long[]> theTypes) {
			return TypeOp.this.pruneIndirectTypes(theTypes);
		}

		@Override
		Stream<Constant> getAllTypes() {
			return ReasoningOperatorUtils.getClasses(mKB).stream().map(input -> Expressions.constant(input, getMappings().add(input)));
		}
	}

	/**
	 * Candidates are owl:AnnotationProperty plus the object and data property characteristics from
	 * ReasoningOperatorUtils; pruning stays a pass-through.
	 */
	private class NaivePropertyTypeReasoner extends NaiveTypeReasoner {
		NaivePropertyTypeReasoner(QueryTerm theIndividualTerm, QueryTerm theTypeTerm) {
			super(theIndividualTerm, theTypeTerm);
		}

		@Override
		Stream<Constant> getAllTypes() {
			Stream<IRI> aSource = Stream.concat(Stream.of(OWL.ANNOTATIONPROPERTY), Stream.concat(ReasoningOperatorUtils.getObjectPropertyCharacteristics().stream(), ReasoningOperatorUtils.getDataPropertyCharacteristics().stream()));
			return aSource.map(input -> Expressions.constant(input, getMappings().add(input)));
		}
	}

	/**
	 * Candidates are the metaclass IRIs from ReasoningOperatorUtils; pruning stays a pass-through.
	 */
	private class NaiveClassTypeReasoner extends NaiveTypeReasoner {
		NaiveClassTypeReasoner(QueryTerm theIndividualTerm, QueryTerm theTypeTerm) {
			super(theIndividualTerm, theTypeTerm);
		}

		@Override
		Stream<Constant> getAllTypes() {
			return ReasoningOperatorUtils.getMetaClass().stream().map(input -> Expressions.constant(input, getMappings().add(input)));
		}
	}

	/**
	 * Context list recorded for a class the individual is not an instance of; the walk tests its
	 * emptiness.
	 */
	private static final List<Long> IS_NOT_TYPE = ImmutableList.of();

	/**
	 * Context list for a class that holds when no context variable is bound. The single 0 makes
	 * getDirectTypes emit exactly one row, and expandUnderEquivalences turns context 0 into a
	 * two-element row.
	 */
	private static final List<Long> IS_TYPE = ImmutableList.of(0L);

	/**
	 * Finds the types of one individual by walking the class hierarchy downward from the
	 * subclasses of top and testing each class with a scan. A true flag lets callers that
	 * enumerated the individual from the active graph skip the occurrence check.
	 */
	private class BoundIndividualTypeReasoner implements TypeReasoner {
		private final Constant mIndividual;
		private final boolean mOccursInActiveGraph;

		BoundIndividualTypeReasoner(Constant theIndividual) {
			this(theIndividual, false);
		}

		BoundIndividualTypeReasoner(Constant theIndividual, boolean theOccurs) {
			mIndividual = theIndividual;
			mOccursInActiveGraph = theOccurs;
		}

		@Override
		public Stream<long[]> getTypeInferences() {
			CloseableIterator<long[]> aInferenceIterator = getTypeInferenceIterator();
			return Streams.stream(aInferenceIterator).onClose(aInferenceIterator::close);
		}

		/**
		 * aVisited maps each hierarchy node, by identity, to the contexts in which the individual
		 * has that type: IS_NOT_TYPE, IS_TYPE, or a list of context ids in set context. Bottom is
		 * pre-marked as not a type, so it is never scanned. Top is never scanned either; the
		 * initializer below records it.
		 */
		private CloseableIterator<long[]> getTypeInferenceIterator() {
			Queue<HierarchyNode<NamedClass>> aToDo = Queues.newArrayDeque();
			IdentityHashMap<HierarchyNode<NamedClass>, List<Long>> aVisited = new IdentityHashMap<>();

			final MappingDictionary aDictionary = getMappings();

			IndexReader aReader = getReader();

			final HierarchyNode<NamedClass> aTopNode = mKB.getClassHierarchy().getTop();

			aToDo.addAll(aTopNode.getSubs());
			aVisited.put(mKB.getClassHierarchy().getBottom(), IS_NOT_TYPE);

			// Set context means the operator's context is a variable, so each type holds per graph
			// and rows carry a context id.
			final boolean isSetContext = mContext != null && mContext.isVariable();

			return Disposables.markCreated(new CloseableIterator.AbstractCloseableIterator<long[]>() {
				CloseableIterator<long[]> mInstanceTypes = CloseableIterator.empty();

				// Direct mode only: maps a visited node to those subclasses that have not yet been
				// processed and could still make it indirect; once a node's set empties, the node
				// becomes a direct type.
				final Multimap<HierarchyNode<NamedClass>, HierarchyNode<NamedClass>> mCandidateMap;

				{
					if (mDirect) {
						// create the candidate map to assist with pruning direct types
						mCandidateMap = HashMultimap.create();

						try (SkippingLongIterator aLongIterator = getAllContexts(mIndividual)) {
							// if we're considering the type in the set of contexts in which the individual occurs
							// then get the set of contexts in which implication occurs
							// otherwise the type is simply implied
							aVisited.put(aTopNode, !isSetContext ? IS_TYPE : LongIterators.toList(aLongIterator));
						}

						(aTopNode.getSubs()).forEach(theSub -> mCandidateMap.put(aTopNode, theSub));
					}
					else {
						// In non-direct mode top is treated as a type. Outside set context it is
						// emitted only when the individual occurs in the active graph; in set
						// context it is emitted once for each context containing the individual.
						// When top's node holds more than one class, each of those classes gets
						// its own row.
						mCandidateMap = null;
						aVisited.put(aTopNode, IS_TYPE);
						long aTopId = getClassId(aDictionary, aTopNode.getElement());

						Stream<long[]> aTypes;
						if (!isSetContext) {
							aTypes = occursInActiveGraph(mIndividual) ? Stream.of(new long[]{mIndividual.getIndex(), aTopId}) : Stream.empty();
						}
						else {
							try (SkippingLongIterator aLongIterator = getAllContexts(mIndividual)) {
								aTypes = LongIterators.toList(aLongIterator).stream().map(c -> new long[] { mIndividual.getIndex(), aTopId, c});
							}
						}

						if (aTopNode.getElements().size() > 1) {
							aTypes = aTypes.flatMap(theSoln -> expandUnderEquivalences(aTopNode, mIndividual.getIndex(), theSoln.length > 2 ? theSoln[2] : 0L));
						}

						mInstanceTypes = CloseableIterator.toCloseable(aTypes);
					}
				}

				// Only releases the disposable mark; computeNext closes each inner iterator when
				// it runs out.
				@Override
				public void close() throws RuntimeException {
					Disposables.markReleased(this);
				}

				// Keeps taking nodes from the queue until one of them yields rows. The exhausted
				// inner iterator is closed before each replacement, and an empty queue ends the
				// iteration.
				@Override
				protected long[] computeNext() {
					while (!mInstanceTypes.hasNext()) {
						mInstanceTypes.close();

						HierarchyNode<NamedClass> aNext = aToDo.poll();
						if (aNext == null) {
							return endOfData();
						}

						List<Long> aTypeGraphs = aVisited.get(aNext);
						// if the class has already been visited, skip it
						if (aTypeGraphs != null) {
							continue;
						}

						// to avoid visiting a class before all of its parents have been visited, have this element cycle
						// through the queue until all of its parents are visited. Only necessary when we're computing direct
						// types: a class strikes itself from its parents' candidates only when it is visited
						if (mDirect) {
							boolean aAllParentsVisited = true;
							for (HierarchyNode<NamedClass> aSuper : aNext.getSupers()) {
								if (!aVisited.containsKey(aSuper)) {
									aAllParentsVisited = false;
									aToDo.add(aSuper);
								}
							}

							// For example, with C under both A and B, reaching C through A before
							// B is visited pushes B and then C back onto the queue, so B is
							// settled first.
							if (!aAllParentsVisited) {
								aToDo.add(aNext);
								continue;
							}
						}

						NamedClass aCandidate = aNext.getElement();
						Constant aTypeConstant = getClassConstant(aDictionary, aCandidate);
						// One scan per class. No rows gives IS_NOT_TYPE, and outside set context
						// any row gives IS_TYPE. In set context the context of every row is
						// collected, so a type holding in graphs g1 and g2 records [g1, g2].
						try (SolutionIterator<?> aSolutions = getTypeSolutions(aReader, mIndividual, aTypeConstant)) {
							if (!aSolutions.hasNext()) {
								aTypeGraphs = IS_NOT_TYPE;
							}
							else {
								if (!isSetContext) {
									aTypeGraphs = IS_TYPE;
								}
								else {
									aTypeGraphs = Lists.newArrayList();
									while (aSolutions.hasNext()) {
										aTypeGraphs.add(aSolutions.next().get(mContext.getName()));
									}
								}
							}
						}

						aVisited.put(aNext, aTypeGraphs);

						// A class that is not a type does not enqueue its subclasses here, so they
						// are reached only through another parent; in non-direct mode it
						// contributes no rows.
						if (aTypeGraphs.isEmpty()) {
							mInstanceTypes = CloseableIterator.empty();

							if (mDirect) {
								// the parents of a class that isn't a type may still be direct types
								mInstanceTypes = getDirectTypes(aNext, IS_NOT_TYPE);
							}

							continue;
						}
						else if (!mDirect) {
							// In non-direct mode every type found is emitted: once per context in
							// set context, and once per equivalent class in the node.
							Stream<long[]> aTypes = !isSetContext ? Stream.of(new long[]{mIndividual.getIndex(), aTypeConstant.getIndex()}) :
											aTypeGraphs.stream().map(cxt -> new long[] { mIndividual.getIndex(), aTypeConstant.getIndex(), cxt});

							if (aNext.getElements().size() > 1) {
								aTypes = aTypes.flatMap(theSoln -> expandUnderEquivalences(aNext,
								                                                    theSoln[0],
								                                                    theSoln.length > 2 ? theSoln[2] : 0L));
							}

							// create row from types
							mInstanceTypes = CloseableIterator.toCloseable(aTypes);
						} else {
							// if the class is not directly above bottom, all of the children are possible direct types
							if (!aNext.isAboveBottom()) {
								(aNext.getSubs()).forEach(theSub -> mCandidateMap.put(aNext, theSub));
							}
							// get the direct types and create rows from them
							mInstanceTypes = getDirectTypes(aNext, aTypeGraphs);
						}

						// add the children not visited previously for visiting
						FluentIterable.from(aNext.getSubs())
						         .filter(n -> !aVisited.containsKey(n))
						         .forEach(aToDo::add);
					}

					return mInstanceTypes.next();
				}

				// Updates the candidate sets of theNode's parents and returns rows for any node
				// that has become a direct type. Outside set context, a parent of a type is
				// skipped here. In set context, theNode's contexts are removed from the parent's
				// list, and the parent is kept only while contexts remain. In every other case
				// theNode is struck from the parent's candidates. Example: A is a type with
				// subclasses B and C; B not being a type leaves {C}, then C not being a type
				// empties the set, so A is emitted.
				private CloseableIterator<long[]> getDirectTypes(HierarchyNode<NamedClass> theNode, List<Long> theTypeGraphs) {
					List<HierarchyNode<NamedClass>> aDirectTypes = null;

					boolean isType = !theTypeGraphs.isEmpty();

					for (HierarchyNode<NamedClass> aSuper : theNode.getSupers()) {
						Collection<HierarchyNode<NamedClass>> aSubs = mCandidateMap.get(aSuper);
						if (isType) {
							// assume true, but its not always the case if we're in set context
							boolean isParentNotDirectType = true;

							if (isSetContext) {
								// if we're in set context, we first need to arrive at the direct types of the parent
								// type in which the current type will be filtered out by the action of removeAll below.
								// if nothing remains after removing theTypeGraphs from aSuperTypeGraphs,
								// then aSuper isn't a direct type of the instance and we may continue.
								List<Long> aSuperTypeGraphs = aVisited.get(aSuper);
								// This changes the parent's list held in aVisited, so contexts
								// removed here are no longer emitted for that parent.
								aSuperTypeGraphs.removeAll(theTypeGraphs);

								isParentNotDirectType = aSuperTypeGraphs.isEmpty();
							}

							if (isParentNotDirectType) {
								continue;
							}
						}

						aSubs.remove(theNode);

						if (aSubs.isEmpty()) {
							aDirectTypes = addToList(aDirectTypes, aSuper);
						}
					}

					// A type whose only subclass is bottom has nothing below it that could rule it
					// out, so it is direct in all its contexts.
					if ( isType && theNode.isAboveBottom() ) {
						aDirectTypes = addToList(aDirectTypes, theNode);
					}

					// Each direct node yields one row per recorded context, so a node whose list
					// is empty yields nothing. Outside set context the context is forced to 0 so
					// that rows stay two elements long.
					return aDirectTypes == null ? CloseableIterator.empty() : CloseableIterator.toCloseable(
									aDirectTypes.stream()
									            // create pairs for each context the type is true for.
									            .flatMap(theDirect -> aVisited.get(theDirect).stream()
									                                          .map(theCxt -> Pair.create(theDirect, theCxt)))
									            // expand the nodes in the pair to their long representation along with the context
									            .flatMap(thePair -> expandUnderEquivalences(thePair.first, mIndividual.getIndex(), isSetContext ? thePair.second : 0L))
									            .iterator()
					);
				}

				// The list is created on first use; null stands for no direct types found.
				private <T> List<T> addToList(List<T> theList, T theElem) {
					if ( theList == null ) {
						theList = Lists.newArrayList();
					}

					theList.add(theElem);
					return theList;
				}

				// One row per class in the node, so all equivalent classes are reported; a context
				// of 0 means the row has no context element.
				Stream<long[]> expandUnderEquivalences(HierarchyNode<NamedClass> theNode, long theIndividual, long theContext) {
					return theNode.getElements().stream().map(theType -> theContext == 0L ? new long[] { theIndividual, getClassId(aDictionary, theType)}  : new long[] { theIndividual, getClassId(aDictionary, theType), theContext});
				}
			});
		}

		/**
		 * A true flag short-circuits the check. Otherwise the active graph's node counts are
		 * searched for the individual, and because the skip can land on a later node, the id of
		 * the entry reached is compared.
		 */
		private boolean occursInActiveGraph(Constant theIndividual) {
			if (mOccursInActiveGraph) return true;

			try (SkippingIterator<UnaryCount> aNodes = IndexUtils.nodesInContexts(mExecutionContext.getReader(),
			                                                                      getActiveGraph(),
			                                                                      new DummyCancellationPoint())) {
				if (!aNodes.skipTo(UnaryCounts.create(theIndividual.getIndex(), 0L))) {
					return false;
				}

				final UnaryCount aResult = aNodes.next();

				return aResult.getX() == theIndividual.getIndex();
			}
		}
	}

	/**
	 * Enumerates every node of the active graph that passes the IRI filter and runs the hierarchy
	 * walk for each one. The walk skips its occurrence check because each individual was taken
	 * from the active graph.
	 */
	private class UnboundIndividualUnboundTypeReasoner implements TypeReasoner {
		@Override
		public Stream<long[]> getTypeInferences() {
			LongPredicate aFilter = IndexUtils.getIRIFilter(getMappings(), mNonIndividuals);
			final boolean OCCUR_IN_ACTIVE_GRAPH = true;
			SkippingIterator<UnaryCount> aIndividuals = getAllIndividuals(getActiveGraph());
			return  Streams.stream(aIndividuals)
			                    .onClose(aIndividuals::close)
			                    .map(UnaryCount::getX)
			                    .filter(aFilter::test)
			                    .flatMap(theIndividual -> {
					                    TypeReasoner aOracle = new BoundIndividualTypeReasoner(getIndividualConstant(getMappings(), theIndividual), OCCUR_IN_ACTIVE_GRAPH);
					                    return aOracle.getTypeInferences();
			                    });
		}
	}


	/**
	 * Contexts of the translated dataset that contain the node, as a closeable iterator.
	 */
	private SkippingLongIterator getAllContexts(QueryTerm theIndividual) {
		return IndexUtils.contextsForNode(mExecutionContext.getReader(), theIndividual.getIndex(), getContexts(), new DummyCancellationPoint());
	}

	/**
	 * Resolves the active graph from the dataset scope, the context term and a cached view of the
	 * query dataset.
	 */
	private QuadContexts getActiveGraph() {
		return PlanUtil.getActiveGraph(mActiveGraph.getScope(), mContext, CachedActiveGraph.of(mActiveGraph.getQueryDataset()), mExecutionContext.getMappings());
	}

	/**
	 * Nodes of the active graph that pass the IRI filter, which leaves out the ids in
	 * mNonIndividuals.
	 */
	private SkippingIterator<UnaryCount> getAllIndividuals(QuadContexts theActiveGraph) {
		LongPredicate aFilter = IndexUtils.getIRIFilter(mExecutionContext.getMappings(), mNonIndividuals);
		return IndexUtils.nodes(mExecutionContext.getReader(), theActiveGraph, aFilter, null, new DummyCancellationPoint());
	}

	private QuadContexts getContexts() {
		return mActiveGraph.translate(mExecutionContext.getMappings());
	}

	/**
	 * Scans for every individual that has the given type. In direct mode each individual is
	 * rechecked with BoundIndividualBoundTypeReasoner; otherwise rows are emitted as two-element
	 * pairs without a context.
	 */
	private class UnboundIndividualBoundTypeReasoner implements TypeReasoner {
		private final Constant mType;
		private final Variable mIndividual;

		UnboundIndividualBoundTypeReasoner(Variable theIndividual, Constant theType) {
			mType = theType;
			mIndividual = theIndividual;
		}

		@Override
		public Stream<long[]> getTypeInferences() {
			MappingDictionary aDictionary = getMappings();
			SolutionIterator<?> aSolutions = getTypeSolutions(getReader(), mIndividual, mType);
			if (mDirect) {
				return Streams.stream(aSolutions)
				      .map(theSolution -> getIndividualConstant(aDictionary, theSolution.get(mIndividual.getName())))
				      .flatMap(theIndividual -> new BoundIndividualBoundTypeReasoner(theIndividual, mType).getTypeInferences())
				      .onClose(aSolutions::close);
			}

			return Streams.stream(aSolutions)
			              .map(theSolution -> new long[]{theSolution.get(mIndividual.getName()), mType.getIndex()})
			              .onClose(aSolutions::close);
		}
	}

	/**
	 * Answers whether one individual has one type, in set context once for each matching context.
	 */
	private class BoundIndividualBoundTypeReasoner implements TypeReasoner {
		private final Constant mType;
		private final Constant mIndividual;

		BoundIndividualBoundTypeReasoner(Constant theIndividual, Constant theType) {
			mType = theType;
			mIndividual = theIndividual;
		}

		@Override
		public Stream<long[]> getTypeInferences() {
			IndexReader aReader = getReader();
			SolutionIterator<?> aSolutions = SolutionIterator.empty();
			boolean isSetContext = mContext != null && mContext.isVariable();
			boolean aHasSolutions;
			// If the scan or its first hasNext throws, the iterator held so far is closed before
			// rethrowing; before the scan exists it is the empty iterator.
			try {
				aSolutions = getTypeSolutions(aReader, mIndividual, mType);
				aHasSolutions = aSolutions.hasNext();
			}
			catch (Throwable e) {
				aSolutions.close();
				throw e;
			}

			// No rows, or in direct mode a subclass that also holds, gives an empty result and
			// closes the scan.
			if (!aHasSolutions || (mDirect && !isDirectType())) {
				aSolutions.close();
				return Stream.empty();
			}

			// just true (well, empty if direct and it should have been caught above
			if (!isSetContext) {
				aSolutions.close();
				return Stream.of(new long[]{mIndividual.getIndex(), mType.getIndex()});
			}

			// in set context, so just return the context this is valid in
			return Streams.stream(aSolutions)
			              .map(theSolution -> new long[]{mIndividual.getIndex(), mType.getIndex(), theSolution.get(mContext.getName())})
			              .onClose(aSolutions::close);
		}

		/**
		 * The type is direct when no immediate subclass node's class has the individual as an
		 * instance, each tested by its own scan. Example: with B under A and the individual typed
		 * B, A is not direct because the check on B succeeds.
		 */
		private boolean isDirectType() {
			HierarchyNode<NamedClass> aTypeNode = getClassNode(mType);
			return aTypeNode.getSubs().stream().map(HierarchyNode::getElement)
			                    .noneMatch(theSubClass -> isInstanceOf(getClassConstant(getMappings(), theSubClass), mIndividual, getReader()));
		}
	}
}
