/*
 * Builds, caches and shares schema-reasoning state for one database, and explains inferences and
 * inconsistencies against its index. getState computes a state under the write lock only when none
 * can be reused. computeState then extracts the TBox, classifies and clausifies it in parallel,
 * builds the empty-term checker and the non-individual set, and runs consistency queries when
 * asked. setState refreshes the owl:sameAs equality index, if one exists, before publishing the
 * new state. explain rewrites each query clause with Blackout, evaluates every rewriting over the
 * index and turns each binding into a proof, stopping at a count or time limit. It can then merge
 * the proofs and tag asserted ones with the named graphs that hold them.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.carrotsearch.hppc.LongSet;
import com.clarkparsia.blackout.Blackout;
import com.clarkparsia.blackout.BlackoutUtilities;
import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.ClausificationResult;
import com.clarkparsia.blackout.EmptyTermChecker;
import com.clarkparsia.blackout.OWLProfile;
import com.clarkparsia.blackout.ObjectClause;
import com.clarkparsia.blackout.RewriterOptions;
import com.clarkparsia.blackout.RewritingResult;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.kb.PelletReasoningOptions;
import com.clarkparsia.pellet.api.kb.ReasoningTask;
import com.clarkparsia.pellet.tableau.TableauKB;
import com.clarkparsia.pellet.tableau.TableauKnowledgeBaseFactory;
import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.Durations;
import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.hppc.CarrotUtil;
import com.selrobex.common.rdf.rio.TurtleValueWriter;
import com.selrobex.common.timer.DurationFormat;
import com.selrobex.common.timer.Timer;
import com.selrobex.mvcc.api.oracle.TransactionOracle;
import com.selrobex.drasator.ContextSets;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.DrasatorLicenseException;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.db.index.ConnectableIndexConnection;
import com.selrobex.drasator.index.EqualityReasoningLevel;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.disk.rocks.RocksIndexReader;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.GraphFilter;
import com.selrobex.drasator.plan.GraphMapper;
import com.selrobex.drasator.plan.Plans;
import com.selrobex.drasator.plan.eval.ExecutionMonitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.process.KernelProcessManager;
import com.selrobex.drasator.process.ProcessMonitor;
import com.selrobex.drasator.process.ProcessType;
import com.selrobex.drasator.query.DefaultQueryFactory;
import com.selrobex.drasator.query.QueryFactory;
import com.selrobex.drasator.reasoning.AbstractReasoner;
import com.selrobex.drasator.reasoning.ConnectableReasonerConnectionImpl;
import com.selrobex.drasator.reasoning.MutableProof;
import com.selrobex.drasator.reasoning.Proof;
import com.selrobex.drasator.reasoning.ProofType;
import com.selrobex.drasator.reasoning.ProofWriter;
import com.selrobex.drasator.reasoning.Proofs;
import com.selrobex.drasator.reasoning.ReasonerConnection;
import com.selrobex.drasator.reasoning.ReasonerExplainerOptions;
import com.selrobex.drasator.reasoning.ReasoningException;
import com.selrobex.drasator.reasoning.ReasoningLimit;
import com.selrobex.drasator.reasoning.ReasoningOptions;
import com.selrobex.drasator.reasoning.ReasoningUtils;
import com.selrobex.drasator.reasoning.DrasatorExplainer;
import com.selrobex.drasator.reasoning.api.ReasoningType;
import com.selrobex.drasator.reasoning.equality.EqualityIndex;
import com.selrobex.drasator.reasoning.equality.EqualityIndexConnection;
import com.selrobex.drasator.reasoning.equality.RocksEqualityIndex;
import com.selrobex.drasator.security.ActionType;
import com.drasator.stark.Axiom;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.SelectQueryResult;
import com.drasator.stark.vocabs.RDF;
import com.drasator.starrocks.NativeStorageKernel;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Stopwatch;
import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.BiMap;
import shadow.com.google.common.google.common.collect.HashBiMap;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.MapMaker;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Sets;
import shadow.com.google.common.google.common.util.concurrent.Futures;
import shadow.com.google.inject.google.inject.Provider;

/**
 * An implementation of the Blackout reasoner
 */
public final class BlackoutReasoner extends AbstractReasoner {

	private static final Logger LOGGER = LoggerFactory.getLogger(BlackoutReasoner.class);

	/**
	 * Current reasoning state; null when the constructor got none, and again after close.
	 */
	private final AtomicReference<BlackoutReasonerState> mState;

	/**
	 * Used as a weak set: each connection maps to itself, and weak keys let a connection that is
	 * dropped without closing be collected.
	 */
	private final Map<BlackoutConnection, BlackoutConnection> mOpenConnections = new MapMaker().weakKeys().makeMap();

