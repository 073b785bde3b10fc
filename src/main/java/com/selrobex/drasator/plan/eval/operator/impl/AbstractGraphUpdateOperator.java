/*
 * Implements graph-to-graph updates (the ADD, COPY and MOVE operations) between one source graph
 * and one destination graph held by the operator. updateGraphs first checks that the source exists
 * and the destination is not a wildcard, then returns early when both graphs are the same.
 * Otherwise it picks one of two paths. The diff path merges SPO-ordered index iterators over the
 * two contexts and collects only the differing triples into solution sequences. The whole-graph
 * path clears, exports and re-adds entire graphs. Both paths rely on usingContext and the two
 * inner statement sources to re-label quads with the destination context, and createQuad
 * re-encodes statement-valued subjects when edge properties are enabled.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.rdf.ContextCopyStatementSource;
import com.selrobex.common.rdf.DelegatingStatementSource;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.common.rdf.impl.AbstractStatementSource;
import com.selrobex.common.rdf.impl.StatementIterators;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.selrobex.memory.memoryblock.MemoryOptions;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.db.TransactionalConnectableRWConnection;
import com.selrobex.drasator.db.index.ConnectableIndexRWConnection;
import com.selrobex.drasator.index.ContextCount;
import com.selrobex.drasator.index.ContextCounts;
import com.selrobex.drasator.index.DelegatingQuadSource;
import com.selrobex.drasator.index.IndexComparators;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.MutableQuad;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.index.QuadSource;
import com.selrobex.drasator.index.Quads;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.Mappings;
import com.selrobex.drasator.plan.GraphFilter;
import com.selrobex.drasator.plan.GraphFilters;
import com.selrobex.drasator.plan.Plans;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.MemoryMetricCollector;
import com.selrobex.drasator.plan.eval.operator.MultiIterationSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.update.GraphUpdateOperator;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.util.MaterializationSink;
import com.google.errorprone.annotations.MustBeClosed;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Statements;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.query.QueryExecutionFailure;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.Stopwatch;
import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * A base class for {@link com.selrobex.drasator.plan.eval.operator.update.GraphUpdateOperator update operator} implementations
 * that involve graph filters.  As such, this class maintains the source / destination graphs and provides
 * helper functions.
 * </p>
 *
 */
