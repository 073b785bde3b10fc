package com.selrobex.drasator.reasoning.blackout;

import com.carrotsearch.hppc.LongSet;
import com.clarkparsia.blackout.Blackout;
import com.clarkparsia.blackout.BlackoutUtilities;
import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.EmptyTermChecker;
import com.clarkparsia.pellet.api.io.OntologyWriterOptions;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.query.QueryFactory;
import com.clarkparsia.pellet.api.query.SPARQLSerializer;
import com.clarkparsia.pellet.api.query.SelectQuery;
import com.clarkparsia.pellet.api.term.axiom.Assertion;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.query.QueryAtom;
import com.clarkparsia.pellet.api.term.rule.Rule;
import com.clarkparsia.pellet.rdf.RDFAxiomWriter;
import com.clarkparsia.pellet.rdf.RDFAxiomWriters;
import com.clarkparsia.pellet.stark.StarkRDFOutputs;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.model.RuleVocab;
import com.selrobex.common.util.PrefixMapping;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.db.QueryRewriting;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.optimizer.MaskSensitiveNodes;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.reasoning.Proof;
import com.selrobex.drasator.reasoning.ProofType;
import com.selrobex.drasator.reasoning.Proofs;
import com.selrobex.drasator.reasoning.ReasonerConnection;
import com.selrobex.drasator.reasoning.ReasonerExplainer;
import com.selrobex.drasator.reasoning.ReasoningDistinctInserter;
import com.selrobex.drasator.reasoning.ReasoningException;
import com.selrobex.drasator.reasoning.ReasoningOptions;
import com.selrobex.drasator.reasoning.ReasoningUtils;
import com.selrobex.drasator.reasoning.RewritingStrategy;
import com.selrobex.drasator.reasoning.DrasatorExplainer;
import com.selrobex.drasator.reasoning.api.ReasoningType;
import com.selrobex.drasator.reasoning.equality.CanonicalizeInserter;
import com.selrobex.drasator.reasoning.equality.EqualityIndexConnection;
import com.selrobex.drasator.reasoning.equality.ReplaceConstantsWithSameAs;
import com.selrobex.drasator.reasoning.equality.ReplaceSameAsScans;
import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.util.concurrent.Atomics;

/**
 * <p>Manages access to the Blackout reasoner for a given connection.</p>
 */
public final class BlackoutConnection implements ReasonerConnection {

	/**
	 * The logger
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(BlackoutConnection.class);

	/**
	 * The anchor in the optimization pipeline that the reasoning related rewritings are placed relative to.
	 */
	private static final String FIRST_OPTIMIZER_DEPENDENT_ON_REASONING = "reasoning.anchor";

	/**
	 * A specification for a reasoning related optimization step to run before the "service.translate" optimization.
	 */
	private static final String DISTINCT_REASONING_STEP_ANCHOR = "service.translate";

	/**
	 * The reasoner this connection belongs to
	 */
	private final BlackoutReasoner mReasoner;
	private final IndexConnection mConn;
	private final AtomicReference<BlackoutReasonerState> mState;

	/**
	 * True only between a successful begin() and the following commit() or rollback(); assertInTx
	 * and assertNotInTx check it.
	 */
	private final AtomicBoolean mIsInTx = new AtomicBoolean(false);

	/**
	 * Starts true for every transaction; markDirty() clears it, and commit() and rollback() set it
	 * back to true. rollback() uses it to decide whether the state must be recomputed.
	 */
	private final AtomicBoolean mReadOnlyTx = new AtomicBoolean(true);

	/**
	 * Records if an operation occurred that has dirtied our reasoning state, like performing a reasoning transaction or a rollback, but all those are indistinguishible, so we just
	 * track the need to recompute the reasoning metadata
	 * (generated during a reasoning transaction)
	 */
	private final AtomicBoolean mDirty = new AtomicBoolean(false);

	private final AtomicBoolean mIsClosed = new AtomicBoolean(false);
	private final Iterable<Namespace> mNamespaces;

	private final AtomicReference<ReasonerExplainer> mExplainer = Atomics.newReference();


	/**
	 * Read through a method reference by BlackoutRewriter, so a checker set after applyRewriters()
	 * is still seen when the rewriter consults it.
	 */
	private EmptyTermChecker mExternalEmptyTermChecker;