	/**
	 * Writers hold this lock while computing and publishing state; isConsistent, getConsistency,
	 * the reuse path of getState and connection removal hold the read side.
	 */
	private final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();

	/**
	 * Read on every use, so option changes are seen at the next call rather than fixed at
	 * construction.
	 */
	private final Supplier<Metadata> mDbOptions;

	/**
	 * Null when equality reasoning is OFF or the index could not be opened; replaced in setState
	 * and released in close.
	 */
	private EqualityIndex mEqualityIndex;

	private final ReasoningLimit mLimit;

	private final KernelProcessManager mProcessManager;

	public BlackoutReasoner(File theDir, Supplier<Metadata> theOptions, ReasoningLimit theLimit, String theSchema, MetricRegistry theMetricRegistry,
	                  NativeStorageKernel theNativeStorageKernel, Provider<TransactionOracle> theTxnOracleProvider,
	                  RocksIndexReader theRocksIndexReader, KernelProcessManager theProcessManager) {
		// The state starts as null, so the reasoner starts dirty and computes its state on the
		// first getState.
		this(theOptions, createEqualityIndex(theDir, theOptions, theMetricRegistry, theNativeStorageKernel, theTxnOracleProvider, theRocksIndexReader, theProcessManager),
		null, theLimit, theSchema, theProcessManager);
	}

	public BlackoutReasoner(Supplier<Metadata> theOptions, EqualityIndex theEqualityIndex, BlackoutReasonerState theState, ReasoningLimit theLimit,
	                        String theSchema, KernelProcessManager theProcessManager) {
		super(theOptions, theSchema);

		mDbOptions = theOptions;
		mEqualityIndex = theEqualityIndex;
		// A null limit means no schema size limit.
		mLimit = theLimit == null ? ReasoningLimit.UNLIMITED : theLimit;
		// A reasoner given no state is marked dirty, so canReuseState fails until setState runs.
		mDirty = theState == null;
		mState = new AtomicReference<>(theState);
		mProcessManager = theProcessManager;
	}

	@Override
	public String getSchemaName() {
		return mSchema;
	}

	@Override
	public Collection<IRI> getSchemaGraphs() {
		return mSchemaGraphs;
	}

	private static EqualityIndex createEqualityIndex(File theDir, Supplier<Metadata> theOptions, MetricRegistry theMetricRegistry,
	                                                 NativeStorageKernel theNativeStorageKernel, Provider<TransactionOracle> theTxnOracleProvider,
	                                                 RocksIndexReader theRocksIndexReader, KernelProcessManager pm) {
		EqualityIndex aEqIndex = null;
		// The cancellation point lets reading the index from disk be cancelled, and it is closed
		// when the block ends.
		try (CancellationPoint cp = pm.getCancellationManager().registerCancellationPoint("Creating equality index", theDir.getName())) {
			Metadata aMetadata = theOptions.get();
			// With equality reasoning OFF nothing is opened and null is returned.
			boolean aEqEnabled = aMetadata.get(ReasoningOptions.EQUALITY_REASONING) != EqualityReasoningLevel.OFF;
			if (aEqEnabled) {
				// The acquired index is later released by close, or by setState when an update
				// replaces it.
				aEqIndex = (EqualityIndex)new RocksEqualityIndex(theDir, aMetadata, theMetricRegistry,
					theNativeStorageKernel, theTxnOracleProvider, theRocksIndexReader.read(theDir, true, cp)).acquire();
			}
		}
		catch (Exception e) {
			// Any failure, including cancellation, leaves equality reasoning off instead of
			// failing construction.
			LOGGER.error("Error reading equality index, equality reasoning will not be available", e);
		}
		return aEqIndex;
	}

	@Override
	public void close() {

		// Open connections are closed before the equality index is released and the state cleared.
		mOpenConnections.values().forEach(BlackoutConnection::close);
		mOpenConnections.clear();

		if (mEqualityIndex != null) {
			mEqualityIndex.release();
			mEqualityIndex = null;
		}

		mState.set(null);
	}

	@Override
	public ReasonerConnection openConnection(IndexConnection theConn) throws ReasoningException {

		Iterable<Namespace> aNamespaces = getOptions().get(DatabaseOptions.NAMESPACES);

		// Passing false lets a cached state be reused even if its consistency was never checked.
		BlackoutConnection aConn = new BlackoutConnection(this, theConn, getState(theConn, false), aNamespaces);

		// Tracked so that close can close it; close(BlackoutConnection) drops it from the map.
		mOpenConnections.put(aConn, aConn);

		return aConn;
	}