abstract class AbstractGraphUpdateOperator extends AbstractUpdateOperator implements GraphUpdateOperator {

	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractGraphUpdateOperator.class);

	/**
	 * When true, the source existence checks are skipped entirely, so a missing or unexpectedly
	 * present source never raises an error.
	 */
	private final boolean mSilent;
	protected final Resource mSourceGraph;
	protected final Resource mDestGraph;
	protected final Options mOptions;
	/**
	 * Dictionary captured once at construction; createQuad uses it to decode and re-encode
	 * statement-valued subjects.
	 */
	private final MappingDictionary mMappings;
	/**
	 * Read from the execution context at construction; it decides whether createQuad rewrites
	 * subjects that are statements.
	 */
	private final boolean mEdgeProperties;

	/**
	 * Uses a new Options instance from Options.create() in place of caller-supplied options, which
	 * governs whether updateGraphsWhole takes the materialization-sink path.
	 */
	public AbstractGraphUpdateOperator(final ExecutionContext theExecutionContext,
                                       final boolean theSilent,
                                       final Resource theSourceGraph,
                                       final Resource theDestGraph) {
		super(theExecutionContext);

		mSilent = theSilent;
		mSourceGraph = theSourceGraph;
		mDestGraph = theDestGraph;
		mMappings = getMappings();
		mOptions = Options.create();
		mEdgeProperties = mExecutionContext.get(Plans.EDGE_PROPERTIES);
	}

	public AbstractGraphUpdateOperator(final ExecutionContext theExecutionContext,
                                       final boolean theSilent,
                                       final Resource theSourceGraph,
                                       final Resource theDestGraph,
                                       final Options theOptions) {
		super(theExecutionContext);

		mSilent = theSilent;
		mSourceGraph = theSourceGraph;
		mDestGraph = theDestGraph;
		mMappings = getMappings();
		mOptions = theOptions;
		mEdgeProperties = mExecutionContext.get(Plans.EDGE_PROPERTIES);
	}

	/**
	 * Fetched from the execution context on every call rather than cached in a field.
	 */
	private GraphFilter graphFilter() {
		return mExecutionContext.getGraphFilter();
	}

	/**
	 * A helper method which exports all statements from the source graph
	 *
	 * @return a {@link StatementSource source} of the source graph's {@link Statement statements}
	 */
	protected StatementSource exportSourceGraph() {
		return export(getSourceGraph());
	}

	/**
	 * All named graphs are exported as one list; when the connection yields no source, an empty
	 * statement source is returned instead.
	 */
	protected StatementSource export(final Resource... theNamedGraphs) {
		return mExecutionContext.getConnection().export(Arrays.asList(theNamedGraphs), mExecutionContext.getMonitor()).orElse(StatementSources.empty());
	}

	/**
	 * Unlike export, the exported statements are handed to a MaterializationSink built from
	 * mOptions rather than returned to the caller.
	 */
	protected void exportUsingSink(final Resource... theNamedGraphs) {
		final MaterializationSink aMaterializationSink = new MaterializationSink(mOptions);
		mExecutionContext.getConnection().export(Arrays.asList(theNamedGraphs), mExecutionContext.getMonitor(), aMaterializationSink);
	}

	/**
	 * Verify the source graph exists, throwing an exception if it does not
	 * @throws com.selrobex.drasator.plan.eval.operator.OperatorException
	 */
	protected void assertSourceExists() throws OperatorException {
		assertSourceExists(true);
	}

	/**
	 * Verify the source graph does not exist, throwing an exception if it does
	 * @throws OperatorException
	 */
	protected void assertSourceNotExists() throws OperatorException {
		assertSourceExists(false);
	}

	/**
	 * theExists is the expected state: assertSourceExists(true) throws when the source is missing,
	 * and assertSourceExists(false) throws when it is present. The default graph is mapped to null
	 * through Contexts.defaultToNull before the lookup.
	 */
	private void assertSourceExists(final boolean theExists) throws OperatorException {
		if (isSilent()) return; // in silent mode (per spec), don't bother

		final boolean aSrcExists = contextExists(Contexts.defaultToNull(mSourceGraph));
		if (aSrcExists != theExists) {
			throw new OperatorException(String.format("Source graph %s %s, cannot proceed with update.", mSourceGraph, aSrcExists ? "exists" : "does not exist"));
		}
	}

	/**
	 * A wildcard destination is rejected because updates need one concrete target context.
	 */
	private void assertDestinationValid() throws OperatorException {
		if (Contexts.isWildcard(mDestGraph)) {
			throw new OperatorException(String.format("Destination graph %s cannot be updated.", mDestGraph));
		}
	}

	/**
	 * @return whether the operator is in "silent mode"
	 */
	@Override
	public final boolean isSilent() {
		return mSilent;
	}

	@Override
	public final Resource getDestinationGraph() {
		return mDestGraph;
	}

	@Override
	public final Resource getSourceGraph() {
		return mSourceGraph;
	}

	/**
	 * A helper method which returns all the named graphs using the provided action type for filtering the results.
	 *
     * @param theActionType action type
     * @return a {@link com.selrobex.common.base.CloseableIterator iterator} of all non-"filtered" named graphs
	 */
	@MustBeClosed
	public CloseableIterator<Resource> getNamedGraphs(final ActionType theActionType) {
		// Walks the context index from ContextCounts.create(0, 0) with no cancellation support.
		// Each context ID is decoded through the reader's dictionary into a Resource, and graphs
		// the filter rejects for theActionType are dropped. The caller must close the result,
		// which also closes the underlying index iterator.
		final IndexReader aReader = mExecutionContext.getReader();
		final MappingDictionary aDict = aReader.getMappings();
		final CloseableIterator<ContextCount> aContexts = aReader.getContextIndex()
                                                                 .iterator(ContextCounts.create(0, 0), CancelCheck.DUMMY);
		final Function<ContextCount, Resource> aDictEncoder = (theCount) -> (Resource) aDict.getValue(theCount.getContext());
		final Predicate<Resource> aGraphFilter = GraphFilters.filter(graphFilter(), theActionType);

		return CloseableIterator.filter(CloseableIterator.transform(aContexts, aDictEncoder), aGraphFilter);
	}

	/**
	 * A graph that the filter makes unreadable is reported as absent, so filtered graphs behave as
	 * if they did not exist.
	 */
	public boolean contextExists(final Resource theResource) throws QueryExecutionFailure {
		if (!graphFilter().canAccess(ActionType.READ, theResource))
			return false;
		return getConnection().canExport(theResource, mExecutionContext.getMonitor());
	}

	/**
	 * Quad sources get a wrapper that keeps quad-level access but carries a new context ID. Any
	 * other source is copied with StatementSources.copyContext from its own context to theContext.
	 */
	protected final StatementSource usingContext(final StatementSource theSource, final Resource theContext) {
		if (theSource instanceof  QuadSource) {
			// A concrete ID is needed for the rewritten quads, so a wildcard target is rejected
			// here.
			Preconditions.checkArgument(!Contexts.isWildcard(theContext));
			// Adjust the context-id to use for the resulting statements
			final long aId = (theContext == null || theContext.equals(Contexts.DEFAULT))
					? -1
					: mExecutionContext.getMappings().add(theContext);
			return new QuadSourceContextOverrideStatementSource<>((StatementSource & QuadSource) theSource, theContext, aId);
		}
		else {
			return StatementSources.copyContext(theSource, theSource.getContext(), theContext);
		}
	}

	/**
	 * Wraps a quad source so that both its quad view and its statement view appear to live in
	 * mContext / mId. getSourceContext reports the operator's source graph, and getContext reports
	 * the override.
	 */
	final class QuadSourceContextOverrideStatementSource<T extends StatementSource & QuadSource>
			extends DelegatingStatementSource
			implements DelegatingQuadSource<QuadSource>, ContextCopyStatementSource {
		private final Resource mContext;
		private final long mId;

		QuadSourceContextOverrideStatementSource(T theStatementSource, Resource theContext, long theContextId) {
			super(theStatementSource);
			mContext = theContext;
			mId = theContextId;
		}

		@Override
		public T getSource() {
			// The cast holds because the only constructor accepts a T.
			return (T)super.getSource();
		}

		@Override
		public Resource getSourceContext() {
			return AbstractGraphUpdateOperator.this.getSourceGraph();
		}

		@Override
		public Resource getContext() {
			return mContext;
		}

		@Override
		public List<RDFStream> streams() {
			// Builds a single stream from the context-rewritten statements, so consumers of
			// streams see the override context rather than the original.
			return ImmutableList.of(RDFStreams.forStatements(statements(), getContext(), estimatedCount()));
		}

		@Override
		@MustBeClosed
		public CloseableIterator<Quad> iterator() {
			// Each underlying quad keeps its X, Y and Z and is rebuilt by createQuad with mId.
			// This means a statement-valued subject may also be re-encoded for mContext.
			final CloseableIterator<Quad> aIter = getSource().iterator();
			return Disposables.markCreated(new CloseableIterator.AbstractCloseableIterator<Quad>() {
				@Override
				public void close() {
					// Marks the iterator released before closing the wrapped iterator, pairing
					// with the markCreated registration below.
					Disposables.markReleased(this);
					aIter.close();
				}

				@Override
				protected Quad computeNext() {
					if (aIter.hasNext()) {
						final Quad aQuad = aIter.next();
						return createQuad(aQuad.getX(), aQuad.getY(), aQuad.getZ(), mId, mContext);
					} else {
						return endOfData();
					}
				}
			});
		}

		@Override
		public StatementIterator statements() {
			final StatementIterator aIter = super.statements();
			return Disposables.markCreated(new StatementIterator() {
				@Override
				public Statement next() {
					final Statement aStmt = aIter.next();
					// Every statement passed through gets mContext applied, mirroring the ID
					// rewrite in iterator().
					return Statements.APPLY_CONTEXT.apply(aStmt, mContext);
				}

				@Override
				public boolean hasNext() {
					return aIter.hasNext();
				}

				@Override
				public void close() {
					Disposables.markReleased(this);
					aIter.close();
				}
			});
		}

		@Override
		public QuadSource getQuadSource() {
			return (QuadSource)getSource();
		}
	}

	/**
	 * The two flags drive both update paths: ADD clears neither graph, COPY clears only the
	 * destination, and MOVE clears both.
	 */
	public enum GraphUpdateOp {
		// copy existing triples to destination; delete destination
		// triples from source and add the result to destination
		ADD(false, false),
		// copy existing triples to destination; move source triples
		// to destination, delete destination triples not in source
		COPY(false, true),
		// delete; remove source triples and add them to destination
		MOVE(true, true);

		private final boolean clearSource;
		private final boolean clearDestination;
		private GraphUpdateOp(boolean theClearSource, boolean theClearDestination) {
			clearSource = theClearSource;
			clearDestination = theClearDestination;
		}
		public boolean shouldClearSource() {
			return clearSource;
		}
		public boolean shouldClearDestination() {
			return clearDestination;
		}
	}

	/**
	 * Helper to update two graphs according to an update operation.
	 * For {@link GraphUpdateOp#ADD}, copy all triples in the source graph to the destination graph.
	 * For {@link GraphUpdateOp#MOVE}, copy all triples in the source graph, delete all triples in the destination graph, then delete
	 * the source graph.
	 *
	 * @param theOp the type of operation to perform
	 * @return the end of data
	 * @throws OperatorException
	 */
	protected Solution updateGraphs(final GraphUpdateOp theOp) throws OperatorException {
		// The connection is obtained before the checks. The checks sit outside the try, so their
		// OperatorException reaches the caller unwrapped, whereas any exception inside the try is
		// wrapped in a new OperatorException.
		final TransactionalConnectableRWConnection aConn = getConnectionToIndex();

		// Verify source & destination
		assertSourceExists();
		assertDestinationValid();


		try {
			final Resource aSourceGraph = getSourceGraph();
			if (aSourceGraph.equals(getDestinationGraph())) {
				// Source and destination are the same, nothing to do:
				return endOfData();
			}
			// The diff path needs a concrete source graph, an SPO index to merge sorted iterators
			// over, and a connection that can be viewed as ConnectableIndexRWConnection and can
			// export the source. Any failure here falls back to the whole-graph path.
			final boolean isRegularSourceGraph = !Contexts.isWildcard(aSourceGraph)
				&& mExecutionContext.getReader().getOrders().contains(IndexOrder.SPO)
				&& aConn.as(ConnectableIndexRWConnection.class)
						.map(theConn -> theConn.canExport(getSourceGraph(), mExecutionContext.getMonitor()))
						.orElse(false);

			// Even when the source qualifies, the diff is used only if the connection property
			// QUERY_UPDATE_GRAPH_DIFF is set.
			if (isRegularSourceGraph && aConn.getConnectionProperties().is(Plans.QUERY_UPDATE_GRAPH_DIFF)) {
				updateGraphsDiff(aConn, theOp);
			} else {
				updateGraphsWhole(aConn, theOp);
			}
		}
		catch (Exception e) {
			throw new OperatorException(e);
		}

		return endOfData();
	}

	protected void updateGraphsWhole(TransactionalConnectableRWConnection theConn, GraphUpdateOp theOp) throws OperatorException {
		// The destination is cleared before the copy; clearing afterwards would also wipe the
		// triples just added.
		if (theOp.shouldClearDestination()) {
			theConn.clearContext(getDestinationGraph());
		}
		// and now copy the triples from src to dest:
		if (mOptions.contains(Option.create("MATERIALIZATION-SINK", true))) {
			exportUsingSink(getSourceGraph());
		}
		else {
			// Exported source statements are re-labelled to the destination context through
			// usingContext before being added.
			theConn.add(usingContext(exportSourceGraph(), getDestinationGraph()));
		}

		// The source is cleared last, after its statements have been copied.
		if (theOp.shouldClearSource()) {
			theConn.clearContext(getSourceGraph());
		}
	}

	/**
	 * Find which quads don't appear in both source and destination,
	 * then update add those that appear in source but not in
	 * destination, and if the op also requires it, remove those
	 * that appear in destination but not in source, and at the end,
	 * remove all from source, if that's still part of the op.
	 *
	 * @param theConn
	 * @param theOp
	 */
	protected void updateGraphsDiff(final TransactionalConnectableRWConnection theConn, final GraphUpdateOp theOp) throws OperatorException {
		// If the graph filter marks the source graph as unreadable, we should do nothing:
		if (!graphFilter().canAccess(ActionType.READ, getSourceGraph())) {
			return;
		}
		Stopwatch w = Stopwatch.createStarted();

		// Solutions carry only the three triple columns; the context is supplied later by
		// SolutionSeqSource.
		final SolutionFactory<?> aSolnFactory = mExecutionContext.getSolutionFactory().variables(GRAPH_VARS);
		final MultiIterationSolutionSequence.BuilderFactory<?> aSeqFactory = mExecutionContext.getSolutionSequenceProvider().getSequenceFactory(GRAPH_VARS,
				aSolnFactory,
				MemoryOptions.standard());

		final Solution aSolution = aSolnFactory.newSolution();
		// The source ID is only looked up with getID, while the destination ID comes from add. The
		// default graph maps to -1 in both cases.
		long aSourceID = Values.isDefaultGraph(getSourceGraph()) ? -1
				: getMappings().getID(getSourceGraph());
		long aDestID = Values.isDefaultGraph(getDestinationGraph()) ? -1
				: getMappings().add(getDestinationGraph());

        IndexReader aReader = mExecutionContext.getReader();
        // The tracker built with a canceller is shared by both sequence builders below.
        OperationTracker tracker = addCanceller(MemoryMetricCollector.EMPTY);

		try (
			final SkippingIterator<Quad> aSource = IteratorBuilder
					.create(aReader, IndexOrder.SPO, IteratorBuilder.CountsRequired.No, mExecutionContext.getMonitor())
					.contexts(QuadContexts.of(aSourceID))
					.iterator();
			final SkippingIterator<Quad> aDest = IteratorBuilder
					.create(aReader, IndexOrder.SPO, IteratorBuilder.CountsRequired.No, mExecutionContext.getMonitor())
					.contexts(QuadContexts.of(aDestID))
					.iterator();
			final MultiIterationSolutionSequence.Builder aInserts = aSeqFactory.get(tracker);
			final MultiIterationSolutionSequence.Builder aDeletes = aSeqFactory.get(tracker);
		) {
			// The two iterators cover different contexts, so for a comparison to return 0 this
			// comparator must treat quads with the same subject, predicate and object as equal.
			final Comparator<Quad> aComparator = IndexComparators.QuadsPartial.SPO_NOC;

			Quad aSourceQuad = aSource.hasNext() ? aSource.next() : null;
			Quad aDestQuad = aDest.hasNext() ? aDest.next() : null;
			// A single mutable quad in the destination context is reused as the seek key for every
			// skip.
			MutableQuad aDestSkipTarget = Quads.mutable(0, 0, 0, aDestID);

			// Sorted merge. Example: source (1,2,3),(4,5,6) and destination (1,2,3),(2,2,2). The
			// equal pair advances both iterators. Then source (4,5,6) is greater than destination
			// (2,2,2): COPY queues (2,2,2) for deletion, while ADD skips the destination forward.
			// The destination runs out, and the tail inserts (4,5,6).
			while (aSourceQuad != null && aDestQuad != null) {
				checkCanceled();
				final int aCmp = aComparator.compare(aSourceQuad, aDestQuad);
				if (aCmp == 0) {
					aSourceQuad = aSource.hasNext() ? aSource.next() : null;
					aDestQuad = aDest.hasNext() ? aDest.next() : null;
				}
				else if (aCmp < 0) {
					// the source quad is less and needs inserting;
					addToBuilder(aSourceQuad, aSolution, aInserts);
					aSourceQuad = aSource.hasNext() ? aSource.next() : null;
				}
				else {
					// Destination quads smaller than the current source quad lack a source
					// counterpart; they are deleted only when the operation clears the
					// destination.
					if (theOp.shouldClearDestination()) {
						addToBuilder(aDestQuad, aSolution, aDeletes);
						aDestQuad = aDest.hasNext() ? aDest.next() : null;
					} else {
						// we want to skip over the destination
						aDestSkipTarget.setX(aSourceQuad.getX());
						aDestSkipTarget.setY(aSourceQuad.getY());
						aDestSkipTarget.setZ(aSourceQuad.getZ());
						aDestQuad = aDest.skipTo(aDestSkipTarget) ? aDest.next() : null;
					}
				}
			}

			// now deal with whatever we may have left:
			if (theOp.shouldClearDestination() && aDestQuad != null) {
				addToBuilder(aDestQuad, aSolution, aDeletes);
				aDest.forEachRemaining(theQuad -> { addToBuilder(theQuad, aSolution, aDeletes); });
			}
			if (aSourceQuad != null) {
				addToBuilder(aSourceQuad, aSolution, aInserts);
				aSource.forEachRemaining(theQuad -> { addToBuilder(theQuad, aSolution, aInserts); });
			}
			LOGGER.debug("Computed diff in {}: {} triples to insert {} triples to delete",w, aInserts.size(), aDeletes.size());

			checkCanceled();

			// Deletions are applied before insertions. Both sequences are written with the
			// destination ID and graph, and empty sequences are never built.
			if (aDeletes.size() > 0) {
				SolutionSeqSource aSeqSource = new SolutionSeqSource(aDeletes.build(), aDestID, getDestinationGraph());
				theConn.remove(aSeqSource);
			}
			if (aInserts.size() > 0) {
				SolutionSeqSource aSeqSource = new SolutionSeqSource(aInserts.build(), aDestID, getDestinationGraph());
				theConn.add(aSeqSource);
			}
			// As in the whole-graph path, the source is cleared only after the destination has
			// been updated.
			if (theOp.shouldClearSource()) {
				theConn.clearContext(getSourceGraph());
			}
			LOGGER.debug("Graph updates done in {}", w);
		}
	}

	/**
	 * Column indexes in the three-variable solutions; they are shared by addToBuilder and
	 * SolutionSeqSource.
	 */
	private static final int SUBJECT_VAR = 1;
	private static final int PREDICATE_VAR = 2;
	private static final int OBJECT_VAR = 3;
	private static final Set<Integer> GRAPH_VARS = Set.of(SUBJECT_VAR,PREDICATE_VAR,OBJECT_VAR);

	/**
	 * One Solution object is cleared and refilled for each quad, so a single instance serves the
	 * whole diff.
	 */
	private void addToBuilder(final Quad theQuad, final Solution theSoln, final SolutionSequence.Builder theBuilder) {
		theSoln.clear();
		theSoln.set(SUBJECT_VAR, theQuad.getX());
		theSoln.set(PREDICATE_VAR, theQuad.getY());
		theSoln.set(OBJECT_VAR, theQuad.getZ());
		theBuilder.add(theSoln);
	}

	/**
	 * Replays a built solution sequence as quads or statements in a fixed context. It reports
	 * itself reusable because every iterator() call opens a fresh iterator on the multi-iteration
	 * sequence.
	 */
	private class SolutionSeqSource extends AbstractStatementSource implements QuadSource {

		private final MultiIterationSolutionSequence mSequence;
		private final Resource mContext;
		private final long mContextID;

		private SolutionSeqSource(final MultiIterationSolutionSequence theSequence, final long theContextID, final Resource theContext) {
			mSequence = theSequence;
			mContextID = theContextID;
			mContext = theContext;
		}

		@Override
		public boolean isReusable() {
			return true;
		}

		@Override
		public CloseableIterator<Quad> iterator() {
			// Each solution becomes a quad in mContextID through createQuad, so edge-property
			// subjects are re-encoded just as on the export path.
			return CloseableIterator.transform(mSequence.newIterator(),
                                               (theSoln) -> createQuad(theSoln.get(SUBJECT_VAR),
                                                                    theSoln.get(PREDICATE_VAR),
                                                                    theSoln.get(OBJECT_VAR),
                                                                    mContextID,
                                                                    mContext));
		}

		@Override
		public StatementIterator statements() {
			// Statements are produced by decoding these quads through the operator's dictionary
			// with mContext.
			Function<Quad, Statement> aMapper = Mappings.toStatements(AbstractGraphUpdateOperator.this.getMappings(), mContext, true);
			return StatementIterators.create(CloseableIterator.transform(iterator(), aMapper));
		}

		@Override
		public Resource getContext() {
			return mContext;
		}

		@Override
		public long estimatedCount() {
			long seqSize = mSequence.size();
			// A size of Long.MAX_VALUE is reported as -1 rather than passed through as a count.
			return seqSize == Long.MAX_VALUE ? -1 : seqSize;
		}

		@Override
		public void close() {
			// Closing the source closes the sequence, so iterating after close is not supported.
			mSequence.close();
		}
	}

	private Quad createQuad(long x, long y, long z, long c, Resource theContext) {
		// When edge properties are on, a subject whose decoded value is a Statement gets
		// theContext applied and is added back to the dictionary. The quad then points at the
		// statement as it exists in the target context. Any other subject ID is kept unchanged.
		if (mEdgeProperties) {
			Value s = mMappings.getValue(x);
			if (s instanceof Statement) {
				s = Statements.APPLY_CONTEXT.apply((Statement)s, theContext);
				x = mMappings.add(s);
			}
		}
		return Quads.create(x, y, z, c);
	}

}