	/**
	 * The state is set through update() rather than directly so that the explainer is created
	 * together with the first state; mState starts as null only until that call.
	 */
	BlackoutConnection(final BlackoutReasoner theReasoner, final IndexConnection theConn, final BlackoutReasonerState theState, final Iterable<Namespace> theNamespaces) {
		mReasoner = theReasoner;
		mConn = theConn;
		mState = new AtomicReference<>(null);
		mNamespaces = theNamespaces;

		update(theState);
	}

	@Override
	public ReasonerExplainer getExplainer() {
		return mExplainer.get();
	}

	@Override
	public EqualityIndexConnection openEqualityIndexConnection() {
		return mReasoner.openEqualityIndexConnection();
	}

	@Override
	public Iterable<Statement> getSchema() {
		List<Statement> aStatements = Lists.newArrayList();

		// Rules are excluded from this writer's input and are written separately below as SPARQL
		// rules.
		final RDFAxiomWriter aWriter = RDFAxiomWriters.create(
			Options.of(
				// make sure we print all schema definitions, otherwise this isn't likely to be all that helpful...
				OntologyWriterOptions.DECLARATION_HANDLING, OntologyWriterOptions.DeclarationHandling.WRITE_ASSERTED
			)
		);

		KnowledgeBase aKB = getKB();

		// NOTE: this writes out everything except rules
		aWriter.write(Iterables.filter(aKB.getAxioms(),
		                               ax -> !(ax instanceof Rule)),
		              StarkRDFOutputs.forCollection(aStatements));

		Iterable<Rule> aRules = Iterables.filter(aKB.getAxioms(), Rule.class);

		// Only the connection's namespaces are used as prefixes, because AUTO_GENERATE_PREFIXES is
		// off below.
		PrefixMapping aPrefixMapping = new PrefixMapping(false);
		for (Namespace aNamespace : mNamespaces) {
			aPrefixMapping.setMapping(aNamespace.prefix(), aNamespace.iri());
		}

		Options aOptions = Options.create()
		                          .set(OntologyWriterOptions.PREFIX_MAPPING, aPrefixMapping)
		                          .set(OntologyWriterOptions.AUTO_GENERATE_PREFIXES, false);
		SPARQLSerializer aSerializer = new SPARQLSerializer(aOptions);

		// Each rule becomes a fresh blank node typed as a SPARQL rule, with the serialized rule
		// text as its content literal.
		for (Rule aRule : aRules) {
			BNode aBNode = Values.bnode();
			aStatements.add(Values.statement(aBNode, RDF.TYPE, RuleVocab.SPARQLRule));
			aStatements.add(Values.statement(aBNode, RuleVocab.content, Values.literal(aSerializer.serialize(aRule))));
		}

		return aStatements;
	}

	/**
	 * Return the pellet knowledge base used by this connection
	 *
	 * @return kb used by this connection
	 */
	public KnowledgeBase getKB() {
		return getReasonerState().getKb();
	}

	/**
	 * Return the root blackout used by this reasoning connection.
	 *
	 * @return the blackout
	 */
	Blackout getBlackout() {
		return getReasonerState().getBlackout();
	}