	/* package */void close(BlackoutConnection theConn) {
		mLock.readLock().lock();
		try {
			// The map is concurrent, so the read lock only keeps this removal from overlapping
			// work done under the write lock.
			mOpenConnections.remove(theConn);
		}
		finally {
			mLock.readLock().unlock();
		}
	}

	@Override
	public boolean isConsistent() {
		mLock.readLock().lock();
		try {
			// Reads the cached state only; it never triggers a new computation.
			return mState.get().getConsistency().asBoolean();
		}
		finally {
			mLock.readLock().unlock();
		}
	}

	/**
	 * @return the consistency information computed by this {@link BlackoutReasoner} or the unknown state
	 */
	public ConsistencyResult getConsistency() {
		mLock.readLock().lock();
		try {
			return mState.get().getConsistency();
		}
		finally {
			mLock.readLock().unlock();
		}
	}

	/* package */ void setState(final BlackoutReasonerState theState, IndexConnection theConnection) {

		mLock.writeLock().lock();
		try {
			if (mEqualityIndex != null) {
				// The index is rebuilt when the state was stale or the database options differ
				// from those the index was built with.
				if (mDirty || mEqualityIndex.isOptionsUpdated(mDbOptions.get())) {
					try (ProcessMonitor eqProcess = mProcessManager.createMonitor(ProcessType.SameAsMaterialization, null, theConnection.getIndex().getName(), null)) {
						EqualityIndex aOldEqIndex = mEqualityIndex;

						// update is given a factory that wraps a candidate index in a new
						// BlackoutReasoner carrying the incoming state, the same limit and the
						// schema name "default".
						mEqualityIndex = aOldEqIndex.update(theConnection, eqIndex -> new BlackoutReasoner(mDbOptions, eqIndex, theState,
								mLimit, "default", mProcessManager), eqProcess);

						// The old index is released only after a replacement is returned; if
						// update throws, the old index stays in use.
						aOldEqIndex.release();
					}
					catch (Exception e) {
						LOGGER.warn("Cannot update the owl:sameAs index", e);
					}
				}
			}

			// The state is published even when the equality update failed, and the reasoner stops
			// being dirty.
			mState.set(theState);

			mDirty = false;
		}
		finally {
			mLock.writeLock().unlock();
		}
	}


	/**
	 * Reusable when not dirty, when a state exists, and, if consistency is requested, when that
	 * state knows its consistency. For example, a state built with consistency false holds an
	 * unknown result, so a later call asking for consistency recomputes.
	 */
	private boolean canReuseState(boolean theConsistency) {
		return !mDirty
			&& mState.get() != null
			&& (!theConsistency || mState.get().getConsistency().isKnown());
	}

	private BlackoutReasonerState getState(IndexConnection theConn, boolean theConsistency) throws ReasoningException {

		// Double-checked: the unlocked test skips the write lock on the common path, and the
		// second test under the lock keeps two waiting threads from both recomputing.
		if (!canReuseState(theConsistency)) {

			mLock.writeLock().lock();
			try {

				if (!canReuseState(theConsistency)) {

					BlackoutReasonerState aState = computeState(theConn, theConsistency);

					// setState takes the write lock again, which works because the lock is
					// reentrant.
					setState(aState, theConn);

					return aState;
				}
			}
			finally {
				mLock.writeLock().unlock();
			}
		}

		// Reached only when the cached state was reusable.
		mLock.readLock().lock();
		try {
			return mState.get();
		}
		finally {
			mLock.readLock().unlock();
		}
	}

	/**
	 * Extract schema axioms from datastore and then perform schema reasoning using Pellet
	 */
	BlackoutReasonerState computeState(IndexConnection theConnection, boolean theConsistency) throws ReasoningException {

		LOGGER.debug("Performing Blackout Reasoning");

		Timer t = new Timer();
		t.start();

		ExecutorService aExecutor = DrasatorExecutor.get();

		Metadata aDbOptions = mDbOptions.get();
		// Automatic consistency checking forces a check even if the caller did not ask for one.
		theConsistency |= aDbOptions.is(ReasoningOptions.CONSISTENCY_AUTOMATIC);

		ReasoningType aReasoningType = aDbOptions.get(ReasoningOptions.REASONING_TYPE);
		// Non-schema reasoning types skip the index entirely and get an empty KB and
		// clausification, a consistent result, no checker, no non-individuals and an empty
		// vocabulary.
		if (!aReasoningType.isSchemaReasoning()) {
			TableauKB aKb  = TableauKnowledgeBaseFactory.getInstance().create();
			ClausificationResult aEmptyClausification = ClausificationResult.builder(aKb).build();
			return new BlackoutReasonerState(Consistency.consistent(), aKb, null, aEmptyClausification, null,
				CarrotUtil.EMPTY_LONG_SET, HashBiMap.create());
		}

		// The thread may already hold the write lock from getState; ReentrantReadWriteLock lets a
		// writer also take the read lock, and the outer finally releases it.
		mLock.readLock().lock();
		try (ProcessMonitor schemaProcess = mProcessManager.createMonitor(ProcessType.SchemaReasoning, null, theConnection.getIndex().getName(), null)) {
			boolean txStarted = false;
			// A transaction is begun only if none is open, and only that one is ended in the
			// finally.
			if (!theConnection.isInTransaction()) {
				theConnection.begin(schemaProcess);
				txStarted = true;
			}
			try (IndexReader aReader = theConnection.getReader()) {

				// Maps ids of built-in vocabulary terms to IRIs; TBox extraction and
				// non-individual computation use it, and the state stores it.
				BiMap<Long, IRI> aBuiltinVocabulary = BlackoutReasonerUtils.computeVocabulary(aReader.getMappings());

				// Extract the TBox

				t.restart();

				TableauKB aKb = BlackoutReasonerUtils.extractTBox(aReader, aDbOptions, mSchemaGraphs, aBuiltinVocabulary, schemaProcess);

				LOGGER.debug("Extracted {} schema axioms with expressivity {} in {}",
				             aKb.getAxioms().size(), aKb.getExpressivity(),
				             DurationFormat.LONG.format(t.getElapsed()));

				boolean eagerClassify = mDbOptions.get().is(ReasoningOptions.EAGER_CLASSIFY);
				aKb.getOptions().set(PelletReasoningOptions.EAGER_CLASSIFY, eagerClassify);

				// The license limit is checked against the TBox axiom count before any
				// classification starts.
				if (mLimit.getSchemaSizeLimit() < aKb.getTBox().getAxioms().size()) {
					throw new DrasatorLicenseException("Number of axioms exceeds the limit allowed by the license: " + mLimit.getSchemaSizeLimit());
				}

				Future<TableauKB> aClassificationResult;
				Future<ClausificationResult> aClausificationResult;

				BlackoutReasonerState aPrevState = mState.get();
				// if the new axioms are the same as those from the previous schema, we reuse them, that way we avoid doing redundant work
				if (aPrevState == null || !aKb.getAxioms().equals(aPrevState.getKb().getAxioms())) {

					// classify/realize factored separately
					aClassificationResult = aExecutor.submit(new ClassificationTask(aKb));
					// Classification and clausification of the same KB run concurrently on the
					// shared executor; the get calls below wait for them.
					aClausificationResult = aExecutor.submit(new ClausificationTask(aKb));
				}
				else {
					// The schema is unchanged, so the previous KB and clausification are reused
					// through already completed futures, and get returns at once.
					aKb = (TableauKB)aPrevState.getKb();
					aClassificationResult = Futures.<TableauKB>immediateFuture(aKb);
					aClausificationResult = Futures.<ClausificationResult>immediateFuture(aPrevState.getClausificationResult());
				}

				// - create empty term checker (requires IndexReader)
				t.restart();

				// With precomputation off, a dummy checker is used and the reader is not scanned
				// here.
				EmptyTermChecker aOracle = aDbOptions.is(ReasoningOptions.PRECOMPUTE_NON_EMPTY_TERMS) ?
					new DrasatorEmptyPredicateChecker(aReader, schemaProcess) : EmptyTermChecker.dummy();

				if (LOGGER.isDebugEnabled() && !aOracle.isTrivial()) {
					LOGGER.debug("Created empty term checker in {}: {}", DurationFormat.LONG.format(t.getElapsed()), aOracle);
				}

				// - create non individuals cache (requires IndexReader, KB)
				t.restart();

				// Uses aKb, which is the previous KB when the schema was reused.
				LongSet aNonIndividuals = BlackoutReasonerUtils.computeNonIndividuals(aKb, aReader, aDbOptions, aBuiltinVocabulary, schemaProcess);

				LOGGER.debug("Computed {} non-individuals in {}", aNonIndividuals.size(), DurationFormat.LONG.format(t.getElapsed()));

				// - execute consistency queries (requires ClausificationResult, ... )
				t.restart();

				// When consistency is requested, the clausification's consistency queries run over
				// the local context. Any proof found means the data is inconsistent.
				ConsistencyResult aConsistencyResult = !theConsistency ? Consistency.unknown() : checkConsistency(theConnection, aClausificationResult.get().getConsistencyQueries(), ContextSets.LOCAL, new Blackout(aClausificationResult.get(), aOracle));

				LOGGER.debug("Checked consistency in {}", DurationFormat.LONG.format(t.getElapsed()));

				// The classification result may be an RDFS-filtered KB if classification failed in
				// ClassificationTask.
				BlackoutReasonerState aState = new BlackoutReasonerState(aConsistencyResult, aClassificationResult.get(), null, aClausificationResult.get(),
				                                                         aOracle, aNonIndividuals, aBuiltinVocabulary);

				t.stop();
				LOGGER.debug("TBox Reasoning: {}", DurationFormat.LONG.format(t.getTotal()));

				return aState;
			}
			finally {
				if (txStarted) {
					// Runs on both normal and exceptional exit, and ends only a transaction this
					// method began.
					IndexUtils.rollbackAndRethrow(theConnection);
				}
			}
		} catch (Exception ex) {
				LOGGER.error("Cannot initialize reasoner", ex);
				// A ReasoningException passes through unchanged; any other exception is wrapped in
				// one.
				Throwables.propagateIfPossible(ex, ReasoningException.class);
				throw new ReasoningException(ex);
		}
		finally {
			mLock.readLock().unlock();
		}
	}