	/**
	 * Return the reasoning metadata currently used by this connection
	 *
	 * @return the reasoning metadata for this connection
	 */
	BlackoutReasonerState getReasonerState() {
		// The checked ReasoningException is wrapped so that getKB() and getBlackout() need not
		// declare it.
		try {
			return state();
		}
		catch (ReasoningException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Marks the state as dirty.  This forces the state to be re-computed on the next access.
	 */
	void markDirty() {
		mDirty.set(true);
		mReadOnlyTx.set(false);
	}

	/**
	 * Close this connection.  This method is idempotent and will ensure that all resources
	 * are cleaned up correctly.  This will also close the underlying index connection used
	 * by this connection.
	 */
	@Override
	public void close() {
		// A second call returns here, so the reasoner and the index connection are closed only
		// once; the reasoner is told first, then the index connection is closed.
		if (mIsClosed.get()) {
			return;
		}

		mIsClosed.set(true);

		mReasoner.close(this);

		IndexUtils.closeQuietly(mConn);
	}

	/**
	 * Return the reasoning metadata for this connection.  If the reasoning state for this connection has been invalidated
	 * by writing, etc, then this method will compute the reasoning metadata based on the associated reasoner.
	 *
	 * @return the reasoner metadata for this connection
	 */
	private BlackoutReasonerState state() throws ReasoningException {
		// mDirty is cleared only after update() succeeds, so if computeState throws, the flag
		// stays set and the next access tries again.
		if (mDirty.get()) {
			update(mReasoner.computeState(mConn, false));

			mDirty.set(false);
		}
		return mState.get();
	}

	@Override
	public void setExternalEmptyTermChecker(EmptyTermChecker externalEmptyTermChecker) {
		mExternalEmptyTermChecker = externalEmptyTermChecker;
	}

	private EmptyTermChecker getExternalEmptyTermChecker() {
		return mExternalEmptyTermChecker;
	}

	@Override
	public void applyRewriters(final OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
		try {
			// Any later call that needs the state goes through state(), so a dirty state is
			// recomputed here before any rewriter is built.
			final BlackoutReasonerState aState = state();

			OptimizationPipeline.PipelineStageBuilder aStageBuilder = theOptimizationPipeline.builderForStage(OptimizationPipeline.Stage.PreOptimization);

			ReasoningType aReasoningType = mReasoner.getOptions().get(ReasoningOptions.REASONING_TYPE);

			if (aReasoningType.isSchemaReasoning()) {
				boolean aVirtualGraphReasoning = mReasoner.getOptions().is(ReasoningOptions.VIRTUAL_GRAPH);
				RewritingStrategy aRewriteStrategy = mReasoner.getOptions().get(ReasoningOptions.REWRITING_STRATEGY);
				// The Blackout rewriting goes before the anchor and RewriteOptimizer after it, so
				// optimizers placed relative to the anchor see already rewritten queries;
				// MaskSensitiveNodes is then placed after "reasoning.rewrite".
				aStageBuilder.addBefore(FIRST_OPTIMIZER_DEPENDENT_ON_REASONING, new BlackoutRewriter(aState, aVirtualGraphReasoning, this::getExternalEmptyTermChecker, aRewriteStrategy));
				aStageBuilder.addAfter(FIRST_OPTIMIZER_DEPENDENT_ON_REASONING, new RewriteOptimizer());
				aStageBuilder.addAfter("reasoning.rewrite", new MaskSensitiveNodes(), true);
			}

			OptimizationPipeline.PipelineStageBuilder aJoStageBuilder = theOptimizationPipeline.builderForStage(OptimizationPipeline.Stage.DecomposedOptimization);

			if (aReasoningType != ReasoningType.NONE && mReasoner.hasEqualityIndex()) {
				addSameAsRewriters(aStageBuilder, aJoStageBuilder, aReasoningType);
			}

			// Added whatever the reasoning type is, but only when the state was computed; on
			// failure no rewriter at all is added.
			aStageBuilder.addBefore(DISTINCT_REASONING_STEP_ANCHOR, new ReasoningDistinctInserter());
		}
		catch (ReasoningException e) {
			// The exception is logged without its cause, and the query runs without any of the
			// rewriters above.
			LOGGER.error("There was an exception computing the reasoner state, reasoning will not be performed for this query");
		}
	}

	private void addSameAsRewriters(OptimizationPipeline.PipelineStageBuilder theStageOneBuilder, OptimizationPipeline.PipelineStageBuilder theStageTwoBuilder, ReasoningType theReasoningType) throws ReasoningException {
		MappingDictionary aDict = mConn.getIndex().getMappings();

		// With schema reasoning the sameAs steps are placed around "blackout"; otherwise they are
		// anchored on the reasoning anchor and on "sameas.scans".
		if (theReasoningType.isSchemaReasoning()) {
			theStageOneBuilder.addBefore("blackout", new ReplaceSameAsScans());
			// getNonIndividuals() goes through state() and may trigger a recomputation if the
			// state is dirty.
			theStageOneBuilder.addBefore("blackout", ReplaceConstantsWithSameAs.beforeReasoning(this::openEqualityIndexConnection, aDict, getNonIndividuals()));
			theStageOneBuilder.addAfter("blackout", ReplaceConstantsWithSameAs.afterReasoning(this::openEqualityIndexConnection, aDict, getNonIndividuals()));
		}
		else {
			theStageOneBuilder.addBefore(FIRST_OPTIMIZER_DEPENDENT_ON_REASONING, new ReplaceSameAsScans());
			theStageOneBuilder.addAfter("sameas.scans", ReplaceConstantsWithSameAs.withoutReasoning(this::openEqualityIndexConnection, aDict, getNonIndividuals()));
		}

		// Placed first in the decomposed stage so that canonicalization runs before the other
		// join-order optimizations in that stage.
		theStageTwoBuilder.addFirst(new CanonicalizeInserter(mReasoner.getOptions().is(ReasoningOptions.VIRTUAL_GRAPH)));
	}

	@Override
	public Set<QueryRewriting> getQueryRewritings() {
		ImmutableSet.Builder<QueryRewriting> aRewriters = ImmutableSet.builder();

		Metadata aOptions = mReasoner.getOptions();

		final ReasoningType aReasoningType = aOptions.get(ReasoningOptions.REASONING_TYPE);

		// These conditions match the ones in applyRewriters() and addSameAsRewriters(), so each
		// added rewriter has a matching entry here.
		if (aReasoningType.isSchemaReasoning()) {
			aRewriters.add(QueryRewriting.of("reasoning.rewrite"));

			if (aOptions.is(ReasoningOptions.VIRTUAL_GRAPH)) {
				aRewriters.add(QueryRewriting.of("reasoning.virtual"));
			}

			if (mReasoner.getSchemaName() != null) {
				// The schema name is part of the key, so results rewritten under one schema are
				// kept apart from those rewritten under another.
				aRewriters.add(QueryRewriting.of("reasoning.schema." + mReasoner.getSchemaName()));
			}
		}

		if (aReasoningType != ReasoningType.NONE && mReasoner.hasEqualityIndex()) {
			aRewriters.add(QueryRewriting.constantSpecific("reasoning.sameas"));
		}

		return aRewriters.build();
	}

	@Override
	public boolean isConsistent(final Collection<IRI> theActiveGraphs) {
		return getConsistency(theActiveGraphs).asBoolean();
	}

	private ConsistencyResult getConsistency(final Collection<IRI> theActiveGraphs) {
		boolean aDefaultConsistency = theActiveGraphs.contains(Contexts.LOCAL);

		// True when the default graph is active and its consistency is not yet known for the
		// current state.
		boolean aConsistency = aDefaultConsistency && !mState.get().getConsistency().isKnown();

		if (mDirty.get() || aConsistency) {
			// we know we're dirty, need to update the state, or we're not dirty and we are checking the default graph, but don't know for sure if the default is consistent, so
			// we need to update the state

			try {
				// The state is recomputed with true here, unlike state(), which passes false; on
				// failure the old state is kept and used below.
				update(mReasoner.computeState(mConn, true));
			}
			catch (ReasoningException e) {
				LOGGER.error("Error while updating state", e);
			}
		}

		// Stays unknown if the check below throws, so errors are logged and never propagated to
		// the caller.
		ConsistencyResult aConsistent = Consistency.unknown();

		try {
			if (aDefaultConsistency) {
				aConsistent = mState.get().getConsistency();
			}
			else {
				// For named graphs alone, consistency is not cached in the state; the consistency
				// queries are run against those graphs on every call.
				aConsistent = mReasoner.checkConsistency(mConn, mState.get().getClausificationResult().getConsistencyQueries(), theActiveGraphs, getBlackout());
			}
		}
		catch (Exception e) {
			LOGGER.error("Error while checking consistency", e);
		}

		return aConsistent;
	}

	/**
	 * Mark the reasoning state of this connection as dirty so it is recomputed on the next access.  Must be called within a transaction.
	 *
	 */
	@Override
	public void performReasoning() throws ReasoningException {
		// Only marks the state dirty; the actual recomputation happens on the next state access.
		assertInTx();

		markDirty();
	}

	public LongSet getNonIndividuals() throws ReasoningException {
		return state().getNonIndividuals();
	}

	/**
	 * Prepare the connection for additional reasoning, eg, flush the reasoning metadata if it is dirty.
	 *
	 * @throws ReasoningException
	 */
	@Override
	public void prepare() throws ReasoningException {
		// Forces a dirty state to be recomputed now instead of on the next query.
		state();
	}

	/**
	 * Begin a transaction on the underlying index connection used by this connection
	 *
	 */
	@Override
	public void begin() throws ReasoningException {
		assertNotInTx();

		try {
			mConn.begin();
		}
		catch (IndexException theE) {
			throw new ReasoningException(theE);
		}

		// Set only after the index transaction began, so a failed begin leaves the connection
		// outside a transaction.
		mIsInTx.set(true);
	}

	/**
	 * Commit this connection, handing the current reasoning state of this connection to the reasoner.
	 *
	 */
	@Override
	public void commit() throws ReasoningException {
		assertInTx();

		try {
			// The state is recomputed first if the connection is dirty, then handed to the
			// reasoner.
			mReasoner.setState(state(), mConn);
		}
		finally {
			// The transaction flags are reset even when setState throws, so the connection can
			// begin again.
			mIsInTx.set(false);
			mReadOnlyTx.set(true);
		}
	}

	/**
	 * Rollback the transaction on this connection.  If the transaction was not read-only, the reasoning state will be
	 * marked as dirty so that it is re-computed on the next access.
	 *
	 * @throws ReasoningException
	 */
	@Override
	public void rollback() throws ReasoningException {
		assertInTx();

		try {
			// A read-only transaction left the state unchanged, so it is kept as is.
			if (!mReadOnlyTx.get()) {
				// if the transaction was dirtied, both rolling it back and accessing the metadata renders it invalid and requires it to be re-computed
				markDirty();
			}
		}
		finally {
			mIsInTx.set(false);
			mReadOnlyTx.set(true);
		}
	}

	/**
	 * Update the reasoner state on this connection.
	 *
	 */
	private synchronized void update(BlackoutReasonerState theState) {
		// Synchronized so that the state and the explainer built from its Blackout are set as a
		// pair.
		mState.set(theState);
		mExplainer.set(new ReasonerExplainerImpl(new BlackoutExplanation(theState.getBlackout())));
	}

	/**
	 * Throw an exception if this reasoning connection is currently in a transaction
	 */
	private void assertNotInTx() {
		Preconditions.checkState(!mIsInTx.get(), "Must NOT be in a transaction to complete this operation");
	}

	/**
	 * Throw an exception unless this reasoning connection is currently in a transaction.
	 */
	private void assertInTx() {
		Preconditions.checkState(mIsInTx.get(), "Must be in a transaction to complete this operation");
	}

	/**
	 * <p>An explainer that explains assertions and inconsistencies with Blackout and other axioms with the KB.</p>
	 */
	private class BlackoutExplanation implements DrasatorAxiomExplainer {
		/**
		 * Save the blackout that was used when the explanation was created
		 */
		private final Blackout mBlackout;

		/**
		 * Create a new {@link BlackoutExplanation}
		 *
		 * @param theBlackout the blackout
		 */
		BlackoutExplanation(final Blackout theBlackout) {
			mBlackout = theBlackout;
		}

		@Override
		public Iterable<Proof> explain(final com.drasator.stark.Axiom theExpr, final Axiom axiom, final Options theOptions) {
			try {
				// Identity comparison with the INCONSISTENCY constant, not equals().
				boolean isInconsistency = theExpr == DrasatorExplainer.INCONSISTENCY;
				boolean isABox = axiom instanceof Assertion;

				if (!isABox && !isInconsistency) {
					// not a query and it isn't an explanation of inconsistency, so use the KB to explain the expression
					KnowledgeBase aKB = getKB();

					final Set<Axiom> aPelletExp = aKB.explain(axiom);

					// An empty explanation from the KB yields no proof rather than a proof with no
					// expressions.
					return aPelletExp.isEmpty()
					       ? ImmutableList.of()
					       : ImmutableList.of(Proofs.forExpressions(theExpr, ProofType.INFERRED, ReasoningUtils.convertToExpressions((Iterable) aPelletExp)));
				}
				else if (isInconsistency) {
					return mReasoner.explainInconsistency(mConn, theOptions, mBlackout);
				}

				// Assertions reach this point and are cast to QueryAtom; the atom becomes a SELECT
				// * query, clausified with no extra rules.
				SelectQuery selectQuery = QueryFactory.selectAll().where((QueryAtom) axiom).build();
				Clause queryClause = BlackoutUtilities.clausify(selectQuery, ImmutableList.of());

				return mReasoner.explainInference(queryClause, mConn, theOptions, mBlackout);
			}
			catch (Exception e) {
				// Any failure, including a failed cast, yields no proofs instead of an exception.
				LOGGER.warn("Error computing proofs for explanation", e);
				return ImmutableList.of();
			}
		}
	}
}