	/**
	 * Inner so that it reads the current schema reasoning timeout from the database options when
	 * it runs.
	 */
	private class ClassificationTask implements Callable<TableauKB> {

		private final TableauKB aKb;

		private ClassificationTask(TableauKB theKB) {
			aKb = theKB;
		}

		@Override
		public TableauKB call() throws Exception {

			long timeoutInMs = mDbOptions.get().get(ReasoningOptions.SCHEMA_REASONING_TIMEOUT).getMillis();

			// One timeout is applied to each of the three Pellet tasks.
			aKb.getTimer(ReasoningTask.CONSISTENCY).setTimeout(timeoutInMs);
			aKb.getTimer(ReasoningTask.CLASSIFICATION).setTimeout(timeoutInMs);
			aKb.getTimer(ReasoningTask.REALIZATION).setTimeout(timeoutInMs);

			try {
				// Classification happens here only when eager classification is on; otherwise the
				// KB is returned unclassified.
				if (aKb.getOptions().is(PelletReasoningOptions.EAGER_CLASSIFY)) {
					long t = System.currentTimeMillis();
					aKb.perform(ReasoningTask.CLASSIFICATION);
					LOGGER.debug("Classified {} classes in {}", aKb.getClasses().size(), DurationFormat.LONG.format(System.currentTimeMillis() - t));
				}
				return aKb;
			}
			catch (final Exception ex1) {
				// A message that contains "timeout" selects the timeout wording; any other failure
				// gets the generic one.
				String aCause = (ex1.getMessage() != null && ex1.getMessage().contains("timeout")) ?
					String.format("Timeout classifying schema after %s seconds", Durations.readable(timeoutInMs)) : "Error classifying schema";
				LOGGER.warn(aCause + ", falling back to RDFS reasoning", ex1);
				// A failed classification does not fail the state computation, because the KB is
				// cut down to its RDFS part instead.
				return (TableauKB)BlackoutUtilities.filter(aKb, OWLProfile.RDFS);
			}
		}
	}

	/**
	 * Static because it needs only the KB it is given.
	 */
	private static class ClausificationTask implements Callable<ClausificationResult> {

		private final KnowledgeBase mKB;

		private ClausificationTask(KnowledgeBase theKB) {
			mKB = theKB;
		}

		@Override
		public ClausificationResult call() throws Exception {

			long t = System.currentTimeMillis();

			// Clausification itself also uses the shared executor.
			ClausificationResult aClausificationResult = BlackoutUtilities.clausify(mKB, DrasatorExecutor.get());

			LOGGER.debug("Computed {} clauses in {}", aClausificationResult.size(), DurationFormat.LONG.format(System.currentTimeMillis() - t));

			return aClausificationResult;
		}
	}

	// TODO: consider submitting the query in chunks, e.g., up to 100 at a time (might be able to execute
	// in parallel, could depend on the state mostly, may need to evaluate impact on performance)
	ConsistencyResult checkConsistency(IndexConnection theConn, Collection<Clause> theConsistencyQueries, Collection<IRI> theActiveGraphs, Blackout aBlackout) {

		LOGGER.debug("Blackout consistency check");

		// A count limit of 1 stops the search at the first proof, which is all that is needed to
		// decide consistency.
		Options aOptions = Options.create()
				                  .set(ReasonerExplainerOptions.COUNT_LIMIT, 1)
				                  .set(ReasonerExplainerOptions.ACTIVE_GRAPHS, theActiveGraphs);

		List<Proof> aProofs = explain(theConsistencyQueries, theConn, aOptions, aBlackout, true);

		// No proof means consistent; otherwise the first proof is kept as the witness of
		// inconsistency.
		return aProofs.isEmpty() ? Consistency.consistent() : Consistency.forProof(aProofs.get(0));
	}

	List<Proof> explainInference(Clause theInference, IndexConnection theConn, Options theOptions, Blackout aBlackout) {
		// Runs as an inference explanation, so proofs carry no constraint axiom.
		return explain(ImmutableList.of(theInference), theConn, theOptions, aBlackout, false);
	}

	List<Proof> explainInconsistency(IndexConnection theConn, Options theOptions, Blackout aBlackout) {
		// Uses the consistency queries of the current cached state, which must exist.
		return explain(mState.get().getClausificationResult().getConsistencyQueries(), theConn, theOptions, aBlackout, true);
	}

	// TODO: consider
	// - prioritizing query evaluation
	// - dropping duplicate assertion proofs (maybe in the rewriter instead)
	// - dropping partial proofs once we've achieved the limits
	private List<Proof> explain(Collection<Clause> aQueryClauses, IndexConnection theConn, Options theOptions, Blackout aBlackout, boolean theInconsistency) {

		// The requested graphs are narrowed by the graph filter to those readable by the caller,
		// and duplicates collapse in the set.
		GraphFilter aGraphFilter = theOptions.get(Plans.GRAPH_FILTER);
		Collection<IRI> aGraphs = theOptions.get(ReasonerExplainerOptions.ACTIVE_GRAPHS);
		Set<IRI> aActiveGraphs = aGraphs.stream().flatMap(g -> GraphMapper.filterOnly(g, aGraphFilter, ActionType.READ).stream())
			.map(IRI.class::cast).collect(Collectors.toSet());

		int aCountLimit = theOptions.get(ReasonerExplainerOptions.COUNT_LIMIT);
		// Time is checked before each rewriting, so the results of a single rewriting can run past
		// the limit.
		long aTimeLimit = theOptions.get(ReasonerExplainerOptions.TIME_LIMIT_MS);

		List<MutableProof> aProofs = Lists.newArrayList();
		// Begins and commits a transaction only when the caller has none open.
		boolean startTx = !theConn.isInTransaction();
		try (ProcessMonitor explainProcess = mProcessManager.createMonitor(ProcessType.Explanation, null, theConn.getIndex().getName(), null)) {
			if (startTx) {
				theConn.begin(explainProcess);
			}
			Stopwatch aWatch = Stopwatch.createStarted();
			// The label lets either limit leave both loops at once.
			queries:
			for (Clause queryClause : aQueryClauses) {
				LOGGER.debug("Query clause: {}", queryClause);

				// In inconsistency mode the constraint is the generic inconsistency axiom, unless
				// the clause came from a Pellet axiom, which is converted into an expression.
				// Inference explanations keep it null.
				Axiom aConstraint = null;
				if (theInconsistency) {
					aConstraint = DrasatorExplainer.INCONSISTENCY;
					if (queryClause instanceof ObjectClause) {
						Object aObj = ((ObjectClause) queryClause).original();
						if (aObj instanceof com.clarkparsia.pellet.api.term.axiom.Axiom) {
							aConstraint = ReasoningUtils.convertToExpression((com.clarkparsia.pellet.api.term.axiom.Axiom) aObj);
						}
					}
				}

				// Redundant-atom and condensation optimizations are turned off for this rewriting.
				final RewritingResult rewriting = aBlackout.rewrite(queryClause, Options.of(RewriterOptions.REDUNDANT_ATOMS_OPTIMIZATION, false, RewriterOptions.CONDENSATION_OPTIMIZATION, false), explainProcess);

				// The additional clauses are copied once into a set and shared by evaluation and
				// proof generation for every rewriting.
				final Set<Clause> additionalClauses = Sets.newHashSet(rewriting.getAdditionalClauses());

				final Set<Clause> ucq = rewriting.getUCQ();
				LOGGER.debug("Query rewritings: {}", additionalClauses);

				for (Clause clause : ucq) {
					if (aWatch.elapsed(TimeUnit.MILLISECONDS) >= aTimeLimit) {
						LOGGER.debug("Explanation time limit reached: {}", aTimeLimit);
						break queries;
					}

					LOGGER.debug("Query rewriting: {}", clause);

					// A new same-as connection is built for each rewriting.
					ConnectableConnection sameAsConn = createSameAsConnection(theConn, theOptions);
					try (SolutionIterator<?> results = BlackoutEvalUtils.executeQueryClause(clause, aActiveGraphs, sameAsConn, additionalClauses)) {

						while (results.hasNext()) {

							Solution aBindingSet = results.next();

							LOGGER.debug("Binding: {}", aBindingSet);

							MutableProof p = ProofGenerator.generateProof(clause, aBindingSet, aConstraint, additionalClauses, sameAsConn);

							aProofs.add(p);

							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug("Proof {}: {}", aProofs.size(), ProofWriter.toString(p));
							}

							// Checked after adding, so at most aCountLimit proofs are returned;
							// for example, a limit of 1 returns after the first binding.
							if (aProofs.size() >= aCountLimit) {
								LOGGER.debug("Explanation count limit reached: {}", aCountLimit);
								break queries;
							}
						}
					}
				}
			}

			if (theOptions.is(ReasonerExplainerOptions.MERGE_EXPLANATIONS)) {
				// The raw cast is needed because merge returns a list typed differently from
				// List<MutableProof>.
				aProofs = (List<MutableProof>) (List) Proofs.merge(aProofs);

				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Merged proofs:");
					int i = 0;
					for (Proof aProof : aProofs) {
						LOGGER.debug("Proof {}: {}", ++i, ProofWriter.toString(aProof));
					}
				}
			}
			if (theOptions.is(ReasonerExplainerOptions.COMPUTE_NAMED_GRAPHS)) {
				// Named graph lookups run through a query connection that uses the database
				// namespaces and a monitor cancellable with the explanation process.
				ConnectableIndexConnection conn = ConnectableIndex.of(theConn, BlackoutReasonerUtils.getNamespaces(mDbOptions.get()), theOptions, () -> ExecutionMonitor.cancellable(ProcessType.Explanation.toString(), explainProcess));
				TurtleValueWriter aWriter = new TurtleValueWriter(ImmutableList.of());
				for (MutableProof aProof : aProofs) {
					computeNamedGraphs(aProof, conn, aWriter);
				}
			}
			if (startTx) {
				theConn.commit();
			}
		} catch (Exception e) {
			// On failure this method rolls back its own transaction; partial proofs are still
			// returned, except in inconsistency mode with no proofs, where the error is rethrown.
			LOGGER.warn("Error computing proofs for explanations", e);
			if (startTx && theConn.isInTransaction()) {
				IndexUtils.rollbackAndRethrow(theConn);
			}
			if (theInconsistency && aProofs.isEmpty()) {
				throw Throwables.propagate(e);
			}
		}

		return (List<Proof>) (List) aProofs;
	}

	/**
	 * Without an equality index a plain index query connection is returned. Otherwise queries go
	 * through a second reasoner that uses SAMEAS reasoning and shares this reasoner's equality
	 * index, state and limit.
	 */
	private ConnectableConnection createSameAsConnection(IndexConnection theConn, Options theOptions) {
		if (!hasEqualityIndex())  {
			return ConnectableIndex.of(theConn, Namespaces.EXTENDED, theOptions,
				() -> DefaultQueryFactory.getDefaultMonitor(mProcessManager.getCancellationManager(), theConn.getIndex().getName()));
		}

		// The options are copied so that switching the reasoning type does not change this
		// reasoner's options.
		final Metadata options = getOptions().copy()
			.set(ReasoningOptions.REASONING_TYPE, ReasoningType.SAMEAS);
		BlackoutReasoner sameAsReasoner = new BlackoutReasoner(() -> options, mEqualityIndex, mState.get(), mLimit,
			mSchema, mProcessManager);
		// Connections are created on demand for each schema request, each one over the same index
		// connection and current state.
		return new ConnectableReasonerConnectionImpl(theConn.getIndex().getName(), getSchemaName(), (schema) -> new BlackoutConnection(sameAsReasoner, theConn, mState.get(),
			options.get(DatabaseOptions.NAMESPACES)), null, theConn, theOptions);
	}

	/**
	 * Only asserted proofs with a non-empty expression are queried, and children and alternates
	 * are then visited recursively. A failure here is logged and skips the rest of that subtree.
	 */
	private static void computeNamedGraphs(MutableProof theProof, QueryFactory theQueryFactory, TurtleValueWriter theWriter) {
		try {
			if (theProof.getType() == ProofType.ASSERTED && theProof.getExpression().iterator().hasNext()) {

				final String aQueryStr = computeNamedGraphQuery(theProof.getExpression(), theWriter);

				try (SelectQueryResult aResults = theQueryFactory.select(aQueryStr, "tag:drasator:api:").execute()) {
					while (aResults.hasNext()) {
						// Each row binds ?g to a graph in which all the statements of the proof
						// match together.
						final Value aGraph = aResults.next().value("g").orElse(null);
						theProof.addNamedGraph((IRI) aGraph);
					}
				}
			}
			for (MutableProof aChild : theProof.getMutableChildren()) {
				computeNamedGraphs(aChild, theQueryFactory, theWriter);
			}
			if (theProof.hasAlternate()) {
				computeNamedGraphs(theProof.getAlternate(), theQueryFactory, theWriter);
			}
		} catch (Exception e) {
			LOGGER.warn("Cannot compute named graphs for explanation", e);
		}
	}

	Metadata getOptions() {
		return mDbOptions.get();
	}

	private static String computeNamedGraphQuery(Iterable<Statement> theStmts, TurtleValueWriter theWriter) {

		List<Statement> filtered = Lists.newArrayList();

		Set<Value> notFiltered = Sets.newHashSet();

		Map<Value,List<Value>> lists = Maps.newHashMap();

		for (Statement stmt : theStmts) {

			// rest links are merged so that all cells of one chain share a single member list.
			if (stmt.predicate().equals(RDF.REST)) {

				List<Value> olist = lists.get(stmt.object());
				// A link to rdf:nil only makes sure its cell has an entry, empty if no rdf:first
				// was seen yet.
				if (stmt.object().equals(RDF.NIL)) {
					List<Value> slist = lists.get(stmt.subject());
					if (slist == null) {
						lists.put(stmt.subject(), Lists.newArrayList());
					}
					continue;
				}

				List<Value> slist = lists.get(stmt.subject());
				// When the next cell already has a list, the current cell's members are appended
				// to it and both cells share that list.
				if (olist != null) {
					if (slist != null) {
						olist.addAll(slist);
						lists.put(stmt.subject(), olist);
					}
					else {
						lists.put(stmt.subject(), olist);
					}
				}
				else if (slist != null) {
					// Only the current cell has a list, so the next cell joins it.
					lists.put(stmt.object(), slist);
				}
				else {
					// Neither cell has been seen yet, so both get one new shared list.
					olist = Lists.newArrayList();
					lists.put(stmt.subject(), olist);
					lists.put(stmt.object(), olist);
				}
			}
			else if (stmt.predicate().equals(RDF.FIRST)) {

				// Each rdf:first member goes onto the list of its cell, creating that list if
				// needed.
				List<Value> list = lists.get(stmt.subject());
				if (list == null) {
					list = Lists.newArrayList();
					lists.put(stmt.subject(), list);
				}
				list.add(stmt.object());
			}
			else {
				// Subjects and objects of kept statements are recorded, so a list head used by
				// them can be recognised later.
				notFiltered.add(stmt.subject());
				notFiltered.add(stmt.object());

				filtered.add(stmt);
			}
		}

		StringBuilder sb = new StringBuilder();
		// The rdf prefix is needed for the property path written below.
		sb.append("PREFIX rdf: <").append("http://www.w3.org/1999/02/22-rdf-syntax-ns#").append(">\n");
		sb.append("SELECT DISTINCT ?g WHERE {\n");
		sb.append("GRAPH ?g {\n");

		for (Statement aStmt : filtered) {

			sb.append(theWriter.write(aStmt.subject())).append(" ");
			sb.append(theWriter.write(aStmt.predicate())).append(" ");
			sb.append(theWriter.write(aStmt.object())).append(".\n");
		}

		for (Map.Entry<Value, List<Value>> e : lists.entrySet()) {
			Value head = e.getKey();
			List<Value> list = e.getValue();
			// Inner cells and lists with no members produce no pattern.
			if (notFiltered.contains(head) && !list.isEmpty()) {
				sb.append(theWriter.write(e.getKey())).append(" rdf:rest*/rdf:first ");

				boolean first = true;
				for (Value val : e.getValue()) {

					if (first) {
						first = false;
					}
					else {
						sb.append(" , ");
					}

					sb.append(theWriter.write(val));
				}
				sb.append(" .\n");
			}
		}

		sb.append("}\n");
		sb.append("}");

		return sb.toString();
	}

	public EqualityIndexConnection openEqualityIndexConnection() {
		if (mEqualityIndex == null) {
			// Throws when equality reasoning is off or its index failed to open.
			throw new UnsupportedOperationException("sameAs reasoning is not enabled");
		}
		return mEqualityIndex.openConnection();
	}

	public boolean hasEqualityIndex() {
		return mEqualityIndex != null;
	}

	@Override
	public KnowledgeBase getSchema() {
		// Returns the KB of the cached state without computing a new one.
		return mState.get().getKb();
	}
}
